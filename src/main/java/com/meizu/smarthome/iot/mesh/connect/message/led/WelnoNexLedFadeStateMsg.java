/*
 * Turns the fade setting on or off, wrapped in the group-control property like the other LED set
 * messages: control id, fade id 28, one flag byte, then a zero category byte.
 */
package com.meizu.smarthome.iot.mesh.connect.message.led;

import static com.espressif.blemesh.utils.MeshUtils.longToBigEndianBytes;
import static com.espressif.blemesh.utils.MeshUtils.longToLittleEndianBytes;

import com.espressif.blemesh.utils.DataUtil;
import com.meizu.smarthome.iot.mesh.connect.message.MzMeshPropId;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;

public class WelnoNexLedFadeStateMsg extends WelnoNexUserPropSetMessage {
    private final static int PROP_ID = MzMeshPropId.MZ_MESH_PROP_SETTING_FADE;


    private final boolean on;

    public WelnoNexLedFadeStateMsg(boolean on) {
        this.on = on;

    }

    @Override
    public byte[] getParameters() {
        byte[] groupAddr = longToLittleEndianBytes(MzMeshPropId.MZ_MESH_GROUP_CONTROL, 2);
        byte[] pid = longToLittleEndianBytes(PROP_ID, 2);
        byte[] value = longToBigEndianBytes(on ? 1 : 0, 1);
        byte[] category = longToBigEndianBytes(0, 1);
        // For on = true this yields 34 00 1C 00 01 00, six bytes in all.
        return DataUtil.mergeBytes(groupAddr, pid, value, category);
    }
}
