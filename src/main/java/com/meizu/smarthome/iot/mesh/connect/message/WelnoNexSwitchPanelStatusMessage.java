/*
 * Manufacturer property get for property id 0x00, sent as 00 00 for the given App and Node. These
 * are the same parameter bytes WelnonexManufacturerPropertyGetAll produces.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropGetManufacturerMessage;

public class WelnoNexSwitchPanelStatusMessage extends WelnoNexUserPropGetManufacturerMessage {


    private static final long MZ_MESH_PROP_SWITCH_PANEL_STATUS = 0x00;

    public WelnoNexSwitchPanelStatusMessage(App app, Node node) {
        super(app, node);
    }

    @Override
    public byte[] getParameters() {
        return MeshUtils.longToLittleEndianBytes(MZ_MESH_PROP_SWITCH_PANEL_STATUS, 2);
    }
}
