/*
 * Keeps per-MAC OTA upgrade state and listener lists, and offers static queries for a device's
 * current firmware version, its newest available version and its OTA time info. A concrete manager
 * is picked by from() and drives the upgrade through startUpdate. It reports through
 * notifyUpdateStart, notifyUpdateProgress and notifyUpdateResult, which post every listener
 * callback to the main looper. Start and result also start and stop KeepService under the key
 * "OTA_" plus the MAC. Callers register listeners per MAC before or during an upgrade, and a
 * progress listener added mid-upgrade gets the stored progress at once.
 */
package com.meizu.smarthome.manager.ota;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.KeepService;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.OtaInfoBean;
import com.meizu.smarthome.bean.OtaTimeBean;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.ErrorCode;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Action2;
import rx.functions.Action3;

/**
 *  OTA升级管理类
 *  本类维护了所有设备的升级状态
 * */
public abstract class OTAManager {

    private static final String TAG = "SM_OTAManager";

    /**
     * Shared by every subclass instance so that all listener callbacks are delivered on the main
     * thread, whatever thread reports the event.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /** 所有设备的升级状态 <MAC,UpdateStatusInfo> */
    protected final HashMap<String, UpdateStatusInfo> UPDATE_STATUS = new HashMap<>(8);

    /**
     * 固件升级进度回调监听接口
     * */
    public interface OnOTAProgressListener{
        void onOTAProgress(String mac, int progress);
    }

    /**
     * 固件升级结果回调监听接口
     * */
    public interface OnOTAUpdateListener {
        /**
         * 固件升级结果返回
         * @param mac       设备MAC
         * @param version   固件版本号
         * @param result    升级结果码
         */
        void onOTAUpdateResult(String mac,  String version, int result);

        void onOTAUpdateStart(String mac);
    }


    /**
     * Connection events a caller may pass to startUpdate; this class itself never invokes them.
     */
    public interface ISingleMeshConnectListener {
        void connected();

        void connectSuccess();

        void onTimer();

        void onDisConnected();

    }


    /*
        * 升级状态信息
     * */
    protected static class UpdateStatusInfo {
        public boolean isUpdating;                                  // 是否正在升级
        public int progress;                                        // 当前进度(%)
        /**
         * Compared by equals when registering, so the same listener object is stored at most once
         * per MAC.
         */
        public final ArrayList<OnOTAProgressListener> progressCallbackList = new ArrayList<>();
        public final ArrayList<OnOTAUpdateListener> resultCallbackList = new ArrayList<>();
    }

    /**
     * Choice by flags, e.g. isGattDevice=true with an appearance accepted by isRtlBleDevice gives
     * the Rtl manager, any other GATT appearance gives the TeLink GATT manager, and non-GATT
     * devices get the mesh manager when isMeshProtocol is true, else the single manager;
     * appearance is ignored for non-GATT devices.
     */
    public static OTAManager from(boolean isGattDevice, int appearance, boolean isMeshProtocol) {
        if (isGattDevice) {
            if (MibleRtlOTAManager.isRtlBleDevice(appearance))
                return MibleRtlOTAManager.getInstance();
            else
                return TeLinkGattOTAManager.getInstance();
        } else {
            return isMeshProtocol ?
                    MeshOTAManager.getInstance() :
                    SingleOTAManager.getInstance();
        }
    }

    /**
     * Empties both listener lists of every MAC but keeps the entries and their isUpdating/progress
     * values, so an upgrade in flight continues without notifying anyone.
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

    /**
     * Does nothing here; subclasses may override it.
     */
    public void stop() {
    }

    public abstract void startUpdate(String mac, OtaInfoBean otaInfoBean, ISingleMeshConnectListener connectListener);

