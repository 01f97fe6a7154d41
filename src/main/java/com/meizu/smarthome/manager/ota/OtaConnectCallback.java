/*
 * Watches the pooled connection used for single-device flashing and ends the update with
 * ERR_DEVICE_DISCONNECT when it drops.
 */
package com.meizu.smarthome.manager.ota;

import com.meizu.smarthome.ble.callback.IConnectCallback;
import com.meizu.smarthome.ble.connect.BleConnectDevice;
import com.meizu.smarthome.manager.ErrorCode;
import com.meizu.smarthome.util.LogUtil;

class OtaConnectCallback implements IConnectCallback{

    final FirmwareDownloadListener downloadListener;

    OtaConnectCallback(FirmwareDownloadListener downloadListener) {
        this.downloadListener=downloadListener;
    }

    @Override
    public void onConnectSuccess(BleConnectDevice device) {

    }

    @Override
    public void onConnectFailure(String exception) {

    }

    @Override
    public void onDisconnect(boolean isActive) {
        LogUtil.i("SM_GattOTAManager", "onDisconnect.");
        // There is no per-node flag here; a disconnect after a reported result is dropped by the
        // mOtaWorking gate in notifyUpdateResult instead.
        downloadListener.manager.removeTimer();
        downloadListener.manager.notifyUpdateResult(downloadListener.bean, downloadListener.updateStatus, downloadListener.deviceInfo, downloadListener.deviceId, ErrorCode.ERR_DEVICE_DISCONNECT);
    }

}
