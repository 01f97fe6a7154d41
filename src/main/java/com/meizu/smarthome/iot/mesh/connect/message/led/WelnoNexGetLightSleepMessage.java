/*
 * Asks for the bed light-sleep property; the parameters are only its id, 71, as two little-endian
 * bytes, 0x47 0x00.
 */
package com.meizu.smarthome.iot.mesh.connect.message.led;

import static com.espressif.blemesh.utils.MeshUtils.longToLittleEndianBytes;

import com.meizu.smarthome.iot.mesh.connect.message.MzMeshPropId;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropGetMessage;

public class WelnoNexGetLightSleepMessage extends WelnoNexUserPropGetMessage {
    @Override
    public byte[] getParameters() {
        return longToLittleEndianBytes(MzMeshPropId.MZ_MESH_PROP_BED_LIGHT_SLEEP, 2);
    }
}
