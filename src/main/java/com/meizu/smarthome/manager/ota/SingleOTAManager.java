/*
 * Runs a server-driven firmware update for one device or group and turns server polling into a
 * smooth progress stream. startUpdate skips a device whose shared UpdateStatusInfo already reports
 * updating. doUpdate resolves the device, asks the server to start the OTA and, once the server
 * accepts, hands off to listenUpdateStatus. That method runs a 500 ms main-thread timer that calls
 * fetchDownloadProgress on a schedule and pushes estimated percentages to each listener in
 * progressCallbackList. When progress stalls it falls back to checking device status and OTA
 * timestamps, and once download reaches 100 a second timer plays a 5-second flash phase. Outcomes
 * go through notifyUpdateResult, with 0 meaning success.
 */
package com.meizu.smarthome.manager.ota;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.OtaInfoBean;
import com.meizu.smarthome.device.DeviceCategoryManager;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.ErrorCode;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.LogUtil;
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

/**
 * 单个设备的 OTA 升级管理器。
 */
@SuppressLint("LogNotTimber")
public class SingleOTAManager extends OTAManager {
    private static final String TAG = "SM_SingleOTAManager";

    /**
     * Lazy holder idiom: InstanceHolder is initialised on the first call, so the single instance
     * is created then and shared by all callers.
     */
    public static SingleOTAManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static SingleOTAManager instance = new SingleOTAManager();
    }

    /**
     * Guards against a double start: while isUpdating is set for the device, a second call only
     * logs and returns, leaving the running job untouched.
     */
    @Override
    public void startUpdate(String deviceId, OtaInfoBean otaInfoBean, ISingleMeshConnectListener iSingleMeshConnectListener) {
        UpdateStatusInfo updateStatusInfo = getUpdateStatus(deviceId);
        if (updateStatusInfo.isUpdating) {
            LogUtil.i(TAG, deviceId + " is already in updating");
            return;
        }

        LogUtil.i(TAG, "start update for: " + deviceId);
        doUpdate(updateStatusInfo, deviceId, otaInfoBean);
    }

    /**
     * 启动 OTA 升级任务，并监听单个设备的升级状态。
     */
    private void doUpdate(@NonNull UpdateStatusInfo updateStatusInfo, String deviceId, OtaInfoBean otaInfoBean) {
        // startTime is taken before the device lookup, so the logged cost covers both the lookup
        // and the start request.
        final long startTime = SystemClock.elapsedRealtime();
        DeviceManager.getDeviceInfo(deviceId, deviceInfo -> {
            // A missing device or status returns without notifying anyone, so listeners get
            // neither a start nor a result for this call.
            if (deviceInfo == null || deviceInfo.status == null) {
                LogUtil.w(TAG, "doUpdate error. Device not found for: " + deviceId);
                return;
            }

            // Without a config entry, iotType stays null, the firmware name and SKU fall back to
            // empty strings, and isMac is false; isMac is true only when macRule is non-empty.
            DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            String iotType = deviceConfigBean != null ? deviceConfigBean.iotType : null;
            String fwIotName = deviceConfigBean != null ? deviceConfigBean.fwIotName : "";
            String fwSkuid = deviceConfigBean != null ? deviceConfigBean.fwSkuid : "";
            boolean isMac = deviceConfigBean != null && !TextUtils.isEmpty(deviceConfigBean.macRule);
            String token = FlymeAccountManager.getSavedToken();
            // A missing or empty saved token also aborts silently, before notifyUpdateStart, so no
            // start is announced.
            if (token == null || token.isEmpty()) {
                LogUtil.w(TAG, "doUpdate token is null");
                return;
            }

            // 直接通知更新开始。
            notifyUpdateStart(otaInfoBean, updateStatusInfo, deviceInfo, deviceId);
            // 群组使用 status.deviceId；单设备直接用iotDeviceId
            String atDeivceId = deviceInfo.isGroup ? deviceInfo.status.deviceId : deviceInfo.iotDeviceId;
            // The request runs on the IO scheduler and its result is handled on the Android main
            // thread, the same scheduler the progress timers use.
            NetRequest.iotStartOta(token, atDeivceId, iotType, null, fwIotName, fwSkuid, isMac)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(result -> {
                        LogUtil.i(TAG, "doUpdate done. succeed=" + result.success
                                + ", code=" + result.code
                                + ", message=" + result.message
                                + ", cost=" + (SystemClock.elapsedRealtime() - startTime));
                        if (result.success) {
                            // Listening starts only if the shared status still reports updating
                            // when the reply arrives; otherwise the reply is only logged and no
                            // result is sent.
                            if (updateStatusInfo.isUpdating) {
                                listenUpdateStatus(updateStatusInfo, deviceId, otaInfoBean, deviceInfo);
                            } else {
                                LogUtil.e(TAG, "doUpdate done. Not in updating!!!");
                            }

                        } else if ("140012".equals(result.code)) {
                            // 表示当前就是最新版本了。无需更新。直接通知每个回调OTA结果就行了。
                            LogUtil.i(TAG, "Firmware is already newest!");
                            notifyUpdateResult(otaInfoBean, updateStatusInfo, deviceInfo, deviceId, 0);
                        } else if ("140014".equals(result.code)) {
                            // This code is handled like an accepted start, so the existing
                            // server-side job's progress is polled.
                            LogUtil.w(TAG, "Already updating. Listen the progress!");
                            listenUpdateStatus(updateStatusInfo, deviceId, otaInfoBean, deviceInfo);
                        } else {
                            // Any other failure code maps to ERR_START_OTA; no retry is made.
                            notifyUpdateResult(otaInfoBean, updateStatusInfo, deviceInfo, deviceId, ErrorCode.ERR_START_OTA);
                        }
                    }, error -> {
                        // A transport error or an exception in the request ends the same way as a
                        // rejected start.
                        LogUtil.e(TAG, "doUpdate: " + error.getMessage());
                        notifyUpdateResult(otaInfoBean, updateStatusInfo, deviceInfo, deviceId, ErrorCode.ERR_START_OTA);
                    });

        });
    }

    /**
     * All state for one job lives in local atomics captured by the lambdas. The subscription
     * references double as "still running" flags: each terminal path takes them with
     * getAndSet(null), and only the path that gets a non-null value acts on them.
     */
    @Override
    protected void listenUpdateStatus(@NonNull UpdateStatusInfo updateStatusInfo, String deviceId,
            OtaInfoBean otaInfoBean, @NonNull DeviceInfo deviceInfo) {
        LogUtil.i(TAG, "start listenUpdateStatus for deviceId=" + deviceId);
        // 各进度区间：{进度上限, 下次查询进度的间隔秒数}
        int[][] timeEstimates = {
                {5, 2},
                {10, 3},
                {60, 4},
                {85, 5},
                {100, 2},
        };
        AtomicReference<Subscription> progressSubscription = new AtomicReference<>();
        AtomicReference<Action1<Integer>> progressCallback = new AtomicReference<>();
        AtomicReference<Subscription> flashProgressSubscription = new AtomicReference<>();

        // oldVersion is captured before polling so the fallback check can tell whether the device
        // really moved to a higher version.
        String oldVersion = deviceInfo.status.version;
        // Stall limit: gateways get 120 s without a progress change, other devices 60 s.
        final int timeoutSeconds = DeviceCategoryManager.isGateway(deviceInfo.deviceModel) ? 120 : 60;
        final long now = SystemClock.elapsedRealtime();
        final long startTime = now;
        final AtomicLong nextFetchProgressTime = new AtomicLong(now);
        // The first progress query happens about 2 s after listening starts; until then ticks only
        // run the stall checks.
        final AtomicLong nextUpdateProgressTime = new AtomicLong(now + 2000L);
        // Set when a stall is seen together with a long timer gap; it defers the stall verdict
        // until the next progress reply, which consumes it.
        final AtomicBoolean justWakeupFromAsleep = new AtomicBoolean();
        // Holds the highest estimate shown so far, so the estimate part of the displayed value
        // never drops.
        final AtomicInteger lastLowerProgressVal = new AtomicInteger();


        // 开启定时任务，每0.5秒执行一次。
        ArrayList<Pair<Integer, Integer>> progressDetails = new ArrayList<>(32);
        // progressDetails collects (ms since start, reported percent) pairs in arrival order and
        // feeds both the stall check and the estimate; the timer below fires every 500 ms on the
        // main scheduler.
        progressSubscription.set(Observable.interval(500L, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(tick -> {
                    // A tick already queued when the subscription was cleared still runs, so a
                    // null reference means the job has ended and the tick is dropped.
                    if (progressSubscription.get() == null) {
                        LogUtil.w(TAG, "Download Subscription is already unsubscribe!");
                        return;
                    }
                    long nowTime = SystemClock.elapsedRealtime();
                    long timeSinceLastMsg = nowTime - nextFetchProgressTime.get();
                    // Ticks under 400 ms after the previous processed tick are skipped;
                    // nextFetchProgressTime holds the time of the last processed tick, not a fetch
                    // deadline.
                    if (timeSinceLastMsg < 400L) {
                        // 忽略间隔过短的 tick。
                        LogUtil.i(TAG, "Ignore this message. Interval too fast: " + timeSinceLastMsg);
                        return;
                    }
                    nextFetchProgressTime.set(nowTime);
                    // A gap over 7 s between processed ticks means the timer was held up, for
                    // example while the phone slept, so elapsed time may have jumped without any
                    // chance to poll.
                    boolean freezingForTimeout = timeSinceLastMsg > 7000L; // 7s timeout
                    if (freezingForTimeout) {
                        LogUtil.e(TAG, "App Progress was freezing for " + timeSinceLastMsg + "ms");
                    }
                    int elapsed = (int) (nowTime - startTime);
                    int lastElapsed = 0;
                    // lastElapsed is the time of the first sample that reached the latest reported
                    // value, i.e. when progress last changed. Example: samples (3000,20),
                    // (8000,35), (12000,35) give 8000; at elapsed 70000 the gap of 62000 exceeds
                    // 60000, so a non-gateway counts as stalled. With no samples it stays 0 and
                    // the stall counts from the start.
                    if (!progressDetails.isEmpty()) {
                        int lastProgressVal = progressDetails.get(progressDetails.size() - 1).second;
                        int size = progressDetails.size();
                        for (int i = 0; i < size; i++) {
                            Pair<Integer, Integer> detail = progressDetails.get(i);
                            if (detail.second >= lastProgressVal) {
                                lastElapsed = detail.first;
                                break;
                            }
                        }
                    }
                    // 确保一直有进度,防止卡死
                    boolean timeoutForLastProgress = elapsed - lastElapsed > timeoutSeconds * 1000;
                    // A stall seen right after a long gap may only reflect the pause, so instead
                    // of failing now, the next progress reply decides.
                    if (timeoutForLastProgress && freezingForTimeout) {
                        LogUtil.w(TAG, "Wakeup just now from asleep! Need check progress firstly. And check version secondly!");
                        justWakeupFromAsleep.set(true);
                    }
                    // 停掉定时器，然后查询设备状态和 OTA 时间来确定结果。
                    Action0 checkSatus = () -> {
                        // checkSatus stops the timer and judges the outcome; getAndSet(null) makes
                        // it act at most once and skips it if another path already ended the
                        // timer.
                        Subscription subscription = progressSubscription.getAndSet(null);
                        if (subscription != null) {
                            subscription.unsubscribe();
                            DeviceManager.fetchDeviceStatus(TAG, deviceId, (code, deviceStatus) -> {
                                OTAManager.fetchOtaTime(deviceId, true, (integer, otaTimeBean) -> {
                                    // Decision order: OTA timestamps first (success after start
                                    // with no error after start gives 0; an error after start
                                    // gives 25), then a missing or offline status gives 25, then a
                                    // version not higher than oldVersion gives 25, otherwise 0.
                                    // Example: start 100, success 150, error 90 is a success
                                    // whatever the version.
                                    if (otaTimeBean != null && otaTimeBean.otaSuccessTime > otaTimeBean.otaStartTime && otaTimeBean.otaErrorTime <= otaTimeBean.otaStartTime) {
                                        // 优先根据 这个 otaTime 去判断是否成功。
                                        LogUtil.i(TAG, "Succeed OTA. otaTime=" + otaTimeBean + ". Version to " + (deviceStatus != null ? deviceStatus.version : null) + ", from " + oldVersion);
                                        notifyUpdateResult(otaInfoBean, updateStatusInfo, deviceInfo, deviceId, 0);
                                    } else if (otaTimeBean != null && otaTimeBean.otaErrorTime > otaTimeBean.otaStartTime) {
                                        LogUtil.w(TAG, "Failed OTA. otaTime=" + otaTimeBean);
                                        notifyUpdateResult(otaInfoBean, updateStatusInfo, deviceInfo, deviceId, 25);
                                    } else if (deviceStatus == null || !deviceStatus.connectState) {
                                        LogUtil.w(TAG, "fetchDeviceStatus device is not online. status=" + deviceStatus);
                                        notifyUpdateResult(otaInfoBean, updateStatusInfo, deviceInfo, deviceId, 25);
                                    } else if (VersionUtil.compare(deviceStatus.version, oldVersion) <= 0) {
                                        // 版本没有升级成功，则可以认为 此次升级失败。
                                        LogUtil.i(TAG, "Get current version:" + deviceStatus.version + " Not High than old version:" + oldVersion + "!!");
                                        notifyUpdateResult(otaInfoBean, updateStatusInfo, deviceInfo, deviceId, 25);
                                    } else {
                                        LogUtil.i(TAG, "Succeed update version to " + deviceStatus.version + ", from " + oldVersion);
                                        notifyUpdateResult(otaInfoBean, updateStatusInfo, deviceInfo, deviceId, 0);
                                    }
                                });
                            });
                        }
                    };

                    // A stall without the wakeup flag ends polling and falls back to checkSatus;
                    // with the flag set, the tick continues so the progress query runs first.
                    if (timeoutForLastProgress && !justWakeupFromAsleep.get()) {
                        LogUtil.e(TAG, "Download Timeout for " + timeoutSeconds + "s, timeSinceLastMsg=" + timeSinceLastMsg + "ms");
                        checkSatus.call();
                        return;
                    }

                    // Display starts only after the first positive report; until then this timer
                    // sends listeners nothing.
                    final int lastProgressValue = progressDetails.isEmpty() ? 0
                            : progressDetails.get(progressDetails.size() - 1).second;
                    // 有上报进度后，按估算值通知进度，最多比上报值高10，下载完成前最多到99。
                    if (lastProgressValue > 0) {
                        int fromPercent = 0;
                        // The displayed value is capped at 99 until the server reports 100, so the
                        // estimate alone never shows completion.
                        if (lastProgressValue >= 100) {
                            fromPercent = 100;
                        } else {
                            fromPercent = 99;
                        }
                        // The larger of the MathUtil.calcEstimatedValue result for the current
                        // elapsed time and the previous estimate is kept.
                        int baseDuration = MathUtil.calcEstimatedValue(progressDetails, elapsed);
                        if (baseDuration > lastLowerProgressVal.get()) {
                            lastLowerProgressVal.set(baseDuration);
                        } else {
                            baseDuration = lastLowerProgressVal.get();
                        }
                        // Example: reported 40 with an estimate of 55 gives min(99, min(55, 50)) =
                        // 50; a report of 100 lifts the cap to 100.
                        int finalProgress = Math.min(fromPercent, Math.min(baseDuration, lastProgressValue + 10)
                                * 100 / 100);


                        // Each processed tick pushes the value to every registered listener, even
                        // when it is unchanged.
                        for (final OnOTAProgressListener onOTAProgressListener : updateStatusInfo.progressCallbackList) {
                            onOTAProgressListener.onOTAProgress(deviceId, finalProgress);
                        }
                    }

                    // 到达下次查询时间后，查询下载进度。
                    if (nowTime >= nextUpdateProgressTime.get() - 100L) {
                        // The 100 ms slack lets a tick landing just before the due time query now
                        // instead of waiting another 500 ms.
                        LogUtil.i(TAG, "start fetchDownloadProgress for elapsed: " + elapsed);
                        // The reply may arrive after later ticks; the elapsed and nowTime it uses
                        // are those of the tick that sent the query.
                        fetchDownloadProgress(deviceId, (code, progress) -> {
                            // Reading and clearing the flag together means only one reply is
                            // treated as the post-wakeup check.
                            boolean justWakeup = justWakeupFromAsleep.getAndSet(false);
                            if (justWakeup) {
                                LogUtil.w(TAG, "Response for justWakeup. Download progress=" + progress + ". For elapsed: " + elapsed);
                            }
                            // -1 comes from fetchDownloadProgress when the server reply failed or
                            // carried no valid percent.
                            if (progress != null && progress == -1) {
                                // 刚从休眠中唤醒时，错误进度需要再检查版本。
                                if (justWakeup) {
                                    LogUtil.w(TAG, "Error download progress. Check version Now!!. For elapsed: " + elapsed);
                                    checkSatus.call();
                                } else {
                                    // 否则视为下载出错。
                                    LogUtil.e(TAG, "Download error for progress=" + progress + "!!!. For elapsed: " + elapsed);
                                    // Taking the subscription ensures only one path reports the
                                    // download error.
                                    Subscription subscription = progressSubscription.getAndSet(null);
                                    if (subscription != null) {
                                        subscription.unsubscribe();

                                        LogUtil.e(TAG, "Notify ERROR for wrong progress!");
                                        notifyUpdateResult(otaInfoBean, updateStatusInfo, deviceInfo, deviceId, ErrorCode.ERR_DOWNLOAD);
                                    }
                                }

                            } else if (code == 0 && progress != null) {
                                LogUtil.d(TAG, "Download progress=" + progress + ". For elapsed: " + elapsed);
                                progressDetails.add(new Pair<>(elapsed, progress));
                                if (progress < 100) {

                                    // 下次查询时间：按当前速度估算，并受所在进度区间的间隔限制。
                                    long nextTime = progress > 0 ? (nowTime + (elapsed * 100) / progress) : Long.MAX_VALUE;
                                    int sec = 5;
                                    // timeEstimates rows are {upper bound, seconds}, and the first
                                    // row whose bound exceeds progress wins: below 5 gives 2 s,
                                    // below 10 gives 3, below 60 gives 4, below 85 gives 5, below
                                    // 100 gives 2; 5 s is the default.
                                    for (int[] estimate : timeEstimates) {
                                        if (progress <  estimate[0]) {
                                            sec = estimate[1];
                                            break;
                                        }
                                    }
                                    nextUpdateProgressTime.set(Math.min(nextTime, nowTime + sec * 1000L));

                                } else {
                                    LogUtil.i(TAG, "Download finished!");
                                    // Download is done: stop polling, then start the flash phase
                                    // once via progressCallback.
                                    Subscription subscription = progressSubscription.getAndSet(null);
                                    if (subscription != null) {
                                        subscription.unsubscribe();
                                    }
                                    Action1<Integer> action = progressCallback.getAndSet(null);
                                    if (action != null) {
                                        action.call(0);
                                    }
                                }
                            } else {
                                // A null progress (device lookup, login or request failure) is
                                // retried without counting as an error; the stall timeout still
                                // applies.
                                LogUtil.w(TAG, "Download null for progress=" + progress + "!!!. For elapsed: " + elapsed);
                                // 没有上报进度，2秒后再次查询。
                                nextUpdateProgressTime.set(nowTime + 2000L);
                            }
                        });
                    }
                }, error -> {
                    // A failure in the timer pipeline reports ERR_DOWNLOAD directly.
                    LogUtil.e(TAG, "Download error: " + error.getMessage());
                    notifyUpdateResult(otaInfoBean, updateStatusInfo, deviceInfo, deviceId, ErrorCode.ERR_DOWNLOAD);
                }));

        // Set right after the timer starts; it is only called once download reaches 100, and the
        // first query is at least 2 s away.
        progressCallback.set(value -> {
            final long flashAndRootTime = 5000L;
            long startFlashTime = SystemClock.elapsedRealtime();
            LogUtil.i(TAG, "Start flash. flashAndRootTime=" + flashAndRootTime);
            flashProgressSubscription.set(Observable.interval(500L, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                    .subscribe(tick -> {
                        long deltaTime = SystemClock.elapsedRealtime();
                        long elapsed = deltaTime - startFlashTime;
                        // largeProgress stays 100 until 5 s have passed, then becomes 101. Elapsed
                        // 2500 gives 50/100 = 0, so 100; elapsed 5000 gives 100/100 = 1, so 101.
                        // Listeners see at most 100.
                        int largeProgress = 100 + (int) (100L * elapsed / flashAndRootTime) / 100;
                        int finalProgress = Math.min(100, largeProgress);
                        for (final OnOTAProgressListener onOTAProgressListener : updateStatusInfo.progressCallbackList) {
                            onOTAProgressListener.onOTAProgress(deviceId, finalProgress);
                        }
                        // Reaching 101 ends the phase; getAndSet(null) keeps a late tick from
                        // reporting success twice.
                        if (largeProgress >= 101) {
                            LogUtil.i(TAG, "flashAndRoot done! OTA succeed!");
                            Subscription subscription = flashProgressSubscription.getAndSet(null);
                            if (subscription != null) {
                                subscription.unsubscribe();
                                notifyUpdateResult(otaInfoBean, updateStatusInfo, deviceInfo, deviceId, 0);
                            }
                        }
                    }, error -> {
                        // A timer error here reports result 25.
                        LogUtil.e(TAG, "Update error: " + error.getMessage());
                        notifyUpdateResult(otaInfoBean, updateStatusInfo, deviceInfo, deviceId, 25);
                    })
            );
        });
    }

    /**
     * Calls progressAction with (0, percent) for a valid percent, (ERR_DOWNLOAD, -1) when the
     * reply fails or has no valid value, and an error code with null when the device, its status
     * or the token is missing, or when the request throws.
     */
    private static void fetchDownloadProgress(String deviceId, Action2<Integer, Integer> progressAction) {
        final long startTime = SystemClock.elapsedRealtime();
        DeviceManager.getDeviceInfo(deviceId, deviceInfo -> {
            if (deviceInfo == null || deviceInfo.status == null) {
                LogUtil.w(TAG, "fetchDownloadProgress error. Device not found for: " + deviceId);
                progressAction.call(ErrorCode.ERR_DEVICE_NOT_FOUND, null);
                return;
            }
            String token = FlymeAccountManager.getSavedToken();
            if (token == null || token.isEmpty()) {
                LogUtil.w(TAG, "fetchDownloadProgress token is null");
                progressAction.call(ErrorCode.ERR_NOT_LOGIN, null);
                return;
            }
            DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            String iotType = deviceConfigBean != null ? deviceConfigBean.iotType : null;
            String atDeviceId = deviceInfo.isGroup ? deviceInfo.status.deviceId : deviceInfo.iotDeviceId;

            NetRequest.iotQueryOtaDownloadProgress(token, atDeviceId, iotType)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(result -> {
                        // percent starts at -1, so an unsuccessful or empty reply reports failure.
                        int percent = -1;
                        if (result.success && result.typedValue != null) {
                            percent = result.typedValue.otaProgress;
                            // tlkOtaProgress counts only when non-negative: it replaces a negative
                            // otaProgress or is averaged with a valid one, so 40 and 60 give 50,
                            // and 41 and 60 also give 50 by integer division.
                            if (result.typedValue.tlkOtaProgress >= 0) {
                                // 两个值都存在才合并
                                if (percent < 0) {
                                    percent = result.typedValue.tlkOtaProgress;
                                } else {
                                    percent = (percent + result.typedValue.tlkOtaProgress) / 2;
                                }
                            }
                        }

                        LogUtil.i(TAG, "fetchDownloadProgress done. succeed=" + result.success
                                + ", progress=" + percent
                                + ", cost=" + (SystemClock.elapsedRealtime() - startTime));
                        progressAction.call(percent >= 0 ? 0 : ErrorCode.ERR_DOWNLOAD, percent);
                    }, error -> {
                        LogUtil.e(TAG, "fetchDownloadProgress: " + error);
                        // Request errors reach progressAction through runOnMain with a null
                        // percent, which listenUpdateStatus treats as a retry rather than a
                        // failure.
                        runOnMain(i -> {
                            progressAction.call(ErrorCode.ERR_DOWNLOAD, null);
                        });
                    });
        });
    }

}
