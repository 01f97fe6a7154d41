/*
 * Base class for property set requests that share the one-byte opcode 0x4C, the application key
 * and proxy type 0, with each subclass building its own parameter bytes. The destination defaults
 * to the node's unicast address unless a long address, such as a group, is given.
 */
package com.espressif.blemesh.model.message.custom.abs;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.MeshMessage;

// Set Property Manufacturer
public abstract class WelnoNexUserPropSetMessage extends MeshMessage {

    public WelnoNexUserPropSetMessage(long address, App app, Node dstNode) {
        super(address, dstNode, app);
    }

    public WelnoNexUserPropSetMessage(App app, Node dstNode) {
        super(dstNode.getUnicastAddress(), dstNode, app);
    }

    @Override
    public int getProxyType() {
        return 0;
    }

    @Override
    public byte[] getOpCode() {
        return new byte[]{(byte) 0x4C};
    }

    @Override
    public SecurityKey getSecurityKey() {
        return SecurityKey.AppKey;
    }
}
