package com.espressif.blemesh.client;

import android.bluetooth.BluetoothDevice;

import com.espressif.blemesh.client.callback.MeshGattCallback;
import com.meizu.smarthome.ble.callback.IConnectCallback;

/**
 * The client interface class to process the gatt operate
 */
public interface IMeshGattClient {
    /**
     * Set application address
     */
    void setAppAddr(long appAddr);

    /**
     * Set mesh device address
     */
    void setDeviceAddress(long deviceAddress);

    /**
     * setDevice
     * @param bleDevice bluetooth device
     */
    void setDevice(BluetoothDevice bleDevice);

    /**
     * get device uuid
     * @return uuid
     */
    byte[] getDeviceUUID();

    /**
     * set device uuid
     */
    void setDeviceUUID(byte[] deviceUUID);

    /**
     * get bluetooth device
     * @return bluetooth device
     */
    BluetoothDevice getDevice();

    /**
     * set mesh gatt callback
     */
    void setMeshCallback(MeshGattCallback callback);

    /**
     * connect bluetooth device
     * @param isAutoConnect Whether to allow automatic connection
     */
    void connect(boolean isAutoConnect, IConnectCallback callback);

    /**
     * disconnect bluetooth device
     */
    void disconnect();

    /**
     * refresh gatt services
     */
    void refreshGattServices();

    /**
     * close gatt client
     */
    void close();

    /**
     * Declared separately from close() and disconnect(). Callers cannot assume that calling one of
     * them also does another.
     */
    void release();

    void releaseNotify();
}
