/*
 * Asks for the bed night-light property; the parameters are only its id, 70, as two little-endian
 * bytes, 0x46 0x00.
 */
package com.meizu.smarthome.iot.mesh.connect.message.led;

import static com.espressif.blemesh.utils.MeshUtils.longToLittleEndianBytes;

import com.meizu.smarthome.iot.mesh.connect.message.MzMeshPropId;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropGetMessage;

public class WelnoNexGetNightLightMessage extends WelnoNexUserPropGetMessage {
    @Override
    public byte[] getParameters() {
        return longToLittleEndianBytes(MzMeshPropId.MZ_MESH_PROP_BED_NIGHT_LIGHT, 2);
    }
}
