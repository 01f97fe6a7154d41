/*
 * Builds the parameter bytes of a user-property set message that resets a node. The bytes are the
 * two-byte property id 22, a one-byte size of 1 and a one-byte action of 0, joined in that order.
 */
package com.espressif.blemesh.model.message.custom;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropSetMessage;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

public class WelnoNexDevicesResetMessage extends WelnoNexUserPropSetMessage {

    private static final long MZ_MESH_PROP_RESET = 22; // reset device

    public WelnoNexDevicesResetMessage(long address, App app, Node node) {
        super(address, app, node);
    }

    @Override
    public byte[] getParameters() {
        byte[] propId = MeshUtils.longToLittleEndianBytes(MZ_MESH_PROP_RESET, 2);
        // The size of 1 matches the single action byte that follows it.
        byte[] size = MeshUtils.longToBigEndianBytes(1, 1);
        byte[] action = MeshUtils.longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(propId, size, action);
    }
}
