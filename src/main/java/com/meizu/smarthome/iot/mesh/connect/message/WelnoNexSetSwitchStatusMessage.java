/*
 * Builds a user property set for property 0x27 whose two-byte value is picked from mIndex through
 * a fixed table.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;

public class WelnoNexSetSwitchStatusMessage extends WelnoNexUserPropSetMessage {
    private static final long PROP_ID = 0x27;
    private int mIndex;

    public WelnoNexSetSwitchStatusMessage(int index) {
        this.mIndex = index;
    }

    @Override
    public byte[] getParameters() {

        byte[] bytePropId = MeshUtils.longToLittleEndianBytes(PROP_ID, 2);
        long valueLong = 0;
        // Indexes 0, 1 and 2 map to 0x0300, 0x0301 and 0x0302. Any other index leaves valueLong at
        // 0, so the value bytes become 00 00.
        switch (mIndex) {
            case 0:
                valueLong = 0X0300;
                break;
            case 1:
                valueLong = 0X0301;
                break;
            case 2:
                valueLong = 0X0302;
                break;
        }

        // Written big-endian, so index 1 yields the payload 27 00 03 01 00.
        byte[] byteValue = MeshUtils.longToBigEndianBytes(valueLong, 2);

        byte[] end = MeshUtils.longToBigEndianBytes(0, 1);

        return DataUtil.mergeBytes(bytePropId, DataUtil.mergeBytes(byteValue), end);

    }


}
