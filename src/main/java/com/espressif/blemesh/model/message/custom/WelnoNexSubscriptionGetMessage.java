/*
 * Builds the parameter bytes of a message that asks for a node's single group address. The payload
 * is only the two-byte property id 0x9, with no value or action bytes after it.
 */
package com.espressif.blemesh.model.message.custom;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropSetMessage;
import com.espressif.blemesh.utils.MeshUtils;

public class WelnoNexSubscriptionGetMessage extends WelnoNexUserPropSetMessage {
    private static final String TAG = "SM_MeshConfig";
    /**
     * This is the same property id that the subscription add message writes.
     */
    private static final long MZ_MESH_PROP_SINGLE_GROUP_ADDR = 0x00009;

    public WelnoNexSubscriptionGetMessage(App app, Node node) {
        super(app, node);
    }

    @Override
    public byte[] getParameters() {
        return MeshUtils.longToLittleEndianBytes(MZ_MESH_PROP_SINGLE_GROUP_ADDR, 2);
    }
}
