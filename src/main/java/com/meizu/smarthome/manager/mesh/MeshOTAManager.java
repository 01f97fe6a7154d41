/*
 * Runs a firmware update for a mesh group device. startUpdate turns away a device whose status is
 * already marked updating. doUpdate then looks up the device, asks NetRequest to start the update,
 * and picks a path from the response code. Once the update is accepted, listenUpdateStatus polls
 * the device status and compares its version with the one read at the start. A higher version
 * cancels every timer and reports success; otherwise a fake progress ticker and a timeout, both
 * sized by the mesh node count, run until one of the two ends the update.
 */
package com.meizu.smarthome.manager.mesh;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.OtaInfoBean;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.manager.OTAManager;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.VersionUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscription;

@SuppressLint("LogNotTimber")
public class MeshOTAManager extends OTAManager {

    private static final String TAG = "SM_MeshOTAManager";
    /**
     * Holder-class idiom: the JVM creates the single instance lazily and thread-safely the first
     * time getInstance loads SingletonHolder.
     */
    private static class SingletonHolder {
        private static MeshOTAManager instance = new MeshOTAManager();
    }

    public static MeshOTAManager getInstance() {
        return SingletonHolder.instance;
    }

    @Override
    public void startUpdate(String deviceId, OtaInfoBean ota) {
        UpdateStatusInfo updateInfo = getUpdateStatus(deviceId);
        // Guards against starting a second update for the same device while the first is still in
        // progress.
        if (updateInfo.isUpdating) {
            Log.i(TAG, deviceId + " is already in updating");
            return;
        }

        Log.i(TAG, "start update for: " + deviceId);
        doUpdate(updateInfo, deviceId, ota);
    }

    /**
     * startTime is captured before the lookup, so the logged cost covers both the device lookup
     * and the network request.
     */
    private void doUpdate(@NonNull UpdateStatusInfo updateInfo, String deviceId, OtaInfoBean ota) {
        final long startTime = SystemClock.elapsedRealtime();
        DeviceManager.getDeviceInfo(deviceId, deviceInfo -> {
            // Only a group device with a known status continues. These early returns come before
            // notifyUpdateStart, so listeners hear nothing about the attempt.
            if (deviceInfo == null || deviceInfo.status == null || !deviceInfo.isGroup) {
                Log.w(TAG, "doUpdate error. Device not found for: " + deviceId);
                return;
            }
            String token = FlymeAccountManager.getSavedToken();
            if (token == null || token.isEmpty()) {
                Log.w(TAG, "doUpdate token is null");
                return;
            }
            DeviceConfigBean config = DeviceConfigLoader.getByType(deviceInfo.deviceType);
            // A device type with no loaded config sends a null iotType.
            String iotType = config != null ? config.iotType : null;
            String iotDeviceId = deviceInfo.iotDeviceId;
            // Start is announced before the request is sent, so each failure below is reported
            // through notifyUpdateResult.
            notifyUpdateStart(ota, updateInfo, deviceInfo, deviceId);
            // The request runs on the IO scheduler and its result is handled on the main thread,
            // the same thread the polling timers use.
            NetRequest.iotStartOta(token, deviceInfo.iotDeviceId, iotType, iotDeviceId)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(result -> {
                        Log.i(TAG, "doUpdate done. succeed=" + result.success
                                + ", code=" + result.code + ", message=" + result.message
                                + ", cost=" + (SystemClock.elapsedRealtime() - startTime));
                        if (result.success) {
                            // Polling starts only if the status is still marked updating when the
                            // response arrives; otherwise nothing more is reported.
                            if (updateInfo.isUpdating) {
                                listenUpdateStatus(updateInfo, deviceId, ota, deviceInfo);
                            } else {
                                Log.e(TAG, "doUpdate done. Not in updating!!!");
                            }
                        } else if ("140012".equals(result.code)) {
                            Log.i(TAG, "Firmware is already newest!");
                            notifyUpdateResult(ota, updateInfo, deviceInfo, deviceId, 0);
                        } else if ("140014".equals(result.code)) {
                            Log.w(TAG, "Already updating. Listen the progress!");
                            listenUpdateStatus(updateInfo, deviceId, ota, deviceInfo);
                        } else {
                            // Any other code, and any request error below, ends the update with
                            // result 24.
                            notifyUpdateResult(ota, updateInfo, deviceInfo, deviceId, 24);
                        }
                    }, e -> {
                        Log.e(TAG, "doUpdate: " + e.getMessage());
                        notifyUpdateResult(ota, updateInfo, deviceInfo, deviceId, 24);
                    });
        });
    }

