/*
 * Builds a user property set for property 0x27 whose two-byte value is chosen by the on flag.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;

public class WelnoNexSetSwitchMemoryMessage extends WelnoNexUserPropSetMessage {
    private static final long PROP_ID = 0x27;
    private boolean mOn;

    public WelnoNexSetSwitchMemoryMessage(boolean on) {
        this.mOn = on;
    }

    @Override
    public byte[] getParameters() {

        byte[] bytePropId = MeshUtils.longToLittleEndianBytes(PROP_ID, 2);
        // The value is big-endian, so on gives 05 01 and off gives 05 00. The full payload for off
        // is 27 00 05 00 00.
        byte[] byteValue = MeshUtils.longToBigEndianBytes(mOn ? 0x0501 : 0x0500, 2);

        byte[] end = MeshUtils.longToBigEndianBytes(0, 1);

        return DataUtil.mergeBytes(bytePropId, DataUtil.mergeBytes(byteValue), end);

    }

}
