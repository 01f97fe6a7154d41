package com.meizu.smarthome.iot.mesh.connect.message.abs;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.MeshMessage;

/**
 * Base for user property get requests sent with the application key. Subclasses supply the
 * parameters (the property id); the connection fills in app, node and destination before sending.
 * A provisioning step sets only app and node, so its messages take the (app, node) constructor.
 */
public abstract class WelnoNexUserPropGetMessage extends MeshMessage {
    public WelnoNexUserPropGetMessage() {
    }

    @Override//0x822D
    public byte[] getOpCode() {
        // Two-byte opcode, high byte first: 82 2D.
        return new byte[]{(byte) 0x82, (byte) 0x2D};
    }

    @Override
    public int getProxyType() {
        return 0;
    }


    @Override
    public SecurityKey getSecurityKey() {
        return SecurityKey.AppKey;
    }

    /**
     * Uses the node's unicast address as the destination.
     */
    public WelnoNexUserPropGetMessage(App app, Node node) {
        super(node.getUnicastAddress(), node, app);
    }
}
