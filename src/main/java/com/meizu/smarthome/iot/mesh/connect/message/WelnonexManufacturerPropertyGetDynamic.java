/*
 * Manufacturer property get with fixed parameters 02 00 for the given App and Node. The all and
 * static variants use 00 and 01 as the first byte.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropGetManufacturerMessage;

public class WelnonexManufacturerPropertyGetDynamic extends WelnoNexUserPropGetManufacturerMessage {

    public WelnonexManufacturerPropertyGetDynamic(App app, Node node) {
        super(app, node);
    }

    @Override
    public byte[] getParameters() {
        return new byte[]{0x02, 0x00};
    }
}
