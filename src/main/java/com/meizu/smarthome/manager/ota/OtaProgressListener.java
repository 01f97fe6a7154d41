/*
 * Relays single-device flash progress and result from startOta to GattOTAManager, using the
 * context held by FirmwareDownloadListener.
 */
package com.meizu.smarthome.manager.ota;

import com.meizu.smarthome.iot.common.OtaListener;

class OtaProgressListener implements OtaListener{

    final FirmwareDownloadListener downloadListener;

    OtaProgressListener(FirmwareDownloadListener downloadListener) {
        this.downloadListener=downloadListener;
    }

    @Override
    public void onOtaComplete(boolean success, String msg) {
        // On success it reports 0 and then updates the cached version; on failure it reports 25.
        int resultCode = success ? 0 : 25;
        downloadListener.manager.notifyUpdateResult(downloadListener.bean, downloadListener.updateStatus, downloadListener.deviceInfo, downloadListener.deviceId, resultCode);
        if (success) {
            downloadListener.manager.onGattOtaSucceed(downloadListener.deviceInfo, downloadListener.bean);
        }
    }

    @Override
    public void onOtaProgress(int progress) {
        // Marks flashing as started so stop() will stop connections. Progress is passed on
        // unscaled because there is only one device.
        downloadListener.manager.mHasStart.set(true);
        downloadListener.manager.notifyUpdateProgress(downloadListener.deviceId, progress);
    }


}
