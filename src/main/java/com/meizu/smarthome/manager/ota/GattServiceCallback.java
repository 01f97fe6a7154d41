/*
 * Links GATT service discovery to flashing for one mesh node. After MeshConnectCallback calls
 * discoverServices, this starts the subclass's startOta on that connection with the group firmware
 * and routes the result to OtaResultListener.
 */
package com.meizu.smarthome.manager.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.meizu.smarthome.ble.connect.BleConnectDevice;

class GattServiceCallback  extends BluetoothGattCallback{

    final MeshConnectCallback meshCallback;
    final BleConnectDevice device;

    GattServiceCallback(MeshConnectCallback meshCallback, BleConnectDevice device) {
        this.meshCallback=meshCallback;
        this.device=device;

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        meshCallback.manager.startOta(device, meshCallback.firmwarePath, new OtaResultListener(this));
    }

}
