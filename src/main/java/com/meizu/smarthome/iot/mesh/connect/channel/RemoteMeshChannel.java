/*
 * Remote control commands: one query for the list of remotes and one unbind command, each sent to
 * the connected node through MeshConnection.
 */
package com.meizu.smarthome.iot.mesh.connect.channel;

import com.meizu.smarthome.iot.mesh.connect.MeshConnection;
import com.meizu.smarthome.iot.mesh.connect.message.WelnoNexGetRcListMessage;
import com.meizu.smarthome.iot.mesh.connect.message.WelnoNexUnbindRemoteControlMessage;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IControlCallback;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IInfoCallback;

public class RemoteMeshChannel {

    // 查询遥控器列表
    public static void getRcListProperty(IInfoCallback callback) {
        WelnoNexGetRcListMessage message = new WelnoNexGetRcListMessage();
        MeshConnection.get().sendMessage(message, callback);
    }

    // 解绑遥控器
    public static void unbindRemoteControl(String longAdd, int option, int bindMode, IControlCallback callback) {
        // The address string, option and bind mode are passed to the message unchanged, and the
        // result goes to an IControlCallback.
        WelnoNexUnbindRemoteControlMessage message = new WelnoNexUnbindRemoteControlMessage(longAdd, option, bindMode);
        MeshConnection.get().sendMessage(message, callback);

    }
}
