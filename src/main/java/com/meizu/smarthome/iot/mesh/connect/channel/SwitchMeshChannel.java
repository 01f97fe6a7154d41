/*
 * Switch commands for status, LED, memory, binding and deputy pairing. Each builds one message and
 * sends it to the connected node through MeshConnection with an IControlCallback. Nothing is sent
 * while the link is down.
 */
package com.meizu.smarthome.iot.mesh.connect.channel;

import com.meizu.smarthome.iot.mesh.connect.MeshConnection;
import com.meizu.smarthome.iot.mesh.connect.message.WelnoNexBindSwitchDeviceMassage;
import com.meizu.smarthome.iot.mesh.connect.message.WelnoNexSetSwitchDeputyParingMessage;
import com.meizu.smarthome.iot.mesh.connect.message.WelnoNexSetSwitchLedMessage;
import com.meizu.smarthome.iot.mesh.connect.message.WelnoNexSetSwitchMemoryMessage;
import com.meizu.smarthome.iot.mesh.connect.message.WelnoNexSetSwitchStatusMessage;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IControlCallback;

public class SwitchMeshChannel {
    // config switch device status
    public static void setSwitchStatus(int status, IControlCallback callback) {
        // The status is an int passed unchanged, unlike the boolean LED and memory settings.
        WelnoNexSetSwitchStatusMessage message = new WelnoNexSetSwitchStatusMessage(status);
        MeshConnection.get().sendMessage(message, callback);
    }

    // config switch device led status
    public static void setSwitchLedStatus(boolean enable, IControlCallback callback) {
        WelnoNexSetSwitchLedMessage message = new WelnoNexSetSwitchLedMessage(enable);
        MeshConnection.get().sendMessage(message, callback);
    }

    // config switch device memory status
    public static void setSwitchMemoryStatus(boolean enable, IControlCallback callback) {
        WelnoNexSetSwitchMemoryMessage message = new WelnoNexSetSwitchMemoryMessage(enable);
        MeshConnection.get().sendMessage(message, callback);
    }

    // config switch to center address
    public static void bindSwitchDevice(int index, int opCode, long meshAddress, IControlCallback callback) {
        // With opCode 0 the bound address is 0, whatever meshAddress holds. Any other opCode
        // passes meshAddress on: opCode 1 with 0x0005 sends 0x0005. The opCode itself is not put
        // in the message.
        long address = 0;
        if (opCode != 0) {
            address = meshAddress;
        }

        WelnoNexBindSwitchDeviceMassage massage = new WelnoNexBindSwitchDeviceMassage(index, address);
        MeshConnection.get().sendMessage(massage, callback);
    }

    // config switch device pairing
    public static void setSwitchDeputyPairingStatus(boolean enable, int duration, IControlCallback callback) {
        // The enable flag and the duration travel together in one message.
        WelnoNexSetSwitchDeputyParingMessage message = new WelnoNexSetSwitchDeputyParingMessage(enable, duration);
        MeshConnection.get().sendMessage(message, callback);
    }
}
