/*
 * Manufacturer property get whose parameters are always 6, 0, the same layout a two-byte
 * little-endian property id of 6 would give.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropGetManufacturerMessage;

public class WelnoNexAddressGetMessage extends WelnoNexUserPropGetManufacturerMessage {

    @Override
    public byte[] getParameters() {
        return new byte[]{6, 0};
    }
}