    /***
     * 查询当前设备的固件版本
     */
    public static void fetchCurrentVersion(String mac, Action2<Integer, String> result) {
        LogUtil.i(TAG, "start fetchCurrentVersion");
        long time = SystemClock.elapsedRealtime();
        DeviceManager.getDeviceInfo(mac, deviceInfo -> {
            if (deviceInfo == null || deviceInfo.status == null) {
                result.call(ErrorCode.ERR_GET_VERSION, null);
                return;
            }
            if (DeviceManager.isNeedConnect(deviceInfo)) {
                result.call(0, deviceInfo.status.version);
            } else {
                DeviceManager.fetchDeviceStatus(TAG, mac, (code, status) -> {
                    String version = status != null ? status.version : null;

                    LogUtil.i(TAG, "fetchCurrentVersion is " + version + ". For deviceId=" + mac + ", cost=" + (SystemClock.elapsedRealtime() - time));
                    result.call(version != null ? 0 : ErrorCode.ERR_GET_VERSION, version);
                });
            }

        });
    }

    /***
     * 查询当前固件版本
     */
    public static void getCurrentVersion(String mac, Action3<Integer, String, DeviceInfo> result) {
        LogUtil.i(TAG, "start getCurrentVersion");
        long time = SystemClock.elapsedRealtime();
        DeviceManager.getDeviceInfo(mac, info -> {
            String ver = ((info != null && info.status != null) ? info.status.version : null);
            LogUtil.i(TAG, "getCurrentVersion is " + ver + ". For deviceId=" + mac + ", cost=" + (SystemClock.elapsedRealtime() - time));
            result.call(ver != null ? 0 : ErrorCode.ERR_GET_VERSION, ver, info);
        });
    }

    /***
     * 查询设备最新固件版本信息
     */
    public static void fetchNewestVersion(String tag, boolean sendRealMac, Action2<Integer, OtaInfoBean> result) {
        LogUtil.i(TAG, "start fetchNewestVersion");
        long time = SystemClock.elapsedRealtime();
        DeviceManager.getDeviceInfo(tag, info -> {
            if (info == null || info.status == null) {
                LogUtil.w(TAG, "fetchNewestVersion error. Device not found for: " + tag);
                result.call(ErrorCode.ERR_DEVICE_NOT_FOUND, null);
                return;
            }

            // A null config still allows the query, sending an empty fwIotName, null iotType and
            // fwSkuid, and false for the macRule flag.
            DeviceConfigBean configBean = DeviceConfigLoader.getByDeviceInfo(info);
            String iotType = configBean == null ? null : configBean.iotType;
            String token = FlymeAccountManager.getSavedToken();
            if (token == null || token.isEmpty()) {
                LogUtil.w(TAG, "fetchNewestVersion token is null");
                result.call(ErrorCode.ERR_NOT_LOGIN, null);
                return;
            }
            NetRequest.iotQueryOtaInfoByConfig(
                            token,
                            info.isGroup && sendRealMac ? info.status.deviceId : info.iotDeviceId,
                            iotType,
                            configBean == null ? "" : configBean.fwIotName,
                            configBean == null ? null : configBean.fwSkuid,
                            configBean != null && !TextUtils.isEmpty(configBean.macRule)
                    )
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(r -> {
                        // 当前版本的升级信息 + newest flag
                        OtaInfoBean transOtaInfo = null;
                        boolean succeed = r.success;
                        if (succeed && r.typedValue != null && r.typedValue.size() > 0) {
                            // Takes the first entry flagged as latest; later flagged entries are
                            // ignored.
                            for (OtaInfoBean otaInfoBean : r.typedValue) {
                                if (otaInfoBean.latestVersionFlag) {
                                    transOtaInfo = otaInfoBean;
                                    break;
                                }
                            }
                        }
                        LogUtil.i(TAG, "fetchNewestVersion done. succeed=" + succeed + ", cost=" + (SystemClock.elapsedRealtime() - time) + ", latestOtaInfo=" + transOtaInfo);
                        result.call(succeed ? 0 : ErrorCode.ERR_GET_OTA_INFO, transOtaInfo);
                    }, failReason -> {
                        LogUtil.e(TAG, "fetchNewestVersion: " + failReason.getMessage());
                        // Error path also reaches the caller on the main thread, matching the
                        // success path that observeOn moves there.
                        OTAManager.runOnMain(r -> result.call(ErrorCode.ERR_GET_OTA_INFO, null));
                    });
        });
    }


