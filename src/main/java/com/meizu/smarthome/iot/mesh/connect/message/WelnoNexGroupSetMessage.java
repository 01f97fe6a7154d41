/*
 * Builds a user property set for property 0x09 holding one group address. The target is chosen
 * either from an App and Node or from a raw destination address.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;

public class WelnoNexGroupSetMessage extends WelnoNexUserPropSetMessage {


    private static final long MZ_MESH_PROP_SINGLE_GROUP_ADDR = 0x09;


    private long mGroupAddress;

    public WelnoNexGroupSetMessage(App app, Node node, long groupAddress) {

        super(app, node);

        this.mGroupAddress = groupAddress;

    }

    @Override
    public byte[] getParameters() {
        // For groupAddress 0xC001 the payload is 09 00 C0 01 00: the id little-endian, the address
        // big-endian, and a closing zero byte.
        byte[] intData = MeshUtils.longToLittleEndianBytes(MZ_MESH_PROP_SINGLE_GROUP_ADDR, 2);
        byte[] mGroupAddressBytes = MeshUtils.longToBigEndianBytes(mGroupAddress, 2);
        byte[] end = MeshUtils.longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(intData, mGroupAddressBytes,end);

    }

    /**
     * Takes the group address first and the destination second. Both are longs, so swapping them
     * compiles but sends the wrong value to the wrong node.
     */
    public WelnoNexGroupSetMessage(long groupAddress,long dstAddress) {
        super(dstAddress);
        this.mGroupAddress = groupAddress;
    }
}
