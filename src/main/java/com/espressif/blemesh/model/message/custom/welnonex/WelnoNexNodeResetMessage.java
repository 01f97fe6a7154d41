/*
 * A reset request with the two-byte opcode 0x80 0x49, written as the signed bytes -128 and 73, and
 * no parameters. It extends MeshMessage directly and is encrypted with the device key, not the
 * application key.
 */
package com.espressif.blemesh.model.message.custom.welnonex;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.MeshMessage;

public class WelnoNexNodeResetMessage extends MeshMessage {

    public WelnoNexNodeResetMessage(long dstAddress, Node dstNode, App app) {
        super(dstAddress, dstNode, app);
    }

    @Override
    public byte[] getOpCode() {
        return new byte[]{-128, 73};
    }

    @Override
    public byte[] getParameters() {
        return new byte[0];
    }

    @Override
    public SecurityKey getSecurityKey() {
        return SecurityKey.DeviceKey;
    }

    @Override
    public int getProxyType() {
        return 0;
    }
}
