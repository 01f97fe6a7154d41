/*
 * Adds a group subscription: id 0x09 little-endian, the group address as two big-endian bytes and
 * a 0 result byte; group 0xC001 gives 09 00 C0 01 00.
 */
package com.espressif.blemesh.model.message.custom.welnonex;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropSetMessage;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

public class WelnoNexSubscriptionAddMessage extends WelnoNexUserPropSetMessage {

    private static final long MZ_MESH_PROP_SINGLE_GROUP_ADDR = 0x09;

    private long mGroupAddress;

    /**
     * The message goes to the node's own unicast address; the group address only travels in the
     * payload.
     */
    public WelnoNexSubscriptionAddMessage(App app, Node dstNode, long address) {
        super(app, dstNode);
        mGroupAddress = address;
    }

    @Override
    public byte[] getParameters() {
        byte[] propIdBytes = MeshUtils.longToLittleEndianBytes(MZ_MESH_PROP_SINGLE_GROUP_ADDR, 2);
        byte[] addrBytes = MeshUtils.longToBigEndianBytes(mGroupAddress, 2);
        byte[] resultBytes = MeshUtils.longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(propIdBytes, addrBytes, resultBytes);
    }
}
