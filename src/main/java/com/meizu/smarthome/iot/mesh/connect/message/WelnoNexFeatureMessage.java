/*
 * Manufacturer property get whose only parameters are property id 0x3E in two little-endian bytes,
 * 3E 00, sent for the App and Node handed to the base constructor.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropGetManufacturerMessage;

public class WelnoNexFeatureMessage extends WelnoNexUserPropGetManufacturerMessage {

    public WelnoNexFeatureMessage(App app, Node node) {
        super(app, node);
    }
    @Override
    public byte[] getParameters() {
        return MeshUtils.longToLittleEndianBytes(0x3E, 2);
    }
}
