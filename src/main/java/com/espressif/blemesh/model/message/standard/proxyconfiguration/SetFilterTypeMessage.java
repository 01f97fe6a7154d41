package com.espressif.blemesh.model.message.standard.proxyconfiguration;

import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.MeshMessage;

public class SetFilterTypeMessage extends ProxyConfigurationMessage {

    private int mFilterType;

    /**
     * Message used to set Proxy Filter type.
     *
     * @param filterType The Proxy Filter type, sent as a single byte.
     * @param remoteNode Remote Node.
     */
    public SetFilterTypeMessage(Node remoteNode, int filterType) {
        super(remoteNode);

        mFilterType = filterType;
    }

    @Override
    public byte[] getOpCode() {
        return new byte[]{0x00};
    }

    @Override
    public byte[] getParameters() {
        return new byte[]{(byte) mFilterType};
    }

    @Override
    public int getProxyType() {
        return 2;
    }

    @Override
    public MeshMessage.SecurityKey getSecurityKey() {
        return MeshMessage.SecurityKey.NetEncryptionKey;
    }
}
