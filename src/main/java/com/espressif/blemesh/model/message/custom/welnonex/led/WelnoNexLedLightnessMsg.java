/*
 * Builds the brightness set message under property 0x19, the value of MZ_MESH_PROP_LIGHT. It packs
 * either an integer brightness or, when brightness is below 1, a separate fractional value into
 * four value bytes. These sit between the group-control prefix and a zero index byte, and the
 * whole message is logged before it is returned.
 */
package com.espressif.blemesh.model.message.custom.welnonex.led;

import android.util.Log;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropSetMessage;
import com.espressif.blemesh.model.message.custom.welnonex.MzMeshPropId;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.HexUtil;
import com.espressif.blemesh.utils.MeshUtils;

public class WelnoNexLedLightnessMsg extends WelnoNexUserPropSetMessage {

    private static final int PROP_ID = 0x19;
    private static final String TAG = "";
    private final int mBrightness;
    private final int mBrightnessDecimal;

    public WelnoNexLedLightnessMsg(App app, Node node, int brightness, int brightnessDecimal) {
        super(app, node);
        mBrightness = brightness;
        mBrightnessDecimal = brightnessDecimal;
    }

    @Override
    public byte[] getParameters() {
        byte[] group = MeshUtils.longToLittleEndianBytes(MzMeshPropId.MZ_MESH_GROUP_CONTROL, 2);
        byte[] propId = MeshUtils.longToLittleEndianBytes(PROP_ID, 2);
        // 整数亮度用 4 字节；小于 1 时高 2 字节为 0，低 2 字节为小数部分
        byte[] value = mBrightness >= 1 ? MeshUtils.longToLittleEndianBytes(mBrightness, 4)
                : DataUtil.mergeBytes(MeshUtils.longToBigEndianBytes(0, 2),
                MeshUtils.longToLittleEndianBytes(mBrightnessDecimal, 2));

        // For brightness 50 the value bytes are 32 00 00 00; for brightness 0 with a decimal of 5
        // they are 00 00 05 00, so both forms are four bytes long.
        byte[] idx = MeshUtils.longToBigEndianBytes(0, 1);
        byte[] mergeBytes = DataUtil.mergeBytes(group, propId, value, idx);
        // The logged brightness follows the same branch as the encoding, so it shows the decimal
        // value whenever brightness is below 1.
        Log.i(TAG, "send" + " brightness= " + (mBrightness >= 1 ? mBrightness : mBrightnessDecimal)
                + ", msg= " + HexUtil.byteArrToHex(mergeBytes)
                + ", prop value= " + HexUtil.byteArrToHex(value)
        );
        return mergeBytes;
    }
}
