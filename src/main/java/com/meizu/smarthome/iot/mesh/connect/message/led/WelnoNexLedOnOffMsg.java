/*
 * Switches the light on or off through the group-control property, targeting property 24 with a
 * one-byte flag. It logs the finished payload together with its hex form.
 */
package com.meizu.smarthome.iot.mesh.connect.message.led;

import static com.espressif.blemesh.utils.MeshUtils.longToBigEndianBytes;
import static com.espressif.blemesh.utils.MeshUtils.longToLittleEndianBytes;

import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.HexUtil;
import com.meizu.smarthome.iot.mesh.connect.message.MzMeshPropId;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;
import com.meizu.smarthome.util.LogUtil;

public class WelnoNexLedOnOffMsg extends WelnoNexUserPropSetMessage {
    private final static String TAG = "IOT_" + "WelnoNexLedOnOffMsg";
    private final static long PROP_ID = MzMeshPropId.MZ_MESH_PROP_ONOFF;

    private boolean mOn;

    public WelnoNexLedOnOffMsg(boolean on) {
        this.mOn = on;
    }

    @Override
    public byte[] getParameters() {
        // The flag is narrowed to a byte first and then widened again for longToBigEndianBytes,
        // which leaves 0 or 1 unchanged.
        byte value = (byte) (mOn ? 1 : 0);
        byte[] groupAddr = longToLittleEndianBytes(MzMeshPropId.MZ_MESH_GROUP_CONTROL, 2);
        byte[] pid = longToLittleEndianBytes(PROP_ID, 2);
        byte[] datas = longToBigEndianBytes(value, 1);
        byte[] category = longToBigEndianBytes(0, 1);
        // On = true gives 34 00 18 00 01 00; off changes only the fifth byte.
        byte[] msg = DataUtil.mergeBytes(groupAddr, pid, datas, category);
        LogUtil.i(TAG, "send onOff= " + mOn + ", msg= " + HexUtil.byteArrToHex(msg) + ", prop value= " + HexUtil.byteArrToHex(datas));
        return msg;
    }
}