    /***
     * 查询设备的OTA时间信息
     */
    public static void fetchOtaTime(String tag, boolean sendRealMac, Action2<Integer, OtaTimeBean> result) {
        long time = SystemClock.elapsedRealtime();
        DeviceManager.getDeviceInfo(tag, info -> {
            if (info == null || info.status == null) {
                LogUtil.w(TAG, "fetchOtaTime error. Device not found for: " + tag);
                result.call(ErrorCode.ERR_DEVICE_NOT_FOUND, null);
                return;
            }

            String token = FlymeAccountManager.getSavedToken();
            if (token == null || token.isEmpty()) {
                LogUtil.w(TAG, "fetchOtaTime token is null");
                result.call(ErrorCode.ERR_NOT_LOGIN, null);
                return;
            }
            DeviceConfigBean configBean = DeviceConfigLoader.getByDeviceInfo(info);
            String iotType = configBean == null ? null : configBean.iotType;
            NetRequest.iotQueryOtaTime(
                            token,
                            info.isGroup && sendRealMac ? info.status.deviceId : info.iotDeviceId,
                            iotType
                    )
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(r -> {
                        OtaTimeBean otaTimeBean = r.success && r.typedValue != null ? r.typedValue : null;
                        LogUtil.i(TAG, "fetchOtaTime done. succeed=" + r.success + ", bean=" + otaTimeBean + ", cost=" + (SystemClock.elapsedRealtime() - time));
                        result.call(otaTimeBean != null ? 0 : 25, otaTimeBean);
                    }, failReason -> {
                        LogUtil.e(TAG, "fetchOtaTime: " + failReason);
                        OTAManager.runOnMain(r -> result.call(25, null));
                    });

        });
    }

    /**
     * Emits a single dummy 0 on the main scheduler so the action runs there; callers ignore the
     * value.
     */
    protected static void runOnMain(Action1<Integer> action1) {
        Observable.just(0).observeOn(WorkerScheduler.AndroidMain.GET).subscribe(action1);
    }

    /**
     * Turns result codes into readable names for logging; any code outside the listed constants
     * prints as ERR_UNKNOWN.
     */
    protected static String stringOfOTAError(int err) {
        switch (err) {
            case ErrorCode.OK:
                return "OK";
            case ErrorCode.ERR_NOT_LOGIN:
                return "ERR_NOT_LOGIN";
            case ErrorCode.ERR_DEVICE_NOT_FOUND:
                return "ERR_DEVICE_NOT_FOUND";
            case ErrorCode.ERR_GET_VERSION:
                return "ERR_GET_VERSION";
            case ErrorCode.ERR_GET_OTA_INFO:
                return "ERR_GET_OTA_INFO";
            case ErrorCode.ERR_START_OTA:
                return "ERR_START_OTA";
            case ErrorCode.ERR_DOWNLOAD:
                return "ERR_DOWNLOAD";
            default:
                return "ERR_UNKNOWN";
        }
    }

    /**
     * Get-or-create: a MAC never seen before gets a fresh entry (not updating, progress 0, empty
     * lists) that stays in the map.
     */
    @NonNull
    protected OTAManager.UpdateStatusInfo getUpdateStatus(String mac) {
        OTAManager.UpdateStatusInfo status = UPDATE_STATUS.get(mac);
        if (status == null) {
            status = new OTAManager.UpdateStatusInfo();
            UPDATE_STATUS.put(mac, status);
        }
        return status;
    }

    /**
     * Read-only check that, unlike getUpdateStatus, adds no map entry for an unknown MAC.
     */
    public boolean isUpdating(String mac) {
        UpdateStatusInfo updateStatusInfo = UPDATE_STATUS.get(mac);
        return updateStatusInfo != null && updateStatusInfo.isUpdating;
    }

    /**
     * Empty hook here; the base class never calls it.
     */
    protected void listenUpdateStatus(@NonNull UpdateStatusInfo status, String mac, OtaInfoBean oldInfo, @NonNull DeviceInfo newInfo) {
    }

