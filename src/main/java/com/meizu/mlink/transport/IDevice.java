/*
 * Contract between the transport and a concrete device: identity and scan data, connection
 * control, the write path for packages and frames, and callbacks for received frames, whole
 * packages, errors and transfer state. BaseDevice implements it.
 */
package com.meizu.mlink.transport;

public interface IDevice {
    int getType();
    void setType(int type);

    void setRole(DeviceRole deviceRole);

    void setBytes(byte[] bytes);

    byte[] getBytes();

    LinkParam getParam();

    boolean connect();

    void disconnect();

    boolean isBusy();

    /**
     * BaseDevice returns false when the link layer reports an error for the frame.
     */
    boolean onReadFrame(byte[] readBuffer);

    void onControlCommandReceived(int cmd, byte[] cmdData);

    int writePackage(byte[] data, int priority);

    int writeFrame(Frame frame);

    void onReadPackage(byte[] appData);

    int getConnectionState();

    void onTransferErrorOccurred(int error);

    void onTransgerDataChanged(TransferState changed);

    void resetMtu(int mtu);

}
