// Stand-in for com.espressif.blemesh.model.message.standard.CompositionDataGetMessage of the Espressif
// BLE-mesh library: Config Composition Data Get (opcode 0x8008) for one page.
package com.espressif.blemesh.model.message.standard;

import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.MeshMessage;

public class CompositionDataGetMessage extends MeshMessage {
    private final int mPage;

    public CompositionDataGetMessage(Node node, int page) {
        super(node.getUnicastAddress(), node);
        mPage = page;
    }

    @Override
    public byte[] getOpCode() {
        return new byte[]{(byte) 0x80, 0x08};
    }

    @Override
    public byte[] getParameters() {
        return new byte[]{(byte) mPage};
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
