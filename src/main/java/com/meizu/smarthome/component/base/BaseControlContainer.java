/*
 * Base class for a device control screen, driven by the host activity's lifecycle. bind must run
 * first, because the create event reads mDeviceId and mLivedRef to request device info from
 * DeviceManager. The loaded info resolves a config and reaches subclasses through
 * onDeviceInfoLoaded, and its status reaches them through onDeviceStatusLoaded. After each
 * accepted status, the class picks one prompt: a firmware update, the subclass's custom dialog, or
 * an offline/reset notice. The newest firmware version is fetched asynchronously, so both the
 * status path and the fetch callback call tryToShowFirmwareUpdateTip, and a prompt appears once
 * both versions and a description are known.
 */
package com.meizu.smarthome.component.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.meizu.smarthome.OTAUpdateActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.activity.BaseControlActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.dialog.FirmwareUpdateDialog;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FullLifecycleObserver;
import com.meizu.smarthome.manager.ota.OTAManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.DateUtils;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.util.VersionUtil;

@SuppressLint("LogNotTimber")
public abstract class BaseControlContainer implements FullLifecycleObserver {
    private static final String TAG = "SM_BaseControlContainer";

    public static final int REQUEST_CODE_DEVICE_SETTINGS = 0x01;

    public static final int STATE_OK = 0;
    public static final int STATE_NO_NETWORK = 1;
    public static final int STATE_DEVICE_DISCONNECTED = 2;
    public static final int STATE_DEVICE_SWITCH_OFF = 3;
    public static final int STATE_DEVICE_UNKNOWN = 4;
    public static final int STATE_DEVICE_RESET = 5;

    /**
     * Strong reference to the host; getActivity, isDestroyed and showErrorTip all read it, and it
     * stays null until bind.
     */
    private BaseControlActivity mAct;

    /**
     * Cleared in onDestroy; the one-shot device-info callback is created from it.
     */
    protected LivedRef<BaseControlActivity> mLivedRef;

    protected String mDeviceId;
    protected DeviceInfo mDeviceInfo;
    protected DeviceStatus mDeviceStatus;
    /**
     * Replaced only when DeviceConfigLoader resolves a config, so an unresolved device keeps the
     * previous value or null.
     */
    protected DeviceConfigBean mConfig;

    /**
     * Never reset in this class, so the offline/reset notice is attempted at most once per
     * container.
     */
    private boolean mHasPromptOffline;
    private Dialog mOtaDialog;
    private Dialog mDeviceOfflineDialog;

    /**
     * These three fields fill in from two independent sources, the device status and the OTA
     * fetch, and whichever arrives last triggers the update check.
     */
    private String mCurVersion = null;
    private String mNewestVersion = null;
    private String mFirmwareDesc = null;

    private KProgressHUD mLoadingDialog;

    public final void bind(BaseControlActivity activity, String id) {
        mAct = activity;
        mDeviceId = id;
        mLivedRef = new LivedRef<>(activity);
    }

    /**
     * The view returned by onCreateView is discarded, so it only appears if the subclass adds it
     * to the container itself.
     */
    public final void inflate(ViewGroup container) {
        onCreateView(container);
    }

    protected abstract View onCreateView(ViewGroup parent);

    public final void performDeviceInfoLoaded(DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
        // The status is taken from the info, so a null info also clears the status.
        mDeviceStatus = (mDeviceInfo != null ? mDeviceInfo.status : null);
        parseDeviceInfo(deviceInfo);
    }

    protected abstract void onDeviceInfoLoaded(Context ctx);

    public final void performDeviceStatusLoaded(DeviceStatus deviceStatus) {
        mDeviceStatus = deviceStatus;
        parseDeviceStatus(deviceStatus);
    }

    /**
     * Called instead of onDeviceStatusLoaded when a status sync is judged older than, or too close
     * to, the user's last recorded operation.
     */
    protected void onExtraStatusLoaded() {
    }

    protected abstract void onDeviceStatusLoaded(Context ctx);

    public final void performNetworkChanged() {
        onNetworkChanged();
    }

    protected abstract void onNetworkChanged();

    @Override
    public void onCreate(LifecycleOwner owner) {
        getDeviceInfo();
    }

    @Override
    public void onStart(LifecycleOwner owner) {

    }

    @Override
    public void onResume(LifecycleOwner owner) {

    }

    @Override
    public void onPause(LifecycleOwner owner) {
        // The open notice is closed on pause, but mHasPromptOffline stays true, so it is not shown
        // again on resume.
        dismissOfflineDialog();
    }

    @Override
    public void onStop(LifecycleOwner owner) {

    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        Log.d(TAG, "onDestroy");
        if (mLivedRef != null) {
            mLivedRef.clear();
        }
        dismissOtaDialog();
        dismissLoadingDialog();
    }

