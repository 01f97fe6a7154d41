package com.espressif.blemesh.model.message.standard.proxyconfiguration;

import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.MeshMessage;

import java.util.Collection;

public class AddAddressesToFilterMessage extends ProxyConfigurationMessage {

    private Collection<byte[]> mAddresses;

    /**
     * Message used to add addresses to the proxy filter list.
     * @param remoteNode
     * @param localAddresses two-byte addresses, written to the parameters with their bytes swapped
     */
    public AddAddressesToFilterMessage(Node remoteNode, Collection<byte[]> localAddresses) {
        super(remoteNode);

        mAddresses = localAddresses;
    }

    @Override
    public byte[] getOpCode() {
        return new byte[]{0x01};
    }

    @Override
    public byte[] getParameters() {
        int length = mAddresses.size() * 2;
        byte[] parameters = new byte[length];
        int i = 0;
        for (byte[] ia : mAddresses) {
            parameters[2 * i + 1] = ia[0];
            parameters[2 * i] = ia[1];

            i++;
        }

        return parameters;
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
