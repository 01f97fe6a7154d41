/*
 * Sets a gear index and a temperature percentage together under property 37. Both are wrapped in
 * the group-control property and closed by a zero category byte.
 */
package com.meizu.smarthome.iot.mesh.connect.message.led;

import static com.espressif.blemesh.utils.MeshUtils.longToBigEndianBytes;
import static com.espressif.blemesh.utils.MeshUtils.longToLittleEndianBytes;

import com.espressif.blemesh.utils.DataUtil;
import com.meizu.smarthome.iot.mesh.connect.message.MzMeshPropId;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;

public class WelnoNexLedGearAndTempMsg extends WelnoNexUserPropSetMessage {
    private final static int PROP_ID = MzMeshPropId.MZ_MESH_PROP_GEAR_INDEX_TEMPERATURE;

    private final int gearIndex;
    private final int tempPercent;

    public WelnoNexLedGearAndTempMsg(int gearIndex, int tempPercent) {
        this.gearIndex = gearIndex;
        this.tempPercent = tempPercent;


    }

    @Override
    public byte[] getParameters() {
        byte[] groupAddr = longToLittleEndianBytes(MzMeshPropId.MZ_MESH_GROUP_CONTROL, 2);
        byte[] pid = longToLittleEndianBytes(PROP_ID, 2);
        // Each int is cast to one byte, which keeps only its low 8 bits, so values above 255 wrap
        // (300 becomes 44). Gear 2 with 50 percent gives 34 00 25 00 02 32 00.
        byte[] value = new byte[]{(byte) gearIndex, (byte) tempPercent};
        byte[] category = longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(groupAddr, pid, value, category);
    }
}
