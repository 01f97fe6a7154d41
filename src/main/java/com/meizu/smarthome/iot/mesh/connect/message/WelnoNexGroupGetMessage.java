/*
 * User property get for property 0x09, the same id that WelnoNexGroupSetMessage writes its group
 * address under, sent for the given App and Node.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropGetMessage;

public class WelnoNexGroupGetMessage extends WelnoNexUserPropGetMessage {
    private static final String TAG = "SM_MeshConfig";
    private static final long MZ_MESH_PROP_SINGLE_GROUP_ADDR = 0x09;

    public WelnoNexGroupGetMessage(App app, Node node) {
        super(app, node);
    }

    @Override
    public byte[] getParameters() {
        // Payload is 09 00, the property id in two little-endian bytes with no value part.
        return MeshUtils.longToLittleEndianBytes(MZ_MESH_PROP_SINGLE_GROUP_ADDR, 2);
    }
}
