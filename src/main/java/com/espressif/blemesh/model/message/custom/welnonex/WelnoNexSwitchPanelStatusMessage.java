/*
 * Queries the switch panel by sending property id 0x00, which is two zero bytes, through the get
 * opcode to the node's unicast address. No other parameter is sent, so the payload is always 00
 * 00.
 */
package com.espressif.blemesh.model.message.custom.welnonex;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropGetManufacturerMessage;
import com.espressif.blemesh.utils.MeshUtils;

/**
 * 查询开关面板状态
 */
public class WelnoNexSwitchPanelStatusMessage extends WelnoNexUserPropGetManufacturerMessage {

    private static final long MZ_MESH_PROP_SWITCH_PANEL_STATUS = 0x00;

    public WelnoNexSwitchPanelStatusMessage(App app, Node dstNode) {
        super(app, dstNode);
    }

    @Override
    public byte[] getParameters() {
        return MeshUtils.longToLittleEndianBytes(MZ_MESH_PROP_SWITCH_PANEL_STATUS, 2);
    }

}
