/*
 * Drives one device's over-the-air firmware update and reports progress and a final result code to
 * the registered listeners. startUpdate skips devices that are already updating. doUpdate then
 * finds the device, its iot type and the saved account token, announces the start and asks the
 * server to begin. Once the server accepts, listenUpdateStatus polls fetchDownloadProgress on a
 * 500 ms main-scheduler tick and smooths the shown percentage. It stops when the download reaches
 * 100, fails or stalls, and a stall is settled from the OTA timestamps and the device version. A
 * finished download leads into a five-second timed flash phase that shows 100 and then reports
 * success.
 */
package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.OtaDownloadProgressBean;
import com.meizu.smarthome.bean.OtaInfoBean;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.MathUtil;
import com.meizu.smarthome.util.VersionUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Action2;

@SuppressLint("LogNotTimber")
public class SingleOTAManager extends OTAManager {

    /**
     * Holder-class idiom: the JVM creates the singleton only when getInstance first touches this
     * class, and class initialisation makes that happen once.
     */
    private static class InstanceHolder {
        private static SingleOTAManager instance = new SingleOTAManager();
    }

    public static SingleOTAManager getInstance() {
        return InstanceHolder.instance;
    }

    private static final String TAG = "SM_SingleOTAManager";

    @Override
    public void startUpdate(String deviceId, OtaInfoBean updateInfo) {
        UpdateStatusInfo statusInfo = getUpdateStatus(deviceId);
        // The isUpdating flag guards against a second concurrent update for the same device;
        // duplicate calls only log and return.
        if (statusInfo.isUpdating) {
            Log.i(TAG, deviceId + " is already in updating");
            return;
        }
        Log.i(TAG, "start update for: " + deviceId);
        doUpdate(statusInfo, deviceId, updateInfo);
    }

    private void doUpdate(@NonNull UpdateStatusInfo statusInfo, String deviceId, OtaInfoBean updateInfo) {
        // Start time kept only to log how long the start request took.
        long ts = SystemClock.elapsedRealtime();
        DeviceManager.getDeviceInfo(deviceId, device -> {
            // A missing device or device status ends the attempt here without notifying any
            // listener, since device.status is needed later for the old version.
            if (device == null || device.status == null) {
                Log.w(TAG, "doUpdate error. Device not found for: " + deviceId);
                return;
            }
            DeviceConfigBean config = DeviceConfigLoader.getByType(device.deviceType);
            String iotType = config != null ? config.iotType : null;

            // A missing or empty token likewise returns before notifyUpdateStart, so no start and
            // no result are reported.
            String token = FlymeAccountManager.getSavedToken();
            if (token == null || token.isEmpty()) {
                Log.w(TAG, "doUpdate token is null");
                return;
            }
            notifyUpdateStart(updateInfo, statusInfo, device, deviceId);

            // The request runs on the IO scheduler, and its result is handled on the Android main
            // scheduler, the same scheduler the polling timers use.
            NetRequest.iotStartOta(token, device.iotDeviceId, iotType, null)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(result -> {
                        Log.i(TAG, "doUpdate done. succeed=" + result.success + ", code=" + result.code + ", message=" + result.message + ", cost=" + (SystemClock.elapsedRealtime() - ts));
                        if (result.success) {
                            // Polling begins only if the status still says updating when the
                            // server replies; otherwise the accepted request is just logged.
                            if (statusInfo.isUpdating) {
                                listenUpdateStatus(statusInfo, deviceId, updateInfo, device);
                            } else {
                                Log.e(TAG, "doUpdate done. Not in updating!!!");
                            }
                        } else {
                            // Per the log, code 140012 means the firmware is already newest, so it
                            // is reported with result code 0 straight away.
                            if ("140012".equals(result.code)) {
                                Log.i(TAG, "Firmware is already newest!");
                                notifyUpdateResult(updateInfo, statusInfo, device, deviceId, 0);
                            } else if ("140014".equals(result.code)) {
                                Log.w(TAG, "Already updating. Listen the progress!");
                                listenUpdateStatus(statusInfo, deviceId, updateInfo, device);
                            } else {
                                // Any other server code, and any request error below, ends the
                                // attempt with result code 24.
                                notifyUpdateResult(updateInfo, statusInfo, device, deviceId, 24);
                            }
                        }
                    }, error -> {
                        Log.e(TAG, "doUpdate: " + error.getMessage());
                        notifyUpdateResult(updateInfo, statusInfo, device, deviceId, 24);
                    });
        });
    }

