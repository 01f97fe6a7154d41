/*
 * Sets a key's state using id 0x27 followed by a two-byte value picked from the key index.
 */
package com.espressif.blemesh.model.message.custom.welnonex;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropSetMessage;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

/**
 * 设置开关按键状态
 */
public class WelnoNexSetSwitchStatusMessage extends WelnoNexUserPropSetMessage {

    private static final long PROP_ID = 0x27;

    private int mIndex; // 按键index
    public WelnoNexSetSwitchStatusMessage(App app, Node dstNode, int index) {
        super(app, dstNode);
        mIndex = index;
    }

    @Override
    public byte[] getParameters() {
        byte[] propIdBytes = MeshUtils.longToLittleEndianBytes(PROP_ID, 2);
        long propValue = 0;
        // Index 0, 1 or 2 gives 03 00, 03 01 or 03 02 in big-endian order; any other index matches
        // no case and sends 00 00, so callers should stay within 0..2.
        switch (mIndex) {
            case 0: {
                propValue = 0x0300;
                break;
            }
            case 1: {
                propValue = 0x0301;
                break;
            }
            case 2: {
                propValue = 0x0302;
                break;
            }
        }
        byte[] propBytes = MeshUtils.longToBigEndianBytes(propValue, 2);
        byte[] resultBytes = MeshUtils.longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(propIdBytes, propBytes, resultBytes);
    }

}
