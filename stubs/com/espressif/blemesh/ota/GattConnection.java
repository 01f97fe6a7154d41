// Stand-in for com.espressif.blemesh.ota.GattConnection of the Espressif BLE-mesh library: wraps a connected
// BluetoothGatt for the OTA controller. It is registered as a GATT callback and hands the events that OTA
// needs (write done, notification) to its listener on the given handler thread.
package com.espressif.blemesh.ota;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.UUID;

@SuppressLint("MissingPermission")
public class GattConnection extends BluetoothGattCallback {

    interface Listener {
        void onWrite(UUID characteristic, int status);

        void onNotify(UUID characteristic, byte[] value);

        void onDisconnected();
    }

    private static final UUID DESC_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    private final BluetoothGatt mGatt;
    private final Handler mHandler;
    private volatile Listener mListener;

    public GattConnection(Context context, BluetoothGatt gatt, HandlerThread thread) {
        mContext = context;
        mGatt = gatt;
        mHandler = new Handler(thread.getLooper());
    }

    void setListener(Listener listener) {
        mListener = listener;
    }

    BluetoothGatt getGatt() {
        return mGatt;
    }

    BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        BluetoothGattService s = mGatt == null ? null : mGatt.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    boolean enableNotification(BluetoothGattCharacteristic c) {
        if (c == null || !mGatt.setCharacteristicNotification(c, true)) {
            return false;
        }
        BluetoothGattDescriptor d = c.getDescriptor(DESC_CCC);
        if (d == null) {
            return true;
        }
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return mGatt.writeDescriptor(d);
    }

    boolean write(BluetoothGattCharacteristic c, byte[] value) {
        if (c == null || mGatt == null) {
            return false;
        }
        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        c.setValue(value);
        return mGatt.writeCharacteristic(c);
    }

    public void disconnect() {
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) {
            mHandler.post(() -> {
                Listener l = mListener;
                if (l != null) {
                    l.onDisconnected();
                }
            });
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        UUID id = characteristic.getUuid();
        mHandler.post(() -> {
            Listener l = mListener;
            if (l != null) {
                l.onWrite(id, status);
            }
        });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID id = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        mHandler.post(() -> {
            Listener l = mListener;
            if (l != null) {
                l.onNotify(id, value);
            }
        });
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        UUID id = descriptor.getCharacteristic().getUuid();
        mHandler.post(() -> {
            Listener l = mListener;
            if (l != null) {
                l.onWrite(id, status);
            }
        });
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
    }
}
