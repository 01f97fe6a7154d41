/*
 * Timer commands: one read, one add-or-update and one delete. Add-or-update and delete both use
 * WelnoNexSetTimerMessage and differ only in a two-character prefix put before the caller's data.
 */
package com.meizu.smarthome.iot.mesh.connect.channel;

import com.meizu.smarthome.iot.mesh.connect.MeshConnection;
import com.meizu.smarthome.iot.mesh.connect.message.timer.WelnoNexGetTimerMessage;
import com.meizu.smarthome.iot.mesh.connect.message.timer.WelnoNexSetTimerMessage;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IControlCallback;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IInfoCallback;

public class TimerMeshChannel {
    // Timer Status Get
    public static void getProperty(IInfoCallback callback) {
        WelnoNexGetTimerMessage message = new WelnoNexGetTimerMessage();
        MeshConnection.get().sendMessage(message, callback);
    }

    // Timer add and update
    public static void addOrUpdateTimer(String data, boolean enable, IControlCallback callback) {
        // The prefix is "01" when enabled and "03" otherwise, so data "XY" with enable false gives
        // "03XY".
        String head = "03";
        if (enable) {
            head = "01";
        }

        WelnoNexSetTimerMessage message = new WelnoNexSetTimerMessage(head + data);
        MeshConnection.get().sendMessage(message, callback);
    }

    // Timer delete
    public static void deleteTimer(String data, IControlCallback callback) {
        // Delete uses the prefix "02", so "XY" becomes "02XY".
        WelnoNexSetTimerMessage message = new WelnoNexSetTimerMessage("02" + data);
        MeshConnection.get().sendMessage(message, callback);
    }
}
