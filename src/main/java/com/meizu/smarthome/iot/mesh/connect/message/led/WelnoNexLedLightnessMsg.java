/*
 * Builds the brightness set payload for property 25 inside the group-control property. It chooses
 * between a whole-number and a decimal encoding and logs the bytes it sends.
 */
package com.meizu.smarthome.iot.mesh.connect.message.led;

import static com.espressif.blemesh.utils.MeshUtils.longToBigEndianBytes;
import static com.espressif.blemesh.utils.MeshUtils.longToLittleEndianBytes;

import android.util.Log;

import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.HexUtil;
import com.meizu.smarthome.iot.mesh.connect.message.MzMeshPropId;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;

//MeshPropIdLightLightValue
public class WelnoNexLedLightnessMsg extends WelnoNexUserPropSetMessage {
    private static final String TAG = "SM_" + "WelnoNexLedLightnessMsg";
    private final static int PROP_ID = MzMeshPropId.MZ_MESH_PROP_LIGHT;
    private final int mBrightness;
    private final int mBrightnessDecimal;

    public WelnoNexLedLightnessMsg(int brightness, int brightnessDecimal) {
        this.mBrightness = brightness;
        this.mBrightnessDecimal = brightnessDecimal;
    }

    @Override
    public byte[] getParameters() {
        byte[] groupConfigProp = longToLittleEndianBytes(MzMeshPropId.MZ_MESH_GROUP_CONTROL, 2);
        byte[] pid = longToLittleEndianBytes(PROP_ID, 2);
        byte[] datas;
        // Declared outside the branches so the log line can report whichever value was chosen.
        long brightness2Send = 0L;
        if (mBrightness >= 1) {// whole brightness as a 4-byte little-endian value
            brightness2Send = mBrightness;
            datas = longToLittleEndianBytes(brightness2Send, 4);
        } else {// decimal brightness: two zero bytes, then a 2-byte little-endian value
            // Any brightness below 1, including 0 and negatives, lands here, so a caller who wants
            // the decimal value sent must pass a whole brightness below 1.
            brightness2Send = mBrightnessDecimal;
            datas = DataUtil.mergeBytes(longToBigEndianBytes(0, 2), longToLittleEndianBytes(brightness2Send, 2));
        }

        byte[] category = longToBigEndianBytes(0, 1);
        // Both branches produce a 4-byte value, so the message is 9 bytes either way. Brightness
        // 80 gives 34 00 19 00 50 00 00 00 00, and decimal 500 gives 34 00 19 00 00 00 F4 01 00.
        byte[] msg = DataUtil.mergeBytes(groupConfigProp, pid, datas, category);
        Log.i(TAG, "send brightness= " + brightness2Send + ", msg= " + HexUtil.byteArrToHex(msg) + ", prop value= " + HexUtil.byteArrToHex(datas));
        return msg;
    }
}
