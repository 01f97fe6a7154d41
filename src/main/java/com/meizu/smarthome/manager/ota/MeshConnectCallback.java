/*
 * Per-node connection callback created by GattOTAManager.connect for the mesh path. It carries the
 * whole update context, including the shared queue and the node's finished flag. This lets
 * GattServiceCallback and OtaResultListener flash this node and then connect the next one.
 */
package com.meizu.smarthome.manager.ota;

import android.bluetooth.BluetoothDevice;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.OtaInfoBean;
import com.meizu.smarthome.ble.callback.IConnectCallback;
import com.meizu.smarthome.ble.connect.BleConnectDevice;
import com.meizu.smarthome.manager.ErrorCode;
import com.meizu.smarthome.util.LogUtil;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

class MeshConnectCallback implements IConnectCallback{

    final GattOTAManager manager;
    final String deviceAddress;
    final String firmwarePath;
    final AtomicBoolean finished;
    final int totalCount;
    final LinkedList targetQueue;
    final String deviceId;
    final OtaInfoBean bean;
    final OTAManager.UpdateStatusInfo updateStatus;
    final DeviceInfo deviceInfo;
    final OTAManager.ISingleMeshConnectListener listener;

    MeshConnectCallback(GattOTAManager manager, String deviceAddress, String firmwarePath, AtomicBoolean finished, int totalCount, LinkedList<BluetoothDevice> targetQueue, String deviceId, OtaInfoBean bean, OTAManager.UpdateStatusInfo updateStatus, DeviceInfo deviceInfo, OTAManager.ISingleMeshConnectListener listener) {

        this.manager=manager;
        this.deviceAddress=deviceAddress;
        this.firmwarePath=firmwarePath;
        this.finished=finished;
        this.totalCount=totalCount;
        this.targetQueue=targetQueue;
        this.deviceId=deviceId;
        this.bean=bean;
        this.updateStatus=updateStatus;
        this.deviceInfo=deviceInfo;
        this.listener=listener;
    }

    @Override
    public void onConnectSuccess(BleConnectDevice device) {
        LogUtil.d("SM_GattOTAManager", "succeed to connect: " + deviceAddress);
        // Cancels the 20 s connect timeout armed in connect.
        manager.removeTimer();

        // Registered before discoverServices, so the discovery result reaches GattServiceCallback
        // and starts the flash.
        device.addGattCallback(new GattServiceCallback(this,device));

        device.discoverServices();
        if (listener != null) {
            listener.connectSuccess();
        }
    }

    @Override
    public void onConnectFailure(String exception) {
        LogUtil.i("SM_GattOTAManager", deviceAddress + ": connect device failed, " + exception);
        // Only the first of failure, disconnect or OtaResultListener's result acts. The connect
        // timer is cancelled before reporting.
        if (finished.getAndSet(true)) {
            return;
        }
        manager.removeTimer();
        manager.notifyUpdateResult(bean, updateStatus, deviceInfo, deviceId, ErrorCode.ERR_DEVICE_NOT_FOUND);
    }

    @Override
    public void onDisconnect(boolean isActive) {
        LogUtil.i("SM_GattOTAManager", deviceAddress + ": onDisconnect");
        // A node whose flash result already arrived has set the flag, so its later disconnect is
        // ignored and the queue keeps going. A drop before that ends the update with
        // ERR_DEVICE_DISCONNECT.
        if (finished.getAndSet(true)) {
            return;
        }
        manager.removeTimer();
        manager.notifyUpdateResult(bean, updateStatus, deviceInfo, deviceId, ErrorCode.ERR_DEVICE_DISCONNECT);
    }

}
