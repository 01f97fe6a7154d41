/*
 * Tracks firmware updates per device and serves version and release-time lookups. A map keyed by
 * device id holds each device's updating flag, progress and listener lists. Subclasses implement
 * startUpdate and listenUpdateStatus, and call notifyUpdateStart and notifyUpdateResult to flip
 * the flag, fan out to listeners and start or stop the keep-alive service. The static lookups
 * report integer codes to their callbacks; stringOfOTAError names those codes, and 0 means
 * success.
 */
package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.meizu.smarthome.KeepService;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.OtaInfoBean;
import com.meizu.smarthome.bean.OtaTimeBean;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Action2;
import rx.functions.Action3;

/**
 * 固件管理器，负责固件的升级、获取最新版本、获取当前版本、获取版本发布时间等
 */
@SuppressLint("LogNotTimber")
public abstract class OTAManager {
    private static final String TAG = "SM_OTAManager";

    /*
        状态记录
     */
    public static class UpdateStatusInfo {
        /**
         * Set by notifyUpdateStart and cleared by notifyUpdateResult. While true, new progress
         * listeners get the stored progress immediately.
         */
        public boolean isUpdating;
        public int progress;

        /**
         * Registration checks contains first, so each listener appears at most once per device.
         */
        public final ArrayList<OnOTAProgressListener> progressCallbackList = new ArrayList<>();
        public final ArrayList<OnOTAUpdateListener> resultCallbackList = new ArrayList<>();

        protected UpdateStatusInfo() {
        }
    }

    /**
     * 按设备 id 记录升级状态
     */
    protected final HashMap<String, UpdateStatusInfo> UPDATE_STATUS = new HashMap<>(8);

    /*
        获取设备的升级状态，不存在时新建
     */
    @NonNull
    protected UpdateStatusInfo getUpdateStatus(String deviceId) {
        // Creates the entry on first access, so the result is never null and later registrations
        // share the same lists.
        UpdateStatusInfo info = UPDATE_STATUS.get(deviceId);
        if (info == null) {
            //新建一组
            info = new UpdateStatusInfo();
            UPDATE_STATUS.put(deviceId, info);
        }
        return info;
    }

    public boolean isUpdating(String deviceId) {
        // Unlike getUpdateStatus, this does not create an entry; an unknown device reads as not
        // updating.
        UpdateStatusInfo info = UPDATE_STATUS.get(deviceId);
        return info != null && info.isUpdating;
    }

    /*
        开启固件升级任务
     */
    public abstract void startUpdate(String deviceId, OtaInfoBean otaInfo);

    protected abstract void listenUpdateStatus(@NonNull UpdateStatusInfo status, String deviceId, OtaInfoBean otaInfo, @NonNull DeviceInfo deviceInfo);

    protected void notifyUpdateStart(@NonNull OtaInfoBean otaInfo, @NonNull UpdateStatusInfo status, @NonNull DeviceInfo deviceInfo, String deviceId) {
        // Set before listeners run, so a listener that calls isUpdating already sees true.
        status.isUpdating = true;

        for (OnOTAUpdateListener setUpdateResultListener : status.resultCallbackList)
            setUpdateResultListener.onOTAUpdateStart(deviceId);

        // The tag "OTA_" + deviceId must match the one passed to stop in notifyUpdateResult, or
        // the keep-alive service is not released.
        KeepService.start(getContext(), "OTA_" + deviceId);
    }

    /*
        通知固件升级结果，otaError 为 0 表示成功
     */
    protected void notifyUpdateResult(@NonNull OtaInfoBean otaInfo, @NonNull UpdateStatusInfo status, @NonNull DeviceInfo deviceInfo, String deviceId, int otaError) {
        Log.i(TAG, "notifyUpdateResult: " + otaError);

        // Cleared before listeners run, so they observe the finished state.
        status.isUpdating = false;

        for (OnOTAUpdateListener setUpdateResultListener : status.resultCallbackList)
            setUpdateResultListener.onOTAUpdateResult(deviceId, otaInfo.firmwareVersion, otaError);

        KeepService.stop(getContext(), "OTA_" + deviceId);

        // Uses an empty string when no status is known, so the usage report always gets a non-null
        // previous version.
        String prevVersion = deviceInfo.status != null ? deviceInfo.status.version : "";
        // Success is reported only for code 0; any other code is reported as a failure with its
        // name from stringOfOTAError, for example 25 becomes "ERR_DOWNLOAD".
        if (otaError == 0)
            UsageStats.onActionOTASucceed(deviceInfo.deviceType, prevVersion, otaInfo.firmwareVersion);
        else
            UsageStats.onActionOTAFailed(deviceInfo.deviceType, prevVersion, otaInfo.firmwareVersion, stringOfOTAError(otaError));
    }

