/*
 * Builds a user property set payload for property 0x27 that carries a flag byte, a two-byte
 * address and an index byte, then ends with a zero byte.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;

public class WelnoNexBindSwitchDeviceMassage extends WelnoNexUserPropSetMessage {

    private static final long PROP_ID = 0x27;
    private int mIndex;
    private long mAddr;

    public WelnoNexBindSwitchDeviceMassage(int index, long addr) {
        this.mIndex = index;
        this.mAddr = addr;
    }


    @Override
    public byte[] getParameters() {

        // Only the property id is little-endian; the body fields are big-endian. For mAddr 0x1234
        // and mIndex 2 the merged payload is 27 00 01 12 34 02 00.
        byte[] intData = MeshUtils.longToLittleEndianBytes(PROP_ID, 2);
        byte[] flag = MeshUtils.longToBigEndianBytes(1, 1);
        byte[] addrBytes = MeshUtils.longToBigEndianBytes(mAddr, 2);
        byte[] indexBytes = MeshUtils.longToBigEndianBytes(mIndex, 1);
        byte[] end = MeshUtils.longToBigEndianBytes(0, 1);

        byte[] params = DataUtil.mergeBytes(intData,
                DataUtil.mergeBytes(flag, addrBytes, indexBytes), end);


        return params;
    }
}
