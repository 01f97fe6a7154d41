/*
 * Turns the switch memory setting on or off using id 0x27 and a two-byte value, five bytes in all
 * with the result byte.
 */
package com.espressif.blemesh.model.message.custom.welnonex;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropSetMessage;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

/**
 * 开关记忆功能
 */
public class WelnoNexSetSwitchMemoryMessage extends WelnoNexUserPropSetMessage {

    private static final long PROP_ID = 0x27;

    private boolean mOn;

    public WelnoNexSetSwitchMemoryMessage(App app, Node dstNode, boolean on) {
        super(app, dstNode);
        mOn = on;
    }

    @Override
    public byte[] getParameters() {
        byte[] propIdBytes = MeshUtils.longToLittleEndianBytes(PROP_ID, 2);
        // 1281 and 1280 are 0x0501 and 0x0500: the high byte stays 05, and the low byte is 01 for
        // on and 00 for off.
        byte[] valueBytes = MeshUtils.longToBigEndianBytes(mOn ? 1281 : 1280, 2);
        byte[] resultBytes = MeshUtils.longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(propIdBytes, valueBytes, resultBytes);
    }
}