    private void getDeviceInfo() {
        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((host, deviceInfo) -> {
            // The result may arrive after the activity is finishing or destroyed; UI work is
            // skipped in that case.
            if (host == null || host.isDestroyed() || host.isFinishing()) {
                return;
            }
            BaseControlContainer.this.performDeviceInfoLoaded(deviceInfo);
            // The null info has already been stored, but no status parsing or firmware query
            // follows.
            if (deviceInfo == null) {
                return;
            }
            BaseControlContainer.this.performDeviceStatusLoaded(deviceInfo.status);
            // This runs after the status is parsed, so mCurVersion may already be set when the
            // fetch result arrives.
            queryFirmwareUpdateInfo();
        }));
    }

    private void parseDeviceInfo(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return;
        }

        DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
        // Without a config, mConfig keeps its previous value and the subclass is not notified.
        if (config == null) {
            return;
        }

        mConfig = config;
        onDeviceInfoLoaded(getActivity());
    }

    /**
     * Epoch millis of the last user operation; while it is 0 the staleness filter below is
     * skipped.
     */
    private long mLastOptTime;
    protected void recordOptTime() {
        mLastOptTime = System.currentTimeMillis();
    }

    private void parseDeviceStatus(DeviceStatus deviceStatus) {
        Log.i(TAG, "parseDeviceStatus: " + deviceStatus);
        if (deviceStatus == null) {
            return;
        }

        final long optAt = deviceStatus.latestSyncTimestamp;
        LogUtil.d(TAG, "optAt = " + optAt + ", mLastOptTime = " + mLastOptTime);
        if (optAt > 0 && mLastOptTime > 0) {
            // Example: operation at 10000 ms and sync at 13000 gives a 3000 ms gap, under 5000, so
            // the sync is stale. A sync at 8000 predates the operation and is also stale. A sync
            // at 16000 passes.
            if (mLastOptTime > optAt || Math.abs(optAt - mLastOptTime) < 5*1000) {
                LogUtil.d(TAG, "operation time expired...");
                onExtraStatusLoaded();
                return;
            }
        }

        onDeviceStatusLoaded(getActivity());

        // The subclass has already received the status; only the prompts below are suppressed
        // without a network.
        if (!NetWorkUtil.isNetworkAvailable(SmartHomeApp.getApp())) {
            // 无网络，不处理设备状态
            return;
        }

        final boolean connectState = deviceStatus.connectState;
        final boolean deviceReset = deviceStatus.deviceReset;
        if (connectState && !deviceReset) {
            final String version = deviceStatus.version;
            // An empty version leaves mCurVersion unchanged and shows no dialog.
            if (!TextUtils.isEmpty(version)) {
                mCurVersion = version;
                // show update tip if a newer firmware is already known
                if (!tryToShowFirmwareUpdateTip()) {
                    // if no firmware to update tip, show custom dialog
                    showCustomDialog();
                }
            }
        } else {
            // device disconnected or reset
            if (!mHasPromptOffline) {
                mHasPromptOffline = true;
                showOfflineDialog(deviceReset);
            }
        }
    }

    private void queryFirmwareUpdateInfo() {
        // Only called after a non-null info was loaded; without a config, no fetch happens.
        DeviceInfo deviceInfo = mDeviceInfo;
        DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
        if (config != null) {
            int meshNodeCount = 0;
            // A node count of 1 is treated like 0, so only counts above 1 mark a mesh device.
            if (deviceInfo.status != null && deviceInfo.status.meshNodeCount > 1) {
                meshNodeCount = deviceInfo.status.meshNodeCount;
            }
            // Versions are merged only for devices that are neither BLE-controlled nor part of a
            // mesh.
            boolean shouldMergeVersion = (!config.isBleControl() && meshNodeCount == 0);
            OTAManager.fetchNewestVersion(mDeviceId, shouldMergeVersion, (err, res) -> {
                // The fetch callback can outlive the activity, so it is dropped once the host is
                // finishing or destroyed.
                if (isDestroyed()) {
                    return;
                }
                if (res != null) {
                    mNewestVersion = res.firmwareVersion;
                    mFirmwareDesc = res.desc;
                    // show update tip once the current version is also known
                    tryToShowFirmwareUpdateTip();
                }
            });
        }
    }

    private void showOfflineDialog(boolean reset) {
        // For BLE-controlled devices the notice is skipped, although the caller has already set
        // mHasPromptOffline.
        if (mConfig != null && mConfig.isBleControl()) {
            return;
        }

        Log.i(TAG, "showOfflineDialog");
        dismissOfflineDialog();
        String title = StringUtil.getString(
                reset ? R.string.device_is_reset : R.string.device_is_offline);
        String summary = StringUtil.getString(
                reset ? R.string.device_reset_summary : R.string.device_offline_summary);
        mDeviceOfflineDialog = ConfirmDialog.show(
                getActivity(),
                title,
                Html.fromHtml(summary, Html.FROM_HTML_MODE_LEGACY),
                StringUtil.getString(android.R.string.ok),
                null,
                res -> {
                    // Clearing the field here keeps dismissOfflineDialog from dismissing a dialog
                    // that is already closed.
                    mDeviceOfflineDialog = null;
                    Log.i(TAG, "OfflineDialog dismissed");
                });
    }

    private void dismissOfflineDialog() {
        if (mDeviceOfflineDialog != null) {
            mDeviceOfflineDialog.dismiss();
            mDeviceOfflineDialog = null;
        }
    }

    private void showOtaDialog(String newVersion, String curVersion, String desc) {
        // A prompt that is already visible is kept, and no second one is stacked.
        if (mOtaDialog != null && mOtaDialog.isShowing()) {
            return;
        }

        // 检测是否在今天已经弹出过提示，如果弹出过就不弹了
        String key = mDeviceId + "firmware_update_time";
        long lastTime = KvUtil.decodeLong(key);
        long now = System.currentTimeMillis();
        // On the same calendar day the update prompt is replaced by the custom dialog; otherwise
        // the timestamp is stored before the prompt is shown.
        if (lastTime != 0 && DateUtils.isSameDate(lastTime, now)) {
            // 同一天不提示，显示设备自定义反馈
            showCustomDialog();
            return;
        } else {
            KvUtil.encode(key, now);
        }

        LogUtil.i(TAG, "showOtaDialog");
        dismissOtaDialog();
        mOtaDialog = FirmwareUpdateDialog.INSTANCE
                .show(getActivity(), newVersion, desc, res -> {
                    LogUtil.i(TAG, "OtaDialog dismissed");
                    mOtaDialog = null;
                    // A true result means the user accepted the update; declining falls through to
                    // the custom dialog.
                    if (res) {
                        // jump to ota activity
                        DeviceInfo info = mDeviceInfo;
                        // Without loaded info, accepting the update does nothing.
                        if (info != null) {
                            final String name = info.deviceName;
                            final String type = info.deviceType;
                            final DeviceModel deviceModel = info.deviceModel;
                            DeviceStatus status = info.status;
                            final boolean meshDevice = status != null && status.meshNodeCount > 1;
                            Intent intent = OTAUpdateActivity.makeIntent(getActivity(),
                                    mDeviceId, name, type, curVersion, newVersion, deviceModel, meshDevice);
                            ActivityJumpUtils.startActivitySafely(getActivity(), intent);
                        }
                    } else {
                        // 显示设备自定义反馈
                        showCustomDialog();
                    }
                });
    }

    private void dismissOtaDialog() {
        LogUtil.i(TAG, "dismissOtaDialog");
        if (mOtaDialog != null) {
            mOtaDialog.dismiss();
            mOtaDialog = null;
        }
    }

    /**
     * Returns true whenever showOtaDialog is reached, even if that call shows the custom dialog
     * instead, so the caller must not show the custom dialog again.
     */
    private boolean tryToShowFirmwareUpdateTip() {
        if (!TextUtils.isEmpty(mCurVersion) && !TextUtils.isEmpty(mNewestVersion)) {
            // With no description, the check fails even when both versions are known.
            if (mFirmwareDesc == null) {
                return false;
            }
            int ret = VersionUtil.compare(mNewestVersion, mCurVersion);
            // Only a positive VersionUtil.compare(newest, current) shows the prompt; an equal or
            // negative result returns false.
            if (ret > 0) {
                showOtaDialog(mNewestVersion, mCurVersion, mFirmwareDesc);
                return true;
            }
        }
        return false;
    }

    /**
     * No-op hook called when no update prompt is shown or the update is declined.
     */
    protected void showCustomDialog() {
    }

    protected final Activity getActivity() {
        return mAct;
    }

    protected final boolean isDestroyed() {
        Activity host = getActivity();
        return host == null || host.isFinishing() || host.isDestroyed();
    }

    protected void showLoadingDialog() {
        // Any previous loading dialog is dismissed first, so at most one is held.
        dismissLoadingDialog();
        if (getActivity() == null) {
            return;
        }
        mLoadingDialog = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(StringUtil.getString(R.string.loading))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    protected void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    protected final void showErrorTip(int code) {
        // Relies on bind having set mAct, since there is no null check here.
        mAct.showErrorTip(code);
    }

    protected String getDeviceIotName() {
        // Falls back to "unknown" until device info has loaded.
        return mDeviceInfo != null ? mDeviceInfo.iotName : "unknown";
    }

}
