/*
 * Abstract base for get-style user-property messages sent under opcode 0x822B, encrypted with the
 * application key and using proxy type 0; subclasses supply the parameter bytes.
 */
package com.meizu.smarthome.iot.mesh.connect.message.abs;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.MeshMessage;

public abstract class WelnoNexUserPropGetManufacturerMessage extends MeshMessage {
    public WelnoNexUserPropGetManufacturerMessage() {
    }

    @Override//0x822B
    public byte[] getOpCode() {
        // The two opcode bytes go out in this order, 0x82 then 0x2B.
        return new byte[]{(byte) 0x82, (byte) 0x2B};
    }

    @Override
    public int getProxyType() {
        return 0;
    }


    @Override
    public SecurityKey getSecurityKey() {
        return SecurityKey.AppKey;
    }

    public WelnoNexUserPropGetManufacturerMessage(App app, Node node) {
        super(node.getUnicastAddress(), node, app);
    }

    public WelnoNexUserPropGetManufacturerMessage(int src, App app, Node node) {
        super(src, node, app);
    }
}