    @Override
    protected void listenUpdateStatus(@NonNull UpdateStatusInfo statusInfo, String deviceId, OtaInfoBean updateInfo, @NonNull DeviceInfo device) {
        Log.i(TAG, "start listenUpdateStatus for deviceId=" + deviceId);
        // 进度条-时间表, 进度值以下/秒
        final int[][] progressTime = new int[][]{
                {5, 2}, {10, 3}, {60, 4}, {85, 5}, {100, 2}
        };

        // AtomicReference holders let the lambdas below refer to subscriptions and the flash
        // action that are assigned after those lambdas are created. getAndSet(null) on them makes
        // stop-and-report paths run at most once.
        AtomicReference<Subscription> downloadSubscription = new AtomicReference<>();
        AtomicReference<Subscription> updateSubscription = new AtomicReference<>();
        AtomicReference<Action1<Integer>> startUpdateAction = new AtomicReference<>();

        // Version before the update, compared later against the fetched version when the OTA
        // timestamps are inconclusive.
        String oldVersion = device.status.version;

        long startTs = SystemClock.elapsedRealtime();
        // The first progress query is due 2 s after listening starts; each response moves this
        // deadline.
        AtomicLong nextCheckTime = new AtomicLong(startTs + 2000);
        AtomicLong lastProgressTs = new AtomicLong(startTs);
        // Set when a long gap looks like the device or app waking from sleep; it makes the next
        // progress response decide instead of declaring a stall at once.
        AtomicBoolean justCheckedAwake = new AtomicBoolean();
        AtomicInteger appMaxProgress = new AtomicInteger();
        // History of (elapsed ms since start, reported progress) pairs, appended only on valid
        // progress responses and fed to the smoothing estimate.
        ArrayList<Pair<Integer, Integer>> statusList = new ArrayList<>(32);
        // 轮询间隔 500ms , 如果更新成功或更新失败就退出监听
        downloadSubscription.set(Observable.interval(500, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(value -> {
                    // Ticks that were already queued when the subscription was cleared return
                    // here.
                    if (downloadSubscription.get() == null) {
                        Log.w(TAG, "Download Subscription is already unsubscribe!");
                        return;
                    }
                    long ts = SystemClock.elapsedRealtime();

                    // 每条消息间隔不能小于400ms
                    long msgInterval = ts - lastProgressTs.get();
                    // With a 500 ms tick, gaps under 400 ms mean bunched ticks, so they are
                    // dropped without updating lastProgressTs.
                    if (msgInterval < 400) {
                        Log.i(TAG, "Ignore this message. Interval too fast: " + msgInterval);
                        return;
                    }
                    lastProgressTs.set(ts);
                    // A gap above 7 s between handled ticks means the timer itself was not
                    // running.
                    boolean timeout = msgInterval > 7000;
                    if (timeout) {
                        Log.e(TAG, "App Progress was freezing for " + msgInterval + "ms");
                    }
                    int elapsed = (int) (ts - startTs);
                    int prevElapsed = 0;
                    // Finds the earliest entry that already had the latest progress value. For
                    // example, with history (2000,10),(4000,30),(6000,30), prevElapsed is 4000, so
                    // the stall clock starts at 4000 ms.
                    if (statusList.size() > 0) {
                        // 找出首次达到最新进度值的时间
                        int lastStatus = statusList.get(statusList.size() - 1).second;
                        for (int i = 0; i < statusList.size(); i++) {
                            Pair<Integer, Integer> item = statusList.get(i);
                            if (item.second >= lastStatus) {
                                prevElapsed = item.first;
                                break;
                            }
                        }
                    }
                    // Stalled means more than 60 s without new progress, counted from the start
                    // when no progress has arrived yet.
                    boolean justWakeup = elapsed - prevElapsed > 60000;
                    // A stall that coincides with a frozen timer is treated as a wake-up: a
                    // progress query is tried first, and the version check happens only if
                    // progress is still stuck.
                    if (justWakeup && timeout) {
                        Log.w(TAG, "Wakeup just now from asleep! Need check progress firstly. And check version secondly!");
                        justCheckedAwake.set(true);
                    }
                    Action0 checkVersion = () -> {
                        // Clearing the reference stops polling and ensures only one version check
                        // and one result per listen.
                        Subscription subscription = downloadSubscription.getAndSet(null);
                        if (subscription != null) {
                            subscription.unsubscribe();
                            DeviceManager.fetchDeviceStatus(TAG, deviceId, (code, status) -> {
                                fetchOtaTime(deviceId, (code1, otaTime) -> {
                                    // Success needs a success time after the start time and no
                                    // error time after it. An error time after the start means
                                    // failure, and when neither holds the decision falls back to
                                    // the version of a connected device.
                                    if (otaTime != null && otaTime.otaSuccessTime > otaTime.otaStartTime && otaTime.otaErrorTime <= otaTime.otaStartTime) {
                                        Log.i(TAG, "Succeed OTA. otaTime=" + otaTime + ". Version to " + (status != null ? status.version : null) + ", from " + oldVersion);
                                        notifyUpdateResult(updateInfo, statusInfo, device, deviceId, 0);
                                    } else if (otaTime != null && otaTime.otaErrorTime > otaTime.otaStartTime) {
                                        Log.w(TAG, "Failed OTA. otaTime=" + otaTime);
                                        notifyUpdateResult(updateInfo, statusInfo, device, deviceId, 25);
                                    } else if (status != null && status.connectState) {
                                        // A version not newer than oldVersion counts as failure
                                        // (code 25), as does an offline or unknown device below.
                                        if (VersionUtil.compare(status.version, oldVersion) <= 0) {
                                            Log.i(TAG, "Get current version:" + status.version + " Not High than old version:" + oldVersion + "!!");
                                            notifyUpdateResult(updateInfo, statusInfo, device, deviceId, 25);
                                        } else {
                                            Log.i(TAG, "Succeed update version to " + status.version + ", from " + oldVersion);
                                            notifyUpdateResult(updateInfo, statusInfo, device, deviceId, 0);
                                        }
                                    } else {
                                        Log.w(TAG, "fetchDeviceStatus device is not online. status=" + status);
                                        notifyUpdateResult(updateInfo, statusInfo, device, deviceId, 25);
                                    }
                                });
                            });
                        }
                    };

                    // A plain stall with no pending wake-up query is settled by the version check
                    // now. After a wake-up query clears the flag, a still-stalled tick also ends
                    // up here.
                    if (justWakeup && !justCheckedAwake.get()) {
                        Log.e(TAG, "Download Timeout for 60s, timeSinceLastMsg=" + msgInterval + "ms");
                        checkVersion.call();
                        return;
                    }

                    int progress = 0;
                    if (statusList.size() > 0) {
                        progress = statusList.get(statusList.size() - 1).second;
                    }
                    // build progress callback
                    if (progress > 0) {
                        // 有真实进度可以公示的直接公示
                        // 进度带有预估的平滑逻辑处理 不超过最新真实进度+10，不超过预估值，不超过99%
                        int estimatedMaxProgress = MathUtil.calcEstimatedValue(statusList, elapsed);
                        if (estimatedMaxProgress > appMaxProgress.get()) {
                            appMaxProgress.set(estimatedMaxProgress);
                        } else {
                            estimatedMaxProgress = appMaxProgress.get();
                        }

                        // Caps the value at real progress +10, at the estimate, and at 99 until
                        // real progress hits 100. For example, real 40 and estimate 47 give
                        // min(99, min(47, 50)) = 47.
                        int appProgress = Math.min(progress >= 100 ? 100 : 99, Math.min(estimatedMaxProgress, progress + 10) * 100 / 100);

                        for (OnOTAProgressListener listener : statusInfo.progressCallbackList) {
                            listener.onOTAProgress(deviceId, appProgress);
                        }
                    }

                    // The 100 ms tolerance lets a tick just before the deadline fire the query
                    // rather than wait another 500 ms.
                    if (ts >= nextCheckTime.get() - 100) {
                        // 查询进度 不能太快
                        Log.i(TAG, "start fetchDownloadProgress for elapsed: " + elapsed);
                        fetchDownloadProgress(deviceId, (code, progressResult) -> {
                            // Reads and clears the wake-up flag, so only the first response after
                            // a wake-up is treated specially.
                            boolean justAwaked = justCheckedAwake.getAndSet(false);
                            if (justAwaked) {
                                Log.w(TAG, "Response for justWakeup. Download progress=" + progressResult + ". For elapsed: " + elapsed);
                            }
                            // 更新进度
                            if (progressResult != null && progressResult == -1) {
                                if (justAwaked) {
                                    Log.w(TAG, "Error download progress. Check version Now!!. For elapsed: " + elapsed);
                                    // 刚刚苏醒，查询版本而不是直接报错
                                    checkVersion.call();
                                } else {
                                    Log.e(TAG, "Download error for progress=" + progressResult + "!!!. For elapsed: " + elapsed);
                                    // Download Error！
                                    Subscription subscription = downloadSubscription.getAndSet(null);
                                    if (subscription != null) {
                                        subscription.unsubscribe();
                                        Log.e(TAG, "Notify ERROR for wrong progress!");
                                        notifyUpdateResult(updateInfo, statusInfo, device, deviceId, 25);
                                    }
                                }
                            } else if (code == 0 && progressResult != null) {
                                Log.d(TAG, "Download progress=" + progressResult + ". For elapsed: " + elapsed);
                                // Only valid responses enter the history, tagged with the elapsed
                                // time of the tick that sent the query.
                                statusList.add(new Pair<>(elapsed, progressResult));

                                if (progressResult < 100) {
                                    // Projects when 100% would be due at the current rate. For
                                    // example, with elapsed 20000 and progress 20, that is
                                    // ts+100000, while the table gives 4 s, so the next query is
                                    // at ts+4000.
                                    long checkTimeEstimated = progressResult > 0 ? ts + elapsed * 100 / progressResult : Long.MAX_VALUE;
                                    int defaultTs = 5;
                                    for (int[] time : progressTime) {
                                        if (progressResult < time[0]) {
                                            defaultTs = time[1];
                                            break;
                                        }
                                    }
                                    nextCheckTime.set(Math.min(checkTimeEstimated, ts + defaultTs * 1000));
                                } else {
                                    Log.i(TAG, "Download finished!");
                                    // Download polling stops before the flash phase, and getAndSet
                                    // makes sure the flash action is started once.
                                    Subscription subscription = downloadSubscription.getAndSet(null);
                                    if (subscription != null) {
                                        subscription.unsubscribe();
                                    }
                                    Action1<Integer> action = startUpdateAction.getAndSet(null);
                                    if (action != null) {
                                        action.call(0);
                                    }
                                }
                            } else {
                                // A null progress with a nonzero code, such as a failed request,
                                // is not fatal; the deadline is pushed 2 s ahead.
                                Log.w(TAG, "Download null for progress=" + progressResult + "!!!. For elapsed: " + elapsed);
                                // 两秒后再次查询
                                nextCheckTime.set(ts + 2000);
                            }
                        });
                    }
                }, error -> {
                    // Download Error！
                    Log.e(TAG, "Download error: " + error.getMessage());
                    // An error in the polling stream itself reports result code 25.
                    notifyUpdateResult(updateInfo, statusInfo, device, deviceId, 25);
                }));
        // Registered after polling starts; the first tick is 500 ms away, so it is set before any
        // response can use it.
        startUpdateAction.set(status -> {
            final long flashAndRootTime = 5000;
            long startTime = SystemClock.elapsedRealtime();
            Log.i(TAG, "Start flash. flashAndRootTime=" + flashAndRootTime);
            updateSubscription.set(Observable.interval(500, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                    .subscribe(value -> {
                        long useTime = (SystemClock.elapsedRealtime() - startTime);
                        // For useTime below 5000 ms the integer division gives 0, so progress
                        // stays 100. From 5000 ms it gives 101, which ends the phase.
                        int progress = (int) (useTime * 100 / flashAndRootTime) * 1 / 100 + 100;
                        // Listeners never see more than 100, even on the final 101 tick.
                        int appProgress = Math.min(100, progress);
                        for (OnOTAProgressListener listener : statusInfo.progressCallbackList) {
                            listener.onOTAProgress(deviceId, appProgress);
                        }
                        if (progress >= 101) {
                            Log.i(TAG, "flashAndRoot done! OTA succeed!");
                            // getAndSet ensures the success result is sent once even if another
                            // tick is already queued.
                            Subscription subscription = updateSubscription.getAndSet(null);
                            if (subscription != null) {
                                subscription.unsubscribe();
                                notifyUpdateResult(updateInfo, statusInfo, device, deviceId, 0);
                            }
                        }
                    }, error -> {
                        Log.e(TAG, "Update error: " + error.getMessage());
                        notifyUpdateResult(updateInfo, statusInfo, device, deviceId, 25);
                    }));
        });
    }

    /**
     * 查询设备的更新下载进度
     */
    private static void fetchDownloadProgress(String deviceId, Action2<Integer, Integer> action) {
        long ts = SystemClock.elapsedRealtime();
        DeviceManager.getDeviceInfo(deviceId, device -> {
            if (device == null) {
                Log.w(TAG, "fetchDownloadProgress error. Device not found for: " + deviceId);
                // Callback codes: 21 when no device is found, 2 without a token, 0 for a
                // non-negative progress, and 25 otherwise; the progress is null unless the server
                // replied.
                action.call(21, null);
                return;
            }
            String token = FlymeAccountManager.getSavedToken();
            if (token == null || token.isEmpty()) {
                Log.w(TAG, "fetchDownloadProgress token is null");
                action.call(2, null);
                return;
            }
            String iotType = null;
            DeviceConfigBean config = DeviceConfigLoader.getByType(device.deviceType);
            if (config != null) {
                iotType = config.iotType;
            }

            NetRequest.iotQueryOtaDownloadProgress(token, device.iotDeviceId, iotType)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(result -> {
                        int progress;
                        if (result.success && result.typedValue != null) {
                            progress = ((OtaDownloadProgressBean) result.typedValue).otaProgress;
                        } else {
                            // An unsuccessful or empty reply becomes -1, which the listener treats
                            // as a download error.
                            progress = -1;
                        }
                        Log.i(TAG, "fetchDownloadProgress done. succeed=" + result.success + ", progress=" + progress + ", cost=" + (SystemClock.elapsedRealtime() - ts));
                        // A negative value reported by the server is also passed with code 25.
                        action.call(progress >= 0 ? 0 : 25, progress);
                    }, error -> {
                        Log.e(TAG, "fetchDownloadProgress: " + error);
                        // The error is routed to the main thread, the same thread where the
                        // successful results are observed.
                        runOnMain(x -> action.call(25, null));
                    });
        });
    }

}
