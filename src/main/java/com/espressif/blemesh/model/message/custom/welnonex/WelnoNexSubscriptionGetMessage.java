/*
 * Queries property 0x09, the one the subscription add message writes, by sending only its two-byte
 * little-endian id. It goes out through the set base class and its 0x4C opcode, not the get
 * opcode.
 */
package com.espressif.blemesh.model.message.custom.welnonex;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropSetMessage;
import com.espressif.blemesh.utils.MeshUtils;

public class WelnoNexSubscriptionGetMessage extends WelnoNexUserPropSetMessage {

    private static final String TAG = "SM_MeshConfig";

    private static final long MZ_MESH_PROP_SINGLE_GROUP_ADDR = 0x09;

    public WelnoNexSubscriptionGetMessage(App app, Node dstNode) {
        super(app, dstNode);
    }

    @Override
    public byte[] getParameters() {
        return MeshUtils.longToLittleEndianBytes(MZ_MESH_PROP_SINGLE_GROUP_ADDR, 2);
    }

}
