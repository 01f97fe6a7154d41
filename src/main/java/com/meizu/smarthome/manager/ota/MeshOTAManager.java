/*
 * Runs a firmware upgrade for a mesh device group through a cloud request, then follows it by
 * polling device status, because no real progress is received. startUpdate skips a device that is
 * already updating. doUpdate looks up the device and its config, announces the start and sends the
 * start-OTA request; once the request is accepted, listenUpdateStatus polls the status. Each poll
 * compares the reported firmware version with the one read at the start: a higher version ends the
 * upgrade as a success, otherwise a simulated progress timer and a timeout based on the mesh node
 * count are armed. Three subscription holders are shared by these callbacks, so whichever path
 * finishes first cancels the others.
 */
package com.meizu.smarthome.manager.ota;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotCommandResult;
import com.meizu.smarthome.bean.OtaInfoBean;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.ErrorCode;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.VersionUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscription;

/**
 * description: 射频升级管理类
 */
@SuppressLint("LogNotTimber")
public class MeshOTAManager extends OTAManager {
    private static final String TAG = "SM_MeshOTAManager";

    /**
     * Holder class that is initialised on the first call to getInstance, so the single instance is
     * created lazily and only once, following the JVM class-loading rules.
     */
    private static class InstanceHolder {
        private static MeshOTAManager instance = new MeshOTAManager();
    }

