/*
 * Tracks one mesh node's flash, started by GattServiceCallback. On success it schedules the next
 * node via GattOTAManager.connect. On failure it ends the update with ERR_OTA_FAILED and leaves
 * the rest of the queue unflashed.
 */
package com.meizu.smarthome.manager.ota;

import com.meizu.smarthome.iot.common.OtaListener;
import com.meizu.smarthome.manager.ErrorCode;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.concurrent.TimeUnit;

import rx.Observable;

/**
 * 处理单个 mesh 节点的升级结果，成功后延时连接队列中的下一个设备，并按设备数量累计整体进度
 */
class OtaResultListener implements OtaListener{

    final GattServiceCallback gattCallback;

    OtaResultListener(GattServiceCallback gattCallback) {
       this.gattCallback=gattCallback;
    }

    @Override
    public void onOtaComplete(boolean success, String msg) {
        // Shares the node's finished flag with MeshConnectCallback, so a later disconnect of this
        // node is ignored.
        if (gattCallback.meshCallback.finished.getAndSet(true)) {
            return;
        }
        LogUtil.i("SM_GattOTAManager", gattCallback.meshCallback.deviceAddress + " - ota result=" + success + ", msg=" + msg);
        gattCallback.meshCallback.manager.removeTimer();
        if (success) {
            // Each node adds an integer share; for example, with 3 nodes each adds 33, so after
            // two nodes progress is 66.
            gattCallback.meshCallback.manager.mCurProgress += 100 / gattCallback.meshCallback.totalCount;
            // Stored in mOTaStartSub so removeTimer and stop can cancel the pending next connect.
            gattCallback.meshCallback.manager.mOTaStartSub = Observable.timer(2000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(aLong -> {
                gattCallback.meshCallback.manager.connect(gattCallback.meshCallback.targetQueue, gattCallback.meshCallback.totalCount, gattCallback.meshCallback.deviceId, gattCallback.meshCallback.firmwarePath, gattCallback.meshCallback.bean, gattCallback.meshCallback.updateStatus, gattCallback.meshCallback.deviceInfo, gattCallback.meshCallback.listener);
            });
        } else {
            gattCallback.meshCallback.manager.notifyUpdateResult(gattCallback.meshCallback.bean, gattCallback.meshCallback.updateStatus, gattCallback.meshCallback.deviceInfo, gattCallback.meshCallback.deviceId, ErrorCode.ERR_OTA_FAILED);
        }
    }

    @Override
    public void onOtaProgress(int progress) {
        // Scales this node's progress into its share; for example, the third of 3 nodes at 50
        // reports 66 + 50 / 3 = 82.
        gattCallback.meshCallback.manager.notifyUpdateProgress(gattCallback.meshCallback.deviceId, gattCallback.meshCallback.manager.mCurProgress + (progress / gattCallback.meshCallback.totalCount));
    }


}
