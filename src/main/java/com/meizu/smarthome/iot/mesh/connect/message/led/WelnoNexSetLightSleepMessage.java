/*
 * Sets one field of the bed light-sleep property (71): sub-field 1 is the on/off flag and
 * sub-field 2 is a duration. Each constructor fills exactly one of the two fields, and
 * getParameters encodes whichever is set as property id, sub-field id, value, then a zero category
 * byte.
 */
package com.meizu.smarthome.iot.mesh.connect.message.led;

import static com.espressif.blemesh.utils.DataUtil.mergeBytes;
import static com.espressif.blemesh.utils.MeshUtils.longToBigEndianBytes;
import static com.espressif.blemesh.utils.MeshUtils.longToLittleEndianBytes;

import com.meizu.smarthome.iot.mesh.connect.message.MzMeshPropId;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;

public class WelnoNexSetLightSleepMessage extends WelnoNexUserPropSetMessage {
    private final static long PROP_ID = MzMeshPropId.MZ_MESH_PROP_BED_LIGHT_SLEEP;

    private Boolean mEnable;
    private Integer mDuration;

    // param 0: 使能光睡眠
    public WelnoNexSetLightSleepMessage(boolean onOff) {
        mEnable = onOff;
    }

    // param 1: 光睡眠持续时间
    public WelnoNexSetLightSleepMessage(int duration) {
        mDuration = duration;
    }


    @Override
    public byte[] getParameters() {
        byte[] result = new byte[0];
        byte[] groupConfigProp = longToLittleEndianBytes(PROP_ID, 2);
        if (mEnable != null){
            long id = 1;
            int valueLen = 1;
            long value = mEnable ? 1 : 0;
            // Enable = true gives 47 00 01 01 00.
            byte[] data = mergeBytes(longToBigEndianBytes(id, 1), longToBigEndianBytes(value, valueLen));
            byte[] category = longToBigEndianBytes(0, 1);
            result = mergeBytes(groupConfigProp, data, category);
        }else if (mDuration != null){
            long id = 2;
            // The duration takes two little-endian bytes, so 300 (0x012C) gives 47 00 02 2C 01 00;
            // values above 65535 do not fit.
            byte[] value = longToLittleEndianBytes(mDuration, 2);
            byte[] data = mergeBytes(longToBigEndianBytes(id, 1), value);
            byte[] category = longToBigEndianBytes(0, 1);
            result = mergeBytes(groupConfigProp, data, category);
        }
        return result;
    }
}
