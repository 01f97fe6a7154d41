/*
 * Builds a reset property set request and chooses between two parameter layouts by the sendToGroup
 * flag fixed at construction.
 */
package com.espressif.blemesh.model.message.custom.welnonex;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropSetMessage;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

public class WelnoNexDevicesResetMessage extends WelnoNexUserPropSetMessage {

    private static final long MZ_MESH_PROP_RESET = 0x16;

    /**
     * The three-argument constructor leaves this false, so with it only the four-byte layout is
     * sent.
     */
    private final boolean sendToGroup;

    public WelnoNexDevicesResetMessage(long groupAddress, boolean sendGroup, App app, Node dstNode) {
        super(groupAddress, app, dstNode);
        this.sendToGroup = sendGroup;
    }

    public WelnoNexDevicesResetMessage(long groupAddress, App app, Node dstNode) {
        super(groupAddress, app, dstNode);
        this.sendToGroup = false;
    }

    @Override
    public byte[] getParameters() {
        byte[] propId = MeshUtils.longToLittleEndianBytes(0x0034, 2);
        byte[] prop = MeshUtils.longToLittleEndianBytes(MZ_MESH_PROP_RESET, 2);
        byte[] size = MeshUtils.longToBigEndianBytes(1, 1);
        byte[] status = MeshUtils.longToBigEndianBytes(0, 1);

        // True prepends the 0x0034 id and gives six bytes, 34 00 16 00 01 00; false sends 16 00 01
        // 00, with the 0x16 property first.
        if (sendToGroup) {
            return DataUtil.mergeBytes(propId, prop, size, status);
        } else {
            return DataUtil.mergeBytes(prop, size, status);
        }
    }
}
