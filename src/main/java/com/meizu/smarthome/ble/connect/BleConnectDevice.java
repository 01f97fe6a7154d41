package com.meizu.smarthome.ble.connect;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import com.meizu.smarthome.ble.callback.IConnectCallback;
import com.meizu.smarthome.ble.core.BluetoothGattHandler;
import com.meizu.smarthome.util.LogUtil;

import java.lang.reflect.Method;

/**
 * One connected (or connecting) BLE device: its BluetoothGatt and the handler that receives its
 * GATT events, retries the connection and forwards events to added callbacks.
 */
@SuppressLint("MissingPermission")
public class BleConnectDevice {
    private static final String TAG = "BLE_BleConnectDevice";

    private final BluetoothDevice mDevice;
    private final BluetoothGattHandler mGattHandler;
    private volatile BluetoothGatt mGatt;

    public BleConnectDevice(Context context, BluetoothDevice device) {
        mDevice = device;
        mGattHandler = new BluetoothGattHandler(context, this);
    }

    /**
     * Opens the LE connection; the handler receives its events.
     */
    public void connectGatt(Context context) {
        mGatt = mDevice.connectGatt(context, false, mGattHandler, BluetoothDevice.TRANSPORT_LE);
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public String getName() {
        return mDevice.getName();
    }

    public BluetoothGatt getGatt() {
        return mGatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        mGatt = gatt;
    }

    public void addConnectCallback(IConnectCallback callback) {
        mGattHandler.addConnectCallback(callback);
    }

    public void addGattCallback(BluetoothGattCallback callback) {
        mGattHandler.addCallback(callback);
    }

    /**
     * Drops the connect and GATT callbacks; the connection stays.
     */
    public void clearCallback() {
        mGattHandler.clearCallback();
    }

    public void disconnectGatt() {
        BluetoothGatt gatt = mGatt;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public boolean discoverServices() {
        return discoverServices(false);
    }

    /**
     * @param clearCache clears the platform's service cache first (hidden BluetoothGatt.refresh),
     *                   so that services changed by the device are read again
     */
    public boolean discoverServices(boolean clearCache) {
        BluetoothGatt gatt = mGatt;
        if (gatt == null) {
            return false;
        }
        if (clearCache) {
            try {
                Method refresh = gatt.getClass().getMethod("refresh");
                refresh.invoke(gatt);
            } catch (Exception e) {
                LogUtil.w(TAG, "refresh gatt cache failed: " + e);
            }
        }
        return gatt.discoverServices();
    }
}
