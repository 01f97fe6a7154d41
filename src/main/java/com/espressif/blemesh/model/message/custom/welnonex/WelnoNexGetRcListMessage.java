/*
 * A get request whose payload is the fixed pair 03 00, the same little-endian two-byte id form
 * that the other get messages build, sent to the node's unicast address.
 */
package com.espressif.blemesh.model.message.custom.welnonex;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropGetManufacturerMessage;

public class WelnoNexGetRcListMessage extends
        WelnoNexUserPropGetManufacturerMessage {

    public WelnoNexGetRcListMessage(App app, Node dstNode) {
        super(app, dstNode);
    }

    @Override
    public byte[] getParameters() {
        return new byte[]{0x03, 0x00};
    }
}
