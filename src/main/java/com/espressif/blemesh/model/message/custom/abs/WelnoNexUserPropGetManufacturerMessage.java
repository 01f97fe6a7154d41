/*
 * Base class for get requests sent with the fixed two-byte opcode 0x82 0x2B under the application
 * key and proxy type 0; subclasses only supply getParameters. The destination is either the node's
 * unicast address or an explicit address passed by the caller.
 */
package com.espressif.blemesh.model.message.custom.abs;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.MeshMessage;

// Get Manufacturer
public abstract class WelnoNexUserPropGetManufacturerMessage extends MeshMessage {

    public WelnoNexUserPropGetManufacturerMessage(App app, Node dstNode) {
        super(dstNode.getUnicastAddress(), dstNode, app);
    }

    public WelnoNexUserPropGetManufacturerMessage(int address, App app, Node dstNode) {
        super(address, dstNode, app);
    }

    @Override
    public int getProxyType() {
        return 0;
    }

    @Override
    public byte[] getOpCode() {
        return new byte[]{(byte) 0x82, 0x2B};
    }

    @Override
    public SecurityKey getSecurityKey() {
        return SecurityKey.AppKey;
    }

}
