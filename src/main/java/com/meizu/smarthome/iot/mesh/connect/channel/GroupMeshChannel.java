/*
 * Group commands: each builds a message, asks for it to be posted twice, and sends it through the
 * shared MeshConnection to the given group address rather than to the connected node.
 */
package com.meizu.smarthome.iot.mesh.connect.channel;

import com.espressif.blemesh.model.message.MeshMessage;
import com.meizu.smarthome.iot.mesh.connect.MeshConnection;
import com.meizu.smarthome.iot.mesh.connect.message.WelnoNexAddressGetMessage;
import com.meizu.smarthome.iot.mesh.connect.message.WelnoNexGroupSetMessage;
import com.meizu.smarthome.iot.mesh.connect.message.WelnoNexSetMeshRootNodeMessage;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IProvisionCallback;

import java.util.List;

public class GroupMeshChannel {

    // 设置分组组地址
    public static void setGroupAddress(int groupIndex, long groupAddress) {
        MeshMessage message = new WelnoNexGroupSetMessage(groupIndex, groupAddress);
        // The group address is both a field of the message and its destination.
        message.setPostCount(2);
        MeshConnection.get().sendMessage(groupAddress, message, null);
    }

    // 设置组网关
    public static void setGroupRoot(long groupAddress, boolean isRoot, List<Long> groupRootAdds,
                                    IProvisionCallback callback) {
        MeshMessage message = new WelnoNexSetMeshRootNodeMessage(groupAddress, isRoot, groupRootAdds);
        message.setPostCount(2);
        // setGroupAddress() passes a null callback, while this method and getGroupAddrList() pass
        // an IProvisionCallback.
        MeshConnection.get().sendMessage(groupAddress, message, callback);
    }

    // 获取组地址列表
    public static void getGroupAddrList(long groupAddress, IProvisionCallback callback) {
        MeshMessage message = new WelnoNexAddressGetMessage();
        message.setPostCount(2);
        MeshConnection.get().sendMessage(groupAddress, message, callback);
    }
}
