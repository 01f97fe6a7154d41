/*
 * Builds the set message that chooses the power-on behaviour under property 0x1d, the value of
 * MZ_MESH_PROP_SETTING_SWITCH_GEAR. true maps to value byte 1 and false to 0. That byte sits
 * between the group-control prefix and a trailing zero index byte.
 */
package com.espressif.blemesh.model.message.custom.welnonex.led;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropSetMessage;
import com.espressif.blemesh.model.message.custom.welnonex.MzMeshPropId;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

/**
 * 支持模组 : LED,
 * <p>
 * 描述： 上电记忆选择，命令值: 1-选择档位，0-记忆上一次状态
 * 描述 :  上电记忆选择（是否开启）
 */
public class WelnoNexLedSwitchGearOnRebootMsg extends WelnoNexUserPropSetMessage {

    private static final int PROP_ID = 0x1d;
    private final boolean on;

    public WelnoNexLedSwitchGearOnRebootMsg(App app, Node node, boolean on) {
        super(app, node);
        this.on = on;
    }

    @Override
    public byte[] getParameters() {
        byte opcode = (byte) (this.on ? 0x1 : 0x0);
        byte[] group = MeshUtils.longToLittleEndianBytes(MzMeshPropId.MZ_MESH_GROUP_CONTROL, 2);
        byte[] propId = MeshUtils.longToLittleEndianBytes(PROP_ID, 2);
        // The value goes through the one-byte big-endian helper, so it takes up a single byte of
        // the payload.
        byte[] value = MeshUtils.longToBigEndianBytes(opcode, 1);
        byte[] idx = MeshUtils.longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(group, propId, value, idx);
    }
}