    @Override
    protected void listenUpdateStatus(@NonNull UpdateStatusInfo updateInfo, String deviceId, OtaInfoBean ota, @NonNull DeviceInfo deviceInfo) {
        Log.i(TAG, "start listenUpdateStatus for deviceId="+deviceId);
        // The poll, the progress ticker and the timeout each keep their subscription here, so
        // whichever path finishes first can cancel the others.
        AtomicReference<Subscription> intervalSubRef = new AtomicReference<>();
        AtomicReference<Subscription> progressRef = new AtomicReference<>();
        AtomicReference<Subscription> sucRef = new AtomicReference<>();
        // Set once the ticker and timeout have been created, so later polls do not create them
        // again.
        AtomicBoolean calculated = new AtomicBoolean();
        // Captured once before polling, so every poll compares against the version the device had
        // when listening began.
        String oldVersion = deviceInfo.status.version;
        // The first poll runs after 1 s and then every 3 s on the main thread, until the success
        // or timeout path unsubscribes it.
        intervalSubRef.set(Observable.interval(1000L, 3000L, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(n -> {
            DeviceManager.fetchDeviceStatus(TAG, deviceId, (status, deviceStatus) -> {
                // A fetch that fails or brings no status reads as the status from the start (the
                // old version), so the first poll arms the timeout below even if no fetch succeeds.
                if (status == 0 && deviceStatus != null || (deviceStatus = deviceInfo.status) != null) {
                    String currentVersion = deviceStatus.version;
                    Log.i(TAG, "old version : " + oldVersion + " currentVersion version : " + currentVersion);
                    // Only a strictly higher version counts as success; an equal or
                    // unparsed-as-higher version keeps polling.
                    if (VersionUtil.compare(currentVersion, oldVersion) > 0) {
                        Subscription sub;
                        // getAndSet(null) takes each subscription at most once, so it is never
                        // unsubscribed twice even if the timeout path also runs.
                        sub = intervalSubRef.getAndSet(null);
                        if (sub != null) {
                            sub.unsubscribe();
                        }
                        sub = progressRef.getAndSet(null);
                        if (sub != null) {
                            sub.unsubscribe();
                        }
                        sub = sucRef.getAndSet(null);
                        if (sub != null) {
                            sub.unsubscribe();
                        }
                        // These two timers are not stored in any reference, so nothing cancels
                        // them. Listeners get 100 after 1.5 s and the result 0 after 2.5 s.
                        Observable.timer(1500L, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                                .subscribe(n3 -> {
                                    for (OnOTAProgressListener l : updateInfo.progressCallbackList) {
                                        l.onOTAProgress(deviceId, 100);
                                    }
                                });
                        Observable.timer(2500L, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                                .subscribe(n2 -> {
                                    Log.i(TAG, "mesh ota success!");
                                    notifyUpdateResult(ota, updateInfo, deviceInfo, deviceId, 0);
                                });
                    } else {
                        // Fake progress and the timeout are set up only once, on the first poll
                        // with no new version. Polling still continues.
                        if (calculated.get()) {
                            return;
                        }
                        // A node count of zero or less is counted as one node, which also keeps
                        // the divisions below from dividing by zero.
                        int meshNodeCount = deviceStatus.meshNodeCount;
                        if (meshNodeCount <= 0) {
                            meshNodeCount = 1;
                        }
                        calculated.set(true);
                        int delta = 100 / meshNodeCount;
                        // Estimated total OTA duration in seconds, scaled by the number of mesh nodes
                        int allSecond = meshNodeCount * (60 / meshNodeCount + 20);
                        // Worked example: 3 nodes give allSecond = 3 * (20 + 20) = 120, a tick
                        // every ceil(1.2) = 2 s and a timeout at 125 s. 1 node gives 80, 1 s and
                        // 85 s. Integer division with 7 nodes gives 7 * (8 + 20) = 196.
                        int progressInterval = (int) Math.ceil(allSecond / 100.0f);
                        AtomicInteger fakeProgress = new AtomicInteger();
                        Log.i(TAG, "allOtaTime : " + allSecond + " - period " + progressInterval);
                        // The period is in seconds, converted to milliseconds here; the first tick
                        // comes one full period after subscribing.
                        progressRef.set(Observable.interval(progressInterval * 1000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(n2 -> {
                            int progress = fakeProgress.incrementAndGet();
                            // Listeners only ever see 1 to 99 from the ticker, and 100 comes only
                            // from the success path. With 3 nodes the ticker reaches about 62
                            // before the 125 s timeout fires.
                            if (progress >= 100 || progress <= 0) {
                                return;
                            }
                            Log.i(TAG, "mesh ota progress : " + progress);
                            for (OnOTAProgressListener l : updateInfo.progressCallbackList) {
                                l.onOTAProgress(deviceId, progress);
                            }
                        }));
                        // Fires allSecond + 5 seconds after the first poll without a new version.
                        // It cancels polling and the ticker, then reports result 25.
                        sucRef.set(Observable.timer((allSecond + 5) * 1000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(n2 -> {
                            Subscription sub;
                            sub = intervalSubRef.getAndSet(null);
                            if (sub != null) {
                                sub.unsubscribe();
                            }
                            sub = progressRef.getAndSet(null);
                            if (sub != null) {
                                sub.unsubscribe();
                            }
                            Log.i(TAG, "mesh ota timeout!");
                            notifyUpdateResult(ota, updateInfo, deviceInfo, deviceId, 25);
                        }));
                    }
                }
            });
        }));
    }
}
