/*
 * Link-layer contract a device uses to send packages and commands and to feed in received bytes.
 */
package com.meizu.mlink.transport;

public interface ILinkLayer {

    int write(byte[] data, int priority);

    int write(byte[] data);

    boolean writeCommand(int cmd, byte[] data);

    byte[] getResponse(byte[] data);

    /**
     * BaseDevice treats 0 as success and any other value as an error code.
     */
    int onRead(byte[] data);

    void setIsSynced(boolean isSynced);
}