    /*
        注册升级进度回调，正在升级时立即回调当前进度
     */
    public void registerUpdateProgressCallback(String deviceId, OnOTAProgressListener callback) {
        UpdateStatusInfo status = getUpdateStatus(deviceId);

        if (!status.progressCallbackList.contains(callback))
            status.progressCallbackList.add(callback);

        // Replays the current progress at once, for example 40 if the update is at 40 and this
        // listener joins late.
        if (status.isUpdating)
            callback.onOTAProgress(deviceId, status.progress);
    }

    public void unRegisterUpdateProgressCallback(OnOTAProgressListener callback) {
        // Stops at the first device whose list held the listener, so a listener registered under
        // two devices is removed from only one, picked by HashMap iteration order.
        for (Map.Entry<String, UpdateStatusInfo> entry : UPDATE_STATUS.entrySet()) {
            UpdateStatusInfo value = entry.getValue();
            if (value != null && value.progressCallbackList.remove(callback))
                break;
        }
    }

    public void registerUpdateResultCallback(String deviceId, OnOTAUpdateListener callback) {
        // Same lazy creation as getUpdateStatus.
        UpdateStatusInfo status = UPDATE_STATUS.get(deviceId);
        if (status == null) {
            status = new UpdateStatusInfo();
            UPDATE_STATUS.put(deviceId, status);
        }

        if (!status.resultCallbackList.contains(callback))
            status.resultCallbackList.add(callback);
    }

    public void unRegisterUpdateResultCallback(OnOTAUpdateListener callback) {
        for (Map.Entry<String, UpdateStatusInfo> entry : UPDATE_STATUS.entrySet()) {
            UpdateStatusInfo info = entry.getValue();
            if (info != null && info.resultCallbackList.remove(callback))
                break;
        }
    }

    /**
     * Empties every listener list but keeps the map entries along with their updating flag and
     * progress.
     */
    public void clearCallback() {
        for (Map.Entry<String, UpdateStatusInfo> entry : UPDATE_STATUS.entrySet()) {
            UpdateStatusInfo value = entry.getValue();
            if (value != null) {
                value.progressCallbackList.clear();
            }
        }

        for (Map.Entry<String, UpdateStatusInfo> entry : UPDATE_STATUS.entrySet()) {
            UpdateStatusInfo value = entry.getValue();
            if (value != null) {
                value.resultCallbackList.clear();
            }
        }
    }

    protected static Application getContext() {
        return SmartHomeApp.getApp();
    }

    /*
        获得固件当前版本
     */
    public static void getCurrentVersion(String deviceId, Action3<Integer, String, DeviceInfo> action) {
        Log.i(TAG, "start getCurrentVersion");

        final long startTimestamp = SystemClock.elapsedRealtime();
        // Answers from the DeviceInfo given by getDeviceInfo. The code is 22 when the device or
        // its version is missing; the DeviceInfo, possibly null, is passed through either way.
        DeviceManager.getDeviceInfo(deviceId, deviceInfo -> {
            String currentVersion = (deviceInfo != null && deviceInfo.status != null) ? deviceInfo.status.version : null;
            Log.i(TAG, "getCurrentVersion is " + currentVersion + ". For deviceId=" + deviceId + ", cost=" + (SystemClock.elapsedRealtime() - startTimestamp));
            action.call((currentVersion != null) ? 0 : 22, currentVersion, deviceInfo);
        });
    }

    public static void fetchCurrentVersion(String deviceId, Action2<Integer, String> action) {
        Log.i(TAG, "start fetchCurrentVersion");

        final long startTimestamp = SystemClock.elapsedRealtime();
        // Takes the version from the status handed to the fetchDeviceStatus callback. That
        // callback's own code is ignored; only a null version gives 22.
        DeviceManager.fetchDeviceStatus(TAG, deviceId, (code, status) -> {
            String currentVersion = (status != null) ? status.version : null;
            Log.i(TAG, "fetchCurrentVersion is " + currentVersion + ". For deviceId=" + deviceId + ", cost=" + (SystemClock.elapsedRealtime() - startTimestamp));
            action.call((currentVersion != null) ? 0 : 22, currentVersion);
        });
    }

