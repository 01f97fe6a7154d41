/*
 * Builds a user property set for property 0x27. getParameters writes only the id and a closing
 * zero byte, so the payload is 27 00 00.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;

public class WelnoNexSetSwitchDeputyParingMessage extends WelnoNexUserPropSetMessage {

    private boolean mPairing;
    private int mIndex;

    public WelnoNexSetSwitchDeputyParingMessage(boolean paring,int index) {
        this.mPairing = paring;
        this.mIndex = index;
    }

    @Override
    public byte[] getParameters() {

        byte[] bytelen = MeshUtils.longToLittleEndianBytes(0x27, 2);
        // An empty array adds no bytes when merged, so nothing sits between the id and the end
        // byte.
        byte[] value = new byte[0];
        byte[] end = MeshUtils.longToBigEndianBytes(0, 1);

        return DataUtil.mergeBytes(bytelen, DataUtil.mergeBytes(value), end);
    }
}
