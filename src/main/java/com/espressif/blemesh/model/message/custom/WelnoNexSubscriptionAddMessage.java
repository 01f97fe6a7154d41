/*
 * Builds the parameter bytes of a user-property set message that adds a node to one group address.
 * The bytes are the two-byte property id 0x9, the two-byte group address and a one-byte action of
 * 0, joined in that order.
 */
package com.espressif.blemesh.model.message.custom;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropSetMessage;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

public class WelnoNexSubscriptionAddMessage extends WelnoNexUserPropSetMessage {
    private static final long MZ_MESH_PROP_SINGLE_GROUP_ADDR = 0x00009;

    /**
     * The group address is given at construction and is written unchanged into each payload that
     * getParameters builds.
     */
    private long mGroupAddress;

    public WelnoNexSubscriptionAddMessage(App app, Node node, long groupAddress) {
        // Unlike the reset message, this constructor passes no explicit address to the superclass.
        super(app, node);
        mGroupAddress = groupAddress;
    }

    @Override
    public byte[] getParameters() {
        byte[] propID = MeshUtils.longToLittleEndianBytes(MZ_MESH_PROP_SINGLE_GROUP_ADDR, 2);
        byte[] value = MeshUtils.longToBigEndianBytes(mGroupAddress, 2);
        byte[] action = MeshUtils.longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(propID, value, action);
    }

}
