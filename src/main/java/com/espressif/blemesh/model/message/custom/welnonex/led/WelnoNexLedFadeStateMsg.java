/*
 * Builds the set message that turns dimming fade on or off for a node. The payload is the
 * group-control prefix, then property id 0x1c (equal to MZ_MESH_PROP_SETTING_FADE), then a value
 * byte of 1 for on or 0 for off, and finally a zero index byte.
 */
package com.espressif.blemesh.model.message.custom.welnonex.led;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropSetMessage;
import com.espressif.blemesh.model.message.custom.welnonex.MzMeshPropId;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

/**
 * 1c	渐变开关，命令值: 1-开，0-关
 */
public class  WelnoNexLedFadeStateMsg extends WelnoNexUserPropSetMessage {

    private static final int PROP_ID = 0x1c;

    private final boolean on;

    public WelnoNexLedFadeStateMsg(App app, Node node, boolean on) {
        super(app, node);
        this.on = on;
    }

    @Override
    public byte[] getParameters() {
        byte opcode = (byte) (on ? 0x1 : 0x0);
        byte[] group = MeshUtils.longToLittleEndianBytes(MzMeshPropId.MZ_MESH_GROUP_CONTROL, 2);
        byte[] propId = MeshUtils.longToLittleEndianBytes(PROP_ID, 2);
        byte[] value = MeshUtils.longToBigEndianBytes(opcode, 1);
        // The trailing index byte is fixed at 0, the same as in the other LED set messages here.
        byte[] idx = MeshUtils.longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(group, propId, value, idx);
    }
}