    /*
        获取固件最新版本
     */
    public static void fetchNewestVersion(String deviceId, Action2<Integer, OtaInfoBean> action) {
        Log.i(TAG, "start fetchNewestVersion");

        final long startTimestamp = SystemClock.elapsedRealtime();
        DeviceManager.getDeviceInfo(deviceId, deviceInfo -> {
            if (deviceInfo == null) {
                Log.w(TAG, "fetchNewestVersion error. Device not found for: " + deviceId);
                // 21 means the device is unknown; no network request is made.
                action.call(21, null);
                return;
            }
            DeviceConfigBean config = DeviceConfigLoader.getByType(deviceInfo.deviceType);
            // A missing config leaves iotType null, which is still passed to the request.
            String iotType = (config != null) ? config.iotType : null;
            String token = FlymeAccountManager.getSavedToken();
            // A null or empty saved token gives 2 before any request is sent.
            if (token == null || token.isEmpty()) {
                Log.w(TAG, "fetchNewestVersion token is null");
                action.call(2, null);
                return;
            }
            NetRequest.iotQueryOtaInfo(token, deviceInfo.iotDeviceId, iotType)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(data -> {
                        // find latestOtaInfo
                        OtaInfoBean latestOtaInfo = null;
                        // Picks the first entry flagged as latest. If none is flagged, the result
                        // is null but the code is still 0 when the request succeeded, so callers
                        // must null-check the bean even on success.
                        if (data.success && data.typedValue != null && data.typedValue.size() > 0) {
                            for (OtaInfoBean otaInfoBean : data.typedValue) {
                                if (otaInfoBean.latestVersionFlag) {
                                    latestOtaInfo = otaInfoBean;
                                    break;
                                }
                            }
                        }
                        Log.i(TAG, "fetchNewestVersion done. succeed=" + data.success + ", cost=" + (SystemClock.elapsedRealtime() - startTimestamp) + ", latestOtaInfo=" + latestOtaInfo);
                        action.call(data.success ? 0 : 23, latestOtaInfo);
                    }, error -> {
                        Log.e(TAG, "fetchNewestVersion: " + error.getMessage());
                        // A failed request always reports 23 with no OTA info. The callback is
                        // posted through runOnMain, so it runs on the main scheduler.
                        runOnMain(num -> action.call(23, null));
                    });
        });
    }

    /**
     * 获取固件发布时间
     */
    public static void fetchOtaTime(String deviceId, Action2<Integer, OtaTimeBean> action) {
        final long startTimestamp = SystemClock.elapsedRealtime();
        DeviceManager.getDeviceInfo(deviceId, deviceInfo -> {
            if (deviceInfo == null) {
                Log.w(TAG, "fetchOtaTime error. Device not found for: " + deviceId);
                action.call(21, null);
                return;
            }
            String token = FlymeAccountManager.getSavedToken();
            // Here the token is checked before the config lookup, so a missing token returns 2
            // without reading the config.
            if (token == null || token.isEmpty()) {
                Log.w(TAG, "fetchOtaTime token is null");
                action.call(2, null);
                return;
            }
            DeviceConfigBean config = DeviceConfigLoader.getByType(deviceInfo.deviceType);
            String iotType = (config != null) ? config.iotType : null;
            NetRequest.iotQueryOtaTime(token, deviceInfo.iotDeviceId, iotType)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(data -> {
                        // Needs both the success flag and a value; either missing gives code 25.
                        OtaTimeBean otaTimeBean = (data.success && data.typedValue != null) ? data.typedValue : null;
                        Log.i(TAG, "fetchOtaTime done. succeed=" + data.success + ", bean=" + otaTimeBean + ", cost=" + (SystemClock.elapsedRealtime() - startTimestamp));
                        action.call((otaTimeBean != null) ? 0 : 25, otaTimeBean);
                    }, error -> {
                        Log.e(TAG, "fetchOtaTime: " + error);
                        runOnMain(num -> action.call(25, null));
                    });
        });
    }

    protected static void runOnMain(Action1<Integer> action) {
        // Emits one dummy 0 on the main-thread scheduler, so the action runs there; callers ignore
        // the value.
        Observable.just(0).observeOn(WorkerScheduler.AndroidMain.GET).subscribe(action);
    }

    /**
     * Names the integer codes used by the lookups and update results for usage reporting; any
     * unlisted code becomes "ERR_UNKNOWN".
     */
    protected static String stringOfOTAError(int otaError) {
        switch (otaError) {
            case 0:
                return "OK";
            case 2:
                return "ERR_NOT_LOGIN";
            case 21:
                return "ERR_DEVICE_NOT_FOUND";
            case 22:
                return "ERR_GET_VERSION";
            case 23:
                return "ERR_GET_OTA_INFO";
            case 24:
                return "ERR_START_OTA";
            case 25:
                return "ERR_DOWNLOAD";
            default:
                return "ERR_UNKNOWN";
        }
    }

    /**
     * 固件升级进度回调
     */
    public interface OnOTAProgressListener {
        void onOTAProgress(String deviceId, int progress);
    }

    /**
     * 固件升级结果回调
     */
    public interface OnOTAUpdateListener {
        /**
         * Called by notifyUpdateStart after the updating flag is set.
         */
        void onOTAUpdateStart(String deviceId);

        /**
         * @param otaError 0 表示成功，其余为错误码
         */
        void onOTAUpdateResult(String deviceId, String firmwareVersion, int otaError);
    }
}
