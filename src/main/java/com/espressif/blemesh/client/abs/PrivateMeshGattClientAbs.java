/*
 * Wraps a BleSDK connection for mesh GATT clients: connectGatt opens the link and attaches an
 * inner forwarder, so characteristic-changed, characteristic-write, descriptor-write and
 * services-discovered events reach the abstract hooks that subclasses implement. The connected
 * device handle is the only shared state. Disconnect, discovery and getGatt do nothing or return
 * false or null until connectGatt has run. Release clears the device's callbacks but keeps the
 * handle.
 */
package com.espressif.blemesh.client.abs;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import androidx.annotation.Nullable;

import com.espressif.blemesh.client.IMeshGattClient;
import com.meizu.smarthome.ble.BleSDK;
import com.meizu.smarthome.ble.callback.IConnectCallback;
import com.meizu.smarthome.ble.connect.BleConnectDevice;

@SuppressLint("MissingPermission")
public abstract class PrivateMeshGattClientAbs implements IMeshGattClient {

    /**
     * Set only by connectGatt and null before that, which is why every other method null-checks it
     * first.
     */
    private BleConnectDevice mBleDevice;
    protected void connectGatt(IConnectCallback callback)
    {
        // Each call replaces the held handle with the new device and registers a fresh forwarder
        // on that device.
        mBleDevice =  BleSDK.connect(getDevice(),callback);
        mBleDevice.addGattCallback(new GattCallbackForwarder());
    }

    protected void disconnectGatt()
    {
        if (null != mBleDevice)
        {
            mBleDevice.disconnectGatt();
        }
    }

    protected boolean discoverServices(boolean clearCache)
    {
        // Returns false when no connection was started; otherwise clearCache is passed through and
        // the device's own result is returned.
        if (null != mBleDevice)
        {
            return mBleDevice.discoverServices(clearCache);
        }
        return false;
    }

    @Nullable
    public BluetoothGatt getGatt()
    {
        if (null != mBleDevice)
        {
            return mBleDevice.getGatt();
        }

        return null;
    }

    protected abstract void proxyFilterInit();

    protected abstract void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic);

    protected abstract void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                                  int status);

    protected abstract void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                              int status);

    /**
     * Receives the services-discovered event from the forwarder, so discoverServices results
     * arrive under this name.
     */
    protected abstract void onServicesRefresh(BluetoothGatt gatt, int status);

    @Override
    public void release() {
        // Only callbacks are cleared; mBleDevice stays set, so disconnectGatt and getGatt still
        // reach the device afterward.
        if (null != mBleDevice)
        {
            mBleDevice.clearCallback();
        }
    }

    // Forwards GATT events to the abstract hooks of the enclosing client
    private class GattCallbackForwarder extends BluetoothGattCallback
    {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            PrivateMeshGattClientAbs.this.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            PrivateMeshGattClientAbs.this.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            PrivateMeshGattClientAbs.this.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            PrivateMeshGattClientAbs.this.onServicesRefresh(gatt, status);
        }

    }
}