    public static MeshOTAManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Called after start-OTA is accepted, or when the server reports that an upgrade is already
     * running. Every timer runs on the main-thread scheduler, and the atomics serve as mutable
     * holders that the lambdas capture. The upgrade ends with result 0 when the version rises, or
     * with result 25 when the timeout fires, and each of these paths unsubscribes the
     * subscriptions it holds.
     */
    @Override
    protected void listenUpdateStatus(@NonNull UpdateStatusInfo updateStatus, String deviceId, OtaInfoBean ota, @NonNull DeviceInfo deviceInfo) {
        LogUtil.i(TAG, "start listenUpdateStatus for deviceId=" + deviceId);
        AtomicReference<Subscription> timeoutSubRef = new AtomicReference<>();
        AtomicReference<Subscription> statusIntervalSubRef = new AtomicReference<>();
        AtomicReference<Subscription> progressIntervalSubRef = new AtomicReference<>();
        // Set on the first poll that sees no new version, so the simulated progress and the
        // timeout are armed once per call.
        AtomicBoolean isMockResponse = new AtomicBoolean();
        // Baseline version, read from the cached status at call time; every later poll is compared
        // against it.
        String oldVersion = deviceInfo.status.version;
        // First poll after one second, then one every three seconds, until the success or timeout
        // path unsubscribes it through statusIntervalSubRef.
        Subscription fetchStatusIntervalSubRef = Observable.interval(1000L, 3000L, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(aLong -> {
                    DeviceManager.fetchDeviceStatus(TAG, deviceId, (errorCode, status) -> {
                        // A fetch that fails or brings no status reads as the status from the start
                        // (the old version), so the first poll arms the timeout below even if no
                        // fetch succeeds.
                        if (errorCode == 0 && status != null || (status = deviceInfo.status) != null) {
                            if (status != null) {
                                String currentVersion = status.version;
                                LogUtil.i(TAG, "old version : " + oldVersion + " currentVersion version : " + currentVersion);
                                // Only a positive result from VersionUtil.compare counts as an
                                // upgrade, so a version equal to the baseline keeps the simulation
                                // running.
                                boolean isNewVersion = VersionUtil.compare(currentVersion, oldVersion) > 0;
                                if (isNewVersion) {
                                    // Polling, simulated progress and the timeout are all stopped
                                    // first, so none of them can report after success.
                                    Subscription subscription = statusIntervalSubRef.getAndSet(null);
                                    if (subscription != null) {
                                        subscription.unsubscribe();
                                    }
                                    Subscription progressSubscription = progressIntervalSubRef.getAndSet(null);
                                    if (progressSubscription != null) {
                                        progressSubscription.unsubscribe();
                                    }
                                    Subscription timeoutSubscription = timeoutSubRef.getAndSet(null);
                                    if (timeoutSubscription != null) {
                                        timeoutSubscription.unsubscribe();
                                    }
                                    // 100% is sent at 1.5 s, a second before the success result at
                                    // 2.5 s, so listeners see a full bar before the update ends.
                                    Observable.timer(1500L, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).
                                            subscribe(t1 -> {
                                                for (OnOTAProgressListener listener : updateStatus.progressCallbackList) {
                                                    listener.onOTAProgress(deviceId, 100);
                                                }
                                            });
                                    Observable.timer(2500L, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).
                                            subscribe(t1 -> {
                                                LogUtil.i(TAG, "mesh ota success!");
                                                notifyUpdateResult(ota, updateStatus, deviceInfo, deviceId, 0);
                                            });
                                } else {
                                    // The simulation starts only once, on the first poll with no
                                    // new version. A node count of zero or less is counted as
                                    // one node.
                                    if (!isMockResponse.get()) {
                                        int meshNodeCount = status.meshNodeCount;
                                        if (meshNodeCount <= 0) {
                                            meshNodeCount = 1;
                                        }
                                        isMockResponse.set(true);
                                        // estimated total upgrade time in seconds: 80 per mesh node
                                        int allOtaTime = meshNodeCount * 80;
                                        // Seconds per 1% step, rounded up: 3 nodes give 240 s and
                                        // ceil(2.4) = 3 s per step, and 1 node gives 80 s and
                                        // ceil(0.8) = 1 s per step.
                                        int period = (int) Math.ceil(allOtaTime / 100F);
                                        AtomicInteger progress = new AtomicInteger();
                                        LogUtil.i(TAG, "allOtaTime : " + allOtaTime + " - period " + period);
                                        // Ticks once per period, and a tick reaches listeners only
                                        // while the counter is between 1 and 99, so 100 is
                                        // reported only by the success path. For example, with 3
                                        // nodes and a 3 s step, the counter is near 81 when the
                                        // 245 s timeout fires.
                                        Subscription mockProgressRef = Observable.interval(period * 1000L, TimeUnit.MILLISECONDS,
                                                WorkerScheduler.AndroidMain.GET).subscribe(t1 -> {
                                            int curProgress = progress.incrementAndGet();
                                            if (curProgress < 100 && curProgress > 0) {
                                                LogUtil.i(TAG, "mesh ota progress : " + curProgress);
                                                for (OnOTAProgressListener listener : updateStatus.progressCallbackList) {
                                                    listener.onOTAProgress(deviceId, curProgress);
                                                }
                                            }
                                        });
                                        progressIntervalSubRef.set(mockProgressRef);

                                        // Fires 5 s after the estimated total, for example 80 s +
                                        // 5 s = 85 s for one node. It then stops polling and
                                        // progress and reports result code 25.
                                        Subscription timeoutSubRefValue = Observable.timer(allOtaTime* 1000L + 5000L, TimeUnit.MILLISECONDS,
                                                WorkerScheduler.AndroidMain.GET).subscribe(aLong1 -> {
                                            Subscription subscription = statusIntervalSubRef.getAndSet(null);
                                            if (subscription != null) {
                                                subscription.unsubscribe();
                                            }
                                            Subscription progressSubscription = progressIntervalSubRef.getAndSet(null);
                                            if (progressSubscription != null) {
                                                progressSubscription.unsubscribe();
                                            }
                                            LogUtil.i(TAG, "mesh ota timeout!");
                                            notifyUpdateResult(ota, updateStatus, deviceInfo, deviceId, 25);
                                        });
                                        timeoutSubRef.set(timeoutSubRefValue);
                                    }
                                }
                            }
                        }
                    });
                });
        statusIntervalSubRef.set(fetchStatusIntervalSubRef);
    }

    @Override
    public void startUpdate(String deviceId, OtaInfoBean otaInfoBean, ISingleMeshConnectListener meshConnectListener) {
        // getUpdateStatus supplies the per-device record that listeners share; while isUpdating is
        // set, a second call returns without starting anything.
        UpdateStatusInfo status = this.getUpdateStatus(deviceId);
        if (status.isUpdating) {
            LogUtil.i(TAG, deviceId + " is already in updating");
            return;
        }
        LogUtil.i(TAG, "start update for: " + deviceId);
        doUpdate(status, deviceId, otaInfoBean);
    }

    /**
     * Looks up the device asynchronously and checks it, announces the start, then sends the
     * start-OTA request on the IO scheduler and handles the reply on the main thread. The start
     * time is kept only for the cost in the reply log.
     */
    private void doUpdate(@NonNull UpdateStatusInfo updateStatus, String deviceId, OtaInfoBean ota) {
        long start = SystemClock.elapsedRealtime();
        DeviceManager.getDeviceInfo(deviceId, deviceInfo -> {
            // Only a group device that has a status goes on; any other case returns after a log,
            // and neither a start nor a result is notified.
            if (deviceInfo == null || deviceInfo.status == null || !deviceInfo.isGroup) {
                LogUtil.w(TAG, "doUpdate error. Device not found for: " + deviceId);
                return;
            }
            String token = FlymeAccountManager.getSavedToken();
            // With no saved account token, the request is not sent and nothing is notified.
            if (token == null || token.isEmpty()) {
                LogUtil.w(TAG, "doUpdate token is null");
                return;
            }
            // A missing config leaves deviceType null, iotName and skuId empty and useMac false;
            // useMac is true only when macRule is non-empty.
            DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            String deviceType = deviceConfig != null ? deviceConfig.iotType : null;
            String iotDeviceId = deviceInfo.iotDeviceId;
           
            String iotName = deviceConfig != null ? deviceConfig.fwIotName : "";
            String skuId = deviceConfig != null ? deviceConfig.fwSkuid : "";
            boolean useMac = deviceConfig != null && !TextUtils.isEmpty(deviceConfig.macRule);
            // The start is announced before the request goes out, so listeners get it even if the
            // request then fails.
            notifyUpdateStart(ota, updateStatus, deviceInfo, deviceId);
            NetRequest.iotStartOta(token, deviceInfo.iotDeviceId, deviceType, iotDeviceId,
                    iotName, skuId, useMac)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(result -> {
                        LogUtil.i(TAG, "doUpdate done. succeed=" + result.success
                                + ", code=" + result.code + ", message=" + result.message
                                + ", cost=" + (SystemClock.elapsedRealtime() - start));
                        if (result.success) {
                            // Listening begins only if the record is still marked as updating when
                            // the reply arrives; otherwise an error is logged and no result is
                            // sent.
                            if (updateStatus.isUpdating) {
                                listenUpdateStatus(updateStatus, deviceId, ota, deviceInfo);
                            } else {
                                LogUtil.e(TAG, "doUpdate done. Not in updating!!!");
                            }
                        } else if ("140012".equals(result.code)) {
                            LogUtil.i(TAG, "Firmware is already newest!");
                            notifyUpdateResult(ota, updateStatus, deviceInfo, deviceId, 0);
                        } else if ("140014".equals(result.code)) {
                            LogUtil.w(TAG, "Already updating. Listen the progress!");
                            listenUpdateStatus(updateStatus, deviceId, ota, deviceInfo);
                        } else {
                            // Any other server code ends the update with ERR_START_OTA, as a
                            // request error does below.
                            notifyUpdateResult(ota, updateStatus, deviceInfo, deviceId, ErrorCode.ERR_START_OTA);
                        }
                    }, error -> {
                        LogUtil.e(TAG, "doUpdate: " + error.getMessage());
                        notifyUpdateResult(ota, updateStatus, deviceInfo, deviceId, ErrorCode.ERR_START_OTA);
                    });
        });
    }
}
