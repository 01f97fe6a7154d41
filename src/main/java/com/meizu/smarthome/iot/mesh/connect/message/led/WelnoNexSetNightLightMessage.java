/*
 * Sets one field of the bed night-light property (70): sub-field 1 enables it, 2 sets brightness
 * and 3 sets a timer value taken from a hex string. Each constructor fills a single field, and
 * getParameters checks the fields in that order. It emits the property id, sub-field id, value
 * bytes and a zero category byte.
 */
package com.meizu.smarthome.iot.mesh.connect.message.led;

import static com.espressif.blemesh.utils.DataUtil.mergeBytes;
import static com.espressif.blemesh.utils.MeshUtils.longToBigEndianBytes;
import static com.espressif.blemesh.utils.MeshUtils.longToLittleEndianBytes;

import com.meizu.smarthome.iot.mesh.connect.message.MzMeshPropId;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;
import com.meizu.smarthome.util.HexUtil;

public class WelnoNexSetNightLightMessage extends WelnoNexUserPropSetMessage {
    private final static long PROP_ID = MzMeshPropId.MZ_MESH_PROP_BED_NIGHT_LIGHT;

    private Boolean mEnable;
    private Integer mBrightness;
    private String mTime;

    // param 0: 使能夜灯
    public WelnoNexSetNightLightMessage(boolean onOff) {
        mEnable = onOff;
    }

    // param 1: 夜灯亮度
    public WelnoNexSetNightLightMessage(int brightness) {
        mBrightness = brightness;
    }

    // param 2: 夜灯定时时间
    public WelnoNexSetNightLightMessage(String time) {
        mTime = time;
    }

    @Override
    public byte[] getParameters() {
        // Stays empty only when the String constructor is given null, because then none of the
        // three fields is set.
        byte[] result = new byte[0];
        byte[] groupConfigProp = longToLittleEndianBytes(PROP_ID, 2);
        if (mEnable != null){
            long id = 1;
            int valueLen = 1;
            long value = ( mEnable ? 1: 0 );
            byte[] data = mergeBytes(longToBigEndianBytes(id, 1), longToBigEndianBytes(value, valueLen));
            byte[] category = longToBigEndianBytes(0, 1);
            result = mergeBytes(groupConfigProp, data, category);
        }else if (mBrightness != null){
            long id = 2;
            int valueLen = 1;
            long value = mBrightness;
            // Brightness takes one byte: 80 gives 46 00 02 50 00.
            byte[] data = mergeBytes(longToBigEndianBytes(id, 1), longToLittleEndianBytes(value, valueLen));
            byte[] category = longToBigEndianBytes(0, 1);
            result = mergeBytes(groupConfigProp, data, category);
        }else if (mTime != null){
            long id = 3;
            // The value is whatever HexUtil.decodeHex returns for the time string, so this is the
            // only branch whose payload length depends on the input.
            byte[] value = HexUtil.decodeHex(mTime);
            byte[] data = mergeBytes(longToBigEndianBytes(id, 1), value);
            byte[] category = longToBigEndianBytes(0, 1);
            result = mergeBytes(groupConfigProp, data, category);
        }
        return result;
    }
}
