/*
 * Abstract base for user-property set messages: the single-byte opcode 0x4C, application-key
 * security and proxy type 0 are fixed here, while subclasses build the parameter bytes.
 */
package com.meizu.smarthome.iot.mesh.connect.message.abs;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.MeshMessage;

public abstract class WelnoNexUserPropSetMessage extends MeshMessage {
    /**
     * The led set messages reach this constructor implicitly, since their constructors make no
     * super call.
     */
    public WelnoNexUserPropSetMessage() {
    }

    @Override//0x4C
    public byte[] getOpCode() {
        return new byte[]{(byte) 0x4c};
    }

    @Override
    public int getProxyType() {
        return 0;
    }


    @Override
    public SecurityKey getSecurityKey() {
        return SecurityKey.AppKey;
    }

    public WelnoNexUserPropSetMessage(long dst) {
        super(dst);
    }

    public WelnoNexUserPropSetMessage(App app, Node node) {
        super(node.getUnicastAddress(), node, app);
    }

    public WelnoNexUserPropSetMessage(long dst, App app, Node node) {
        super(dst, node, app);
    }
}
