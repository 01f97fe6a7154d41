/*
 * Builds a set request carrying property id 0x27, the same id that the LED, memory and key-status
 * messages use, followed by the bytes that differ between them.
 */
package com.espressif.blemesh.model.message.custom.welnonex;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropSetMessage;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

/**
 * 绑定开关设备
 */
public class WelnoNexBindSwitchDeviceMassage extends WelnoNexUserPropSetMessage {

    private static final long PROP_ID = 0x27;

    private long mAddr;
    private int mIndex; //按键index
    public WelnoNexBindSwitchDeviceMassage(App app, Node dstNode, int index, long addr) {
        super(app, dstNode);
        mIndex = index;
        mAddr = addr;
    }

    @Override
    public byte[] getParameters() {
        // The layout is 7 bytes: id 0x27 little-endian, action byte 1, the 2-byte address
        // big-endian, the key index, then a 0 result byte; mergeBytes is nested, but the order is
        // unchanged.
        byte[] propIdBytes = MeshUtils.longToLittleEndianBytes(PROP_ID, 2);
        byte[] actionBytes = MeshUtils.longToBigEndianBytes(1, 1);
        byte[] addrBytes = MeshUtils.longToBigEndianBytes(mAddr, 2);
        byte[] buttonBytes = MeshUtils.longToBigEndianBytes(mIndex, 1);
        byte[] resultBytes = MeshUtils.longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(propIdBytes, DataUtil.mergeBytes(actionBytes, addrBytes, buttonBytes), resultBytes);
    }
}
