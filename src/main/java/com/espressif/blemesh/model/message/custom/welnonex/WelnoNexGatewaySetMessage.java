/*
 * Sets a gateway address on a node with five bytes: 0x000B as a little-endian id, the gateway
 * address as two big-endian bytes, and a 0 result byte.
 */
package com.espressif.blemesh.model.message.custom.welnonex;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropSetMessage;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

/**
 * 添加网关设备
 */
public class WelnoNexGatewaySetMessage extends WelnoNexUserPropSetMessage {

    private static final int MZ_MESH_PROP_GATEWAY_ADDR = 0x000B;

    private long mGatewayAddr;

    /**
     * The message goes to meshAddress, while gatewayAddress is only carried in the payload; both
     * are longs, so swapping them still compiles.
     */
    public WelnoNexGatewaySetMessage(App app, Node dstNode, long gatewayAddress, long meshAddress) {
        super(meshAddress, app, dstNode);
        mGatewayAddr = gatewayAddress;
    }

    @Override
    public byte[] getParameters() {
        byte[] propIdBytes = MeshUtils.longToLittleEndianBytes(MZ_MESH_PROP_GATEWAY_ADDR, 2);
        byte[] addrBytes = MeshUtils.longToBigEndianBytes(mGatewayAddr, 2);
        byte[] resultBytes = MeshUtils.longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(propIdBytes, addrBytes, resultBytes);
    }
}
