/*
 * Builds a user property set for property 0x0B that writes a gateway address into the node at the
 * destination given to the constructor.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;

public class WelnoNexGatewaySetMessage extends WelnoNexUserPropSetMessage {


    private static final int MZ_MESH_PROP_GATEWAY_ADDR = 0xB;
    private long mGatewayAddr;

    /**
     * gatewayAddr is the value written and dstAddr is where the message goes. Both are longs, so
     * swapping them compiles but targets the wrong node.
     */
    public WelnoNexGatewaySetMessage(App app, Node node, long gatewayAddr,long dstAddr) {

        super(dstAddr, app, node);

        this.mGatewayAddr = gatewayAddr;

    }

    @Override
    public byte[] getParameters() {
        // For gatewayAddr 0x0102 the payload is 0B 00 01 02 00: the id little-endian, the address
        // big-endian, then a zero byte.
        byte[] intData = MeshUtils.longToLittleEndianBytes(MZ_MESH_PROP_GATEWAY_ADDR, 2);
        byte[] mGatewayAddrBytes = MeshUtils.longToBigEndianBytes(mGatewayAddr, 2);
        byte[] end = MeshUtils.longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(intData, mGatewayAddrBytes,end);

    }
}
