/*
 * Routes mesh messages with command 0 or 2 to a property decoder, chosen from the upper four bits
 * of one raw-packet byte: byte 6 for command 0 and byte 4 for command 2. The decoded object goes
 * to the callback set through setCallback. Other commands, and type values not handled here, are
 * dropped without notice.
 */
package com.meizu.smarthome.iot.mesh.connect.parser;

import com.espressif.blemesh.client.abs.IMessageParser;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IPropertyCallback;
import com.meizu.smarthome.iot.mesh.connect.prop.LightDeviceProperty;
import com.meizu.smarthome.iot.mesh.connect.prop.MeshDeviceProperty;
import com.meizu.smarthome.iot.mesh.connect.prop.SensorDeviceProperty;
import com.meizu.smarthome.iot.mesh.connect.prop.SwitchDeviceProperty;
import com.meizu.smarthome.util.LogUtil;

public class PropertyMessageParser implements IMessageParser {
    private static final String TAG = "MH_PropertyMessageParser";
    private IPropertyCallback mCallback;

    @Override
    public void parse(short command, byte[] content, byte[] recvData) {
        if (command == 0) {
            // Upper nibble with a mask, so bytes above 0x7F don't sign-extend; e.g. 0x13 gives
            // (0x13 >> 4) & 0x0F = 1, which selects the light decoder.
            int device_type = (recvData[6] >> 4) & 0x0F;
            LogUtil.i(TAG, "mz device type = " + device_type);
            if (device_type == 1) {
                parseMeshDeviceProp(recvData, LightDeviceProperty.class);
            } else if (device_type == 3) {
                parseMeshDeviceProp(recvData, SwitchDeviceProperty.class);
            } else if (device_type == 8 || device_type == 10) {
                parseMeshDeviceProp(recvData, SensorDeviceProperty.class);
            }

        } else if (command == 2) {
            int device_type = (recvData[4] >> 4) & 0x0F;
            // Command 2 has no switch branch, so type 3 is ignored here.
            if (device_type == 8 || device_type == 10) {
                parseMeshDeviceProp(recvData, SensorDeviceProperty.class);
            } else if (device_type == 1) {
                parseMeshDeviceProp(recvData, LightDeviceProperty.class);
            }
        }
    }

    private void parseMeshDeviceProp(byte[] recvData, Class<? extends MeshDeviceProperty> propClass) {
        MeshDeviceProperty prop = MeshDeviceProperty.Factory.form(recvData, propClass);
        // The decoder returns null when the packet fails to decode, and that null is still passed
        // to the callback.
        if (mCallback != null) {
            mCallback.onGetMeshDeviceProp(prop);
        }
    }

    public void setCallback(IPropertyCallback callback) {
        this.mCallback = callback;
    }
}
