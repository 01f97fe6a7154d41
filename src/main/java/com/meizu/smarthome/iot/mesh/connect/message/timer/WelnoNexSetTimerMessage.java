/*
 * Builds the set message for timer property 69. It writes the 2-byte little-endian property id,
 * then the raw bytes decoded from the hex string passed to the constructor, then a trailing zero
 * byte.
 */
package com.meizu.smarthome.iot.mesh.connect.message.timer;

import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;
import com.meizu.smarthome.util.HexUtil;

public class WelnoNexSetTimerMessage extends WelnoNexUserPropSetMessage {
    private static final long PROP_ID = 69L;
    private final String value;

    public WelnoNexSetTimerMessage(String value) {
        this.value = value;
    }

    @Override
    public byte[] getParameters() {
        byte[] propId = MeshUtils.longToLittleEndianBytes(PROP_ID, 2);
        // The decoding uses the app's own HexUtil, not the mesh library's.
        byte[] data = HexUtil.decodeHex(value);
        byte[] len = MeshUtils.longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(propId, data, len);
    }
}
