package com.espressif.blemesh.model.message.standard.proxyconfiguration;

import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.MeshMessage;

abstract class ProxyConfigurationMessage extends MeshMessage {

    /**
     * The CTL bit is set to 1, and TTL must be set to 0.
     */
    ProxyConfigurationMessage(Node remoteNode) {
        super(0L, remoteNode);

        super.setCTL(1);
        super.setTTL(0);
    }

    @Override
    public final void setCTL(int CTL) {
        super.setCTL(1);
    }

    @Override
    public final void setTTL(int TTL) {
        super.setTTL(0);
    }

}
