/*
 * Manufacturer property get with fixed parameters 01 00, built through the base class's
 * no-argument constructor because no App or Node is taken.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropGetManufacturerMessage;

public class WelnonexManufacturerPropertyGetStatic extends WelnoNexUserPropGetManufacturerMessage {

    @Override
    public byte[] getParameters() {
        return new byte[]{0x01, 0x00};
    }
}
