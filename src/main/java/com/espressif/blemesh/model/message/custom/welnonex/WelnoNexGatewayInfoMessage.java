/*
 * Gets gateway info by sending property id 0x08 as two little-endian bytes through the get opcode.
 */
package com.espressif.blemesh.model.message.custom.welnonex;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropGetManufacturerMessage;
import com.espressif.blemesh.utils.MeshUtils;

public class WelnoNexGatewayInfoMessage extends WelnoNexUserPropGetManufacturerMessage {

    private static final int MZ_MESH_ADDR_ALL_MZ_GATEWAY_DEVICES = 0xFEF0;
    private static final long MZ_MESH_PROP_GATEWAY_INFO = 0x08;

    public WelnoNexGatewayInfoMessage(App app, Node dstNode) {
        // The request goes to the fixed address 0xFEF0 rather than the node's unicast address, and
        // TTL 2 limits how far relays forward it.
        super(MZ_MESH_ADDR_ALL_MZ_GATEWAY_DEVICES, app, dstNode);
        setTTL(2);
    }

    @Override
    public byte[] getParameters() {
        return MeshUtils.longToLittleEndianBytes(MZ_MESH_PROP_GATEWAY_INFO, 2);
    }
}
