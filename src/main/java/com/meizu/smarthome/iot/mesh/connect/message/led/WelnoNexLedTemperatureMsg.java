/*
 * Sets the temperature percentage under property 26, wrapped in the group-control property with a
 * trailing zero category byte.
 */
package com.meizu.smarthome.iot.mesh.connect.message.led;

import static com.espressif.blemesh.utils.MeshUtils.longToBigEndianBytes;
import static com.espressif.blemesh.utils.MeshUtils.longToLittleEndianBytes;

import com.espressif.blemesh.utils.DataUtil;
import com.meizu.smarthome.iot.mesh.connect.message.MzMeshPropId;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;

public class WelnoNexLedTemperatureMsg extends WelnoNexUserPropSetMessage {
    private final static int PROP_ID = MzMeshPropId.MZ_MESH_PROP_TEMPERATURE;


    private final int mTempPercent;

    public WelnoNexLedTemperatureMsg(int tempPercent) {
        this.mTempPercent = tempPercent;

    }

    @Override
    public byte[] getParameters() {
        byte[] groupAddr = longToLittleEndianBytes(MzMeshPropId.MZ_MESH_GROUP_CONTROL, 2);
        byte[] pid = longToLittleEndianBytes(PROP_ID, 2);
        // Only a single byte is reserved for the percentage; 50 produces 34 00 1A 00 32 00.
        byte[] value = longToBigEndianBytes(mTempPercent, 1);
        byte[] category = longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(groupAddr, pid, value, category);
    }
}
