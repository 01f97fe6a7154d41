/*
 * Manufacturer property get for property 0x08, sent to the fixed address 0xFEF0 instead of a node
 * address and limited to a TTL of 2.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropGetManufacturerMessage;

/**
 * 网关信息消息,由网关代表回复
 * */
public class WelnoNexGatewayInfoMessage extends WelnoNexUserPropGetManufacturerMessage {

    private static final int MZ_MESH_ADDR_ALL_MZ_GATEWAY_DEVICES = 0xFEF0;

    private static final long MZ_MESH_PROP_GATEWAY_INFO = 0x08;


    public WelnoNexGatewayInfoMessage(App app, Node node) {
        super(MZ_MESH_ADDR_ALL_MZ_GATEWAY_DEVICES,app,node);
        // Runs after super, so it replaces any TTL the base constructor set. The payload from
        // getParameters is 08 00.
        setTTL(2);
    }

    @Override
    public byte[] getParameters() {
        return MeshUtils.longToLittleEndianBytes(MZ_MESH_PROP_GATEWAY_INFO, 2);
    }
}
