/*
 * Standard mesh node reset: a fixed two-byte opcode 80 49 with no parameters, secured with the
 * node's device key instead of an application key.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.MeshMessage;

/**
 * SIG Mesh 恢复出厂
 *
 * */
public class WelnoNexNodeResetMessage extends MeshMessage {

    public WelnoNexNodeResetMessage(long address, Node node, App app) {
        super(address, node, app);
    }

    @Override
    public byte[] getOpCode() {
        return new byte[]{(byte) 0x80, (byte) 0x49};
    }


    @Override
    public byte[] getParameters() {
        // Returns an empty array rather than null because the reset carries no parameters.
        return new byte[]{};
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
