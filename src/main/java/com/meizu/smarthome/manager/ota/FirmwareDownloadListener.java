/*
 * Handles the outcome of the firmware download begun by GattOTAManager.startUpdate and chooses how
 * to flash the saved file. If a pooled connection to a device with at most one mesh member exists,
 * it flashes directly, using OtaConnectCallback for drops and OtaProgressListener for progress and
 * result. Otherwise it hands off to the mesh scan-and-connect path in prepareOta. Its fields hold
 * the update context that those two helpers read back when they report.
 */
package com.meizu.smarthome.manager.ota;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.OtaInfoBean;
import com.meizu.smarthome.ble.connect.BleConnectDevice;
import com.meizu.smarthome.ble.connect.BleConnectionPool;
import com.meizu.smarthome.manager.ErrorCode;
import com.meizu.smarthome.net.download.DownloadListener;
import com.meizu.smarthome.util.LogUtil;

class FirmwareDownloadListener implements DownloadListener{

    final GattOTAManager manager;
    final  DeviceInfo deviceInfo;
    final  OTAManager.ISingleMeshConnectListener listener;
    final  OtaInfoBean bean;
    final  OTAManager.UpdateStatusInfo updateStatus;
    final  String deviceId;

    FirmwareDownloadListener(GattOTAManager manager, DeviceInfo deviceInfo, OTAManager.ISingleMeshConnectListener connectListener, OtaInfoBean infoBean, OTAManager.UpdateStatusInfo updateStatusInfo, String deviceId) {
        this.manager=manager;
        this.deviceInfo=deviceInfo;
        this.listener=connectListener;
        this.bean=infoBean;
        this.updateStatus=updateStatusInfo;
        this.deviceId=deviceId;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onFinish(String path) {
        LogUtil.i("SM_GattOTAManager", "download ota file success");
        // The member count comes from the cached status, so a group of three always takes
        // prepareOta, even when its own MAC is already connected.
        int totalMeshCount = deviceInfo.status.deviceList.size();
        final BleConnectDevice connectDevice = BleConnectionPool.find(deviceInfo.status.mac);
        if (connectDevice != null && totalMeshCount <= 1) {
            if (listener != null) {
                listener.connected();
            }
            // Registered before startOta, so a drop while flashing ends the update with
            // ERR_DEVICE_DISCONNECT.
            connectDevice.addConnectCallback(new OtaConnectCallback(this));
            manager.startOta(connectDevice, path, new OtaProgressListener(this));
        } else {
            if (listener != null) {
                listener.onDisConnected();
            }
            manager.prepareOta(deviceId, path, bean, updateStatus, deviceInfo, listener);
        }
    }

    @Override
    public void onFail(String msg) {
        // This goes through the override, so it also clears the result gate and deletes the
        // firmware directory.
        manager.notifyUpdateResult(bean, updateStatus, deviceInfo, deviceId, ErrorCode.ERR_DOWNLOAD);
        LogUtil.i("SM_GattOTAManager", msg);
    }

}
