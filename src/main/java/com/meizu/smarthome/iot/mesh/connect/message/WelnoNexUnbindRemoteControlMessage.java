/*
 * Builds a user property set for property 0x0017 that names a remote by its MAC address and may
 * add one packed byte holding a self index and a key index.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;

import java.util.Locale;

public class WelnoNexUnbindRemoteControlMessage extends WelnoNexUserPropSetMessage {
    private static final String TAG = "IOT_WelnoNexUnbindRemoteContro";
    private static final int PROP_ID = 0x0017;

    private final String rcMac;
    private final int selfIndex;
    private final int keyIndex;

    public WelnoNexUnbindRemoteControlMessage(String rcMac, int selfIndex, int keyIndex) {
        this.rcMac = rcMac;
        this.selfIndex = selfIndex;
        this.keyIndex = keyIndex;
    }

    @Override
    public byte[] getParameters() {
        byte[] bytePropId = MeshUtils.longToLittleEndianBytes(PROP_ID, 2);
        // rcMac must be non-null. Colons are stripped and the text lowercased before hex
        // conversion, so AA:BB:CC:DD:EE:FF becomes the bytes AA BB CC DD EE FF in written order.
        byte[] rcMacBytes = DataUtil.hexStringToBigEndianBytes(rcMac.replace(":", "").toLowerCase(Locale.ROOT));
        byte[] end = MeshUtils.longToBigEndianBytes(0, 1);

        // If either index is negative, the index byte is left out, leaving only the id, the MAC
        // bytes and the zero end byte.
        if (selfIndex < 0 || keyIndex < 0) {
            return DataUtil.mergeBytes(bytePropId, rcMacBytes, end);
        }

        // selfIndex fills the high nibble and keyIndex the low one, so 1 and 2 give 0x12. Both
        // must stay within 0 to 15 for the nibbles not to overlap.
        byte selfAndKey = (byte) ((selfIndex << 4) | keyIndex);
        byte[] selfAndKeyBytes = new byte[] { selfAndKey };
        return DataUtil.mergeBytes(bytePropId, rcMacBytes, selfAndKeyBytes, end);
    }
}
