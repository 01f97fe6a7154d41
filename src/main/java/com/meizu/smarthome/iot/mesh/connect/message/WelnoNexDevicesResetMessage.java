/*
 * Builds a reset property set on the user property set base, with two payload layouts chosen by
 * sendToGroup. Both constructors pass addressing straight to the base, and getParameters reads
 * only the stored flag.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;

/*
 *  内部重置消息
 * */
public class WelnoNexDevicesResetMessage extends WelnoNexUserPropSetMessage {
    private static final long MZ_MESH_PROP_RESET = 0x16;

    private final boolean sendToGroup;

    public WelnoNexDevicesResetMessage(long dstAddress, boolean sendToGroup, App app, Node node) {
        super(dstAddress, app, node);
        this.sendToGroup = sendToGroup;
    }


    @Override
    public byte[] getParameters() {
        byte[] propType = MeshUtils.longToLittleEndianBytes(0x34L, 2);
        byte[] propId = MeshUtils.longToLittleEndianBytes(MZ_MESH_PROP_RESET, 2);
        byte[] flag = MeshUtils.longToBigEndianBytes(1, 1);
        byte[] params = MeshUtils.longToBigEndianBytes(0, 1);

        // With sendToGroup, a two-byte 0x34 prefix comes first, giving 34 00 16 00 01 00.
        // Otherwise the payload is 16 00 01 00: the reset id, flag 1 and a zero byte.
        if (sendToGroup) {
            return DataUtil.mergeBytes(propType, propId, flag, params);
        } else {
            return DataUtil.mergeBytes(propId, flag, params);
        }

    }

    /**
     * Same as the four-argument constructor with sendToGroup fixed to false, so this form always
     * sends the shorter payload without the 0x34 prefix.
     */
    public WelnoNexDevicesResetMessage(long dstAddress, App app, Node node) {
        super(dstAddress, app, node);
        this.sendToGroup = false;
    }
}
