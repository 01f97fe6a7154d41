/*
 * Fans out Bluetooth GATT events to a queue of registered callbacks, writing a log line for each
 * event first. Callers register listeners with addCallback and remove them all with clearCallback.
 * Each override logs its status, values as hex and UUID where it has them, then calls the same
 * method with the same arguments on every queued callback, in the order they were added. Both the
 * overloads that carry the value as a byte array and the older ones that read it from the
 * characteristic or descriptor are forwarded.
 */
package com.meizu.smarthome.ble.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import androidx.annotation.NonNull;

import com.meizu.smarthome.util.HexUtil;
import com.meizu.smarthome.util.LogUtil;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 用于代理and管理GattCallback
 */
@SuppressLint("NewApi")
public class BluetoothGattCallbackWrapper extends BluetoothGattCallback {

    private static final String TAG = "BLE_GattCallbackWrapper";

    /**
     * Concurrent queue, so listeners can be added or cleared from another thread while an event is
     * being dispatched; iteration is weakly consistent, so a listener added mid-dispatch may or
     * may not receive that event. Duplicates are kept, and null is rejected with a
     * NullPointerException.
     */
    private final ConcurrentLinkedQueue<BluetoothGattCallback> realCallbacks = new ConcurrentLinkedQueue<>();


    /**
     * Does not check for duplicates: a callback added twice gets every event twice.
     */
    public void addCallback(BluetoothGattCallback realCallback) {
        LogUtil.i(TAG, "addCallback");
        realCallbacks.add(realCallback);
    }

    /**
     * A dispatch already iterating the queue may still reach callbacks removed here.
     */
    public void clearCallback() {
        LogUtil.i(TAG, "clearCallback");
        realCallbacks.clear();
    }

    /**
     * Byte-array overload: the value arrives as an argument and is passed through as-is, rather
     * than being read from the characteristic.
     */
    @Override
    public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value) {
        LogUtil.i(TAG, "onCharacteristicChanged: value = " + HexUtil.encodeHexStr(value) + "，uuid: " + characteristic.getUuid());
        // Dispatch is synchronous on the thread that delivered the event; if one listener throws,
        // the exception leaves forEach and later listeners miss this event.
        realCallbacks.forEach(realCallback -> realCallback.onCharacteristicChanged(gatt, characteristic, value));
    }

    @Override
    public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value, int status) {
        LogUtil.i(TAG, "onCharacteristicRead: status = " + status + ", value= " + HexUtil.encodeHexStr(value) + "，uuid: " + characteristic.getUuid());
        realCallbacks.forEach(realCallback -> realCallback.onCharacteristicRead(gatt, characteristic, value, status));
    }

    /**
     * Write results carry no value argument, so only status and UUID are logged.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        LogUtil.i(TAG, "onCharacteristicWrite: status = " + status + "，uuid: " + characteristic.getUuid());
        realCallbacks.forEach(realCallback -> realCallback.onCharacteristicWrite(gatt, characteristic, status));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        LogUtil.i(TAG, "onConnectionStateChange: status = " + status + ", newState = " + newState);
        realCallbacks.forEach(realCallback -> realCallback.onConnectionStateChange(gatt, status, newState));
    }

    /**
     * Note the parameter order here, status before value, which differs from onCharacteristicRead.
     */
    @Override
    public void onDescriptorRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattDescriptor descriptor, int status, @NonNull byte[] value) {
        LogUtil.i(TAG, "onDescriptorRead: status= " + status + ", value= " + HexUtil.encodeHexStr(value) + "，uuid: " + descriptor.getUuid());
        realCallbacks.forEach(realCallback -> realCallback.onDescriptorRead(gatt, descriptor, status, value));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // This overload has no value parameter, so the log reads the descriptor's stored value.
        LogUtil.i(TAG, "onDescriptorWrite: status= " + status + ", value= " + HexUtil.encodeHexStr(descriptor.getValue()) + "，uuid: " + descriptor.getUuid());
        realCallbacks.forEach(realCallback -> realCallback.onDescriptorWrite(gatt, descriptor, status));
    }


    /**
     * Forwards the MTU the stack negotiated; listeners are responsible for sizing writes from it.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        LogUtil.i(TAG, "onMtuChanged: mtu= " + mtu + ", status= " + status);
        realCallbacks.forEach(realCallback -> realCallback.onMtuChanged(gatt, mtu, status));
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        LogUtil.i(TAG, "onPhyRead: status= " + status + ", txPhy: " + txPhy + ", rxPhy: " + rxPhy);
        realCallbacks.forEach(realCallback -> realCallback.onPhyRead(gatt, txPhy, rxPhy, status));
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        LogUtil.i(TAG, "onPhyUpdate: status= " + status + ", txPhy: " + txPhy + ", rxPhy: " + rxPhy);
        realCallbacks.forEach(realCallback -> realCallback.onPhyUpdate(gatt, txPhy, rxPhy, status));
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        LogUtil.i(TAG, "onReadRemoteRssi: rssi= " + rssi + ", status= " + status);
        realCallbacks.forEach(realCallback -> realCallback.onReadRemoteRssi(gatt, rssi, status));
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        LogUtil.i(TAG, "onReliableWriteCompleted: status= " + status);
        realCallbacks.forEach(realCallback -> realCallback.onReliableWriteCompleted(gatt, status));
    }

    @Override
    public void onServiceChanged(@NonNull BluetoothGatt gatt) {
        LogUtil.i(TAG, "onServiceChanged");
        // The event is always logged, but listeners only receive it on Android 12 (API level S)
        // and above; on older releases it stops here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            realCallbacks.forEach(realCallback -> realCallback.onServiceChanged(gatt));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        LogUtil.i(TAG, "onServicesDiscovered: status= " + status);
        realCallbacks.forEach(realCallback -> realCallback.onServicesDiscovered(gatt, status));
    }

    /**
     * Older overload without a value argument: the log reads the value stored in the
     * characteristic, and listeners must also read it from there.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        LogUtil.i(TAG, "onCharacteristicChanged: value= " + HexUtil.encodeHexStr(characteristic.getValue()) + "，uuid: " + characteristic.getUuid());
        realCallbacks.forEach(realCallback -> realCallback.onCharacteristicChanged(gatt, characteristic));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Value comes from characteristic.getValue(), which reflects the characteristic object's
        // state when this log line runs.
        LogUtil.i(TAG, "onCharacteristicRead: status= " + status + ", value= " + HexUtil.encodeHexStr(characteristic.getValue()) + "，uuid: " + characteristic.getUuid());
        realCallbacks.forEach(realCallback -> realCallback.onCharacteristicRead(gatt, characteristic, status));
    }

    /**
     * Older descriptor-read overload; as in onDescriptorWrite, the logged value is the one stored
     * in the descriptor.
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        LogUtil.i(TAG, "onDescriptorRead: status = " + status + ", value= " + HexUtil.encodeHexStr(descriptor.getValue()) + "，uuid: " + descriptor.getUuid());
        realCallbacks.forEach(realCallback -> realCallback.onDescriptorRead(gatt, descriptor, status));
    }
}