    protected void notifyUpdateProgress(String mac, int progressPct) {
        // Values outside 0..100, such as -1 or 101, are dropped without notifying anyone. The
        // stored progress field is not updated by this method.
        if (progressPct >= 0 && progressPct <= 100) {
            // callback在主线程
            OTAManager manager = this;
            sMainHandler.post(() -> {
                // Status is looked up when the posted task runs, so listeners registered between
                // posting and running also receive this value.
                UpdateStatusInfo updateStatusInfo = manager.getUpdateStatus(mac);
                for (OnOTAProgressListener progressCallback : updateStatusInfo.progressCallbackList) {
                    progressCallback.onOTAProgress(mac, progressPct);
                }
            });
        }
    }

    protected void notifyUpdateResult(@NonNull OtaInfoBean otaInfoBean, @NonNull UpdateStatusInfo status, @Nullable DeviceInfo deviceInfo, String mac, int codeOTA) {
        LogUtil.i(TAG, "notifyUpdateResult: " + codeOTA);
        // Cleared at once on the calling thread, before listeners hear the result, so isUpdating
        // already reads false when they run.
        status.isUpdating = false;
        sMainHandler.post(() -> {
            for (OnOTAUpdateListener resultCallback : status.resultCallbackList) {
                resultCallback.onOTAUpdateResult(mac, otaInfoBean.firmwareVersion, codeOTA);
            }
        });

        // 停止service
        KeepService.stop(OTAManager.getContext(), "OTA_" + mac);
    }

    protected void notifyUpdateStart(@NonNull OtaInfoBean otaBean, @NonNull OTAManager.UpdateStatusInfo status, @NonNull DeviceInfo deviceInfo, String mac) {
        // Set synchronously, so a progress listener registered right after this call gets an
        // immediate replay.
        status.isUpdating = true;
        sMainHandler.post(() -> {
            for (OTAManager.OnOTAUpdateListener resultCallback : status.resultCallbackList) {
                resultCallback.onOTAUpdateStart(mac);
            }
        });

        // 启动service
        KeepService.start(OTAManager.getContext(), "OTA_" + mac);
    }


    protected static Application getContext() {
        return SmartHomeApp.getApp();
    }

    /**
     * Adds the listener once per MAC. If an upgrade is running, the listener is called straight
     * away on the caller's thread with the stored progress, e.g. 40 if that value is 40, rather
     * than waiting for the next main-thread post.
     */
    public void registerUpdateProgressCallback(String mac, OTAManager.OnOTAProgressListener listener) {
        OTAManager.UpdateStatusInfo status = getUpdateStatus(mac);
        if (!status.progressCallbackList.contains(listener)) {
            status.progressCallbackList.add(listener);
        }
        if (status.isUpdating) {
            listener.onOTAProgress(mac, status.progress);
        }
    }

    /**
     * Stops after the first MAC whose list contained the listener, so one registered under several
     * MACs must be unregistered once per MAC; HashMap iteration order decides which goes first.
     */
    public void unRegisterUpdateProgressCallback(OnOTAProgressListener listener) {
        for (Map.Entry<String, UpdateStatusInfo> entry : UPDATE_STATUS.entrySet()) {
            UpdateStatusInfo status = entry.getValue();
            if (status != null) {
                if (status.progressCallbackList.remove(listener)) {
                    break;
                }
            }
        }
    }

    /**
     * Same get-or-create as getUpdateStatus; unlike the progress variant no immediate callback is
     * made, even mid-upgrade.
     */
    public void registerUpdateResultCallback(String mac, OnOTAUpdateListener listener) {
        OTAManager.UpdateStatusInfo status = UPDATE_STATUS.get(mac);
        if (status == null) {
            status = new OTAManager.UpdateStatusInfo();
            UPDATE_STATUS.put(mac, status);
        }
        if (!status.resultCallbackList.contains(listener))
            status.resultCallbackList.add(listener);
    }

    /**
     * As with progress listeners, only the first matching MAC entry loses the listener per call.
     */
    public void unRegisterUpdateResultCallback(OTAManager.OnOTAUpdateListener listener) {
        for (Map.Entry<String, UpdateStatusInfo> entry : UPDATE_STATUS.entrySet()) {
            UpdateStatusInfo status = entry.getValue();
            if (status != null) {
                if (status.resultCallbackList.remove(listener)) {
                    break;
                }
            }
        }
    }
}
