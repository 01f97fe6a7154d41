/*
 * Drives a device control page: it loads one device's info and status through DeviceManager, keeps
 * them in fields and hands them to the subclass hooks onDeviceInfoLoaded and onDeviceStatusLoaded.
 * onCreate loads first and then registers a network listener and a local broadcast receiver. Info,
 * list and status broadcasts for this device or its dependent devices reload the info or just the
 * status. Each status goes through parseDeviceStatus, which drops snapshots close to the user's
 * last operation and may show an offline/reset dialog or a firmware update dialog. setDeviceId
 * must run before onCreate, since loading queries with deviceId.
 */
package com.meizu.smarthome.logic.control.abs;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meizu.smarthome.OTAUpdateActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.dialog.FirmwareUpdateDialog;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.logic.base.BaseModuleLogic;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.ota.OTAManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.DateUtils;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.util.VersionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 控制页Logic基类
 */
public abstract class BaseControlLogic extends BaseModuleLogic {

    /**
     * Also compared with the "opt_from" extra of status broadcasts, so status broadcasts carrying
     * this exact value are ignored by the receiver.
     */
    public static final String TAG = "SM_BaseControlLogic";

    /**
     * Every DeviceManager callback here is created through this ref, and onDestroy clears it.
     */
    public final LivedRef<BaseControlLogic> livedRef = new LivedRef<>(this);

    /**
     * Stays empty until setDeviceId is called; loadAndShow and every reload query with this value.
     */
    public String deviceId = "";

    public DeviceInfo deviceInfo;

    protected DeviceStatus deviceStatus;

    protected DeviceConfigBean config;

    /**
     * Snapshot taken at load and updated only when the network listener sees it flip; while false,
     * parseDeviceStatus skips the offline and update prompts.
     */
    protected boolean isNetworkAvailable;

    private Dialog mDeviceOfflineDialog;

    private Dialog mOtaDialog;

    private BroadcastReceiver mDeviceInfoReceiver;

    private NetWorkUtil.OnNetworkChangedListener mOnNetworkChangedListener;

    /**
     * Set when the offline/reset dialog is shown and never cleared, so that dialog appears at most
     * once per logic instance.
     */
    private boolean mHasPromptOffline;

    /**
     * Filled by addDependentDevice with no duplicate check; a status broadcast naming any of these
     * ids also reloads this device's status.
     */
    private final List<String> mDependentDeviceIds = new ArrayList<>();

    /**
     * Zero until recordOptTime is called; parseDeviceStatus compares status sync times against it.
     */
    private long mLastOptTime;

    /**
     * The update tip needs curVersion (from status), newestVersion and firmwareDesc (from the OTA
     * fetch) to all be set.
     */
    protected String curVersion = null;

    protected String newestVersion = null;

    protected String firmwareDesc = null;

    protected abstract void onDeviceInfoLoaded();

    protected abstract void onDeviceStatusLoaded();

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        super.onCreate(owner);
        loadAndShow();
        registerListener();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        super.onStop(owner);
        dismissOfflineDialog();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        livedRef.clear();
        unRegisterListener();
        dismissOtaDialog();
        DeviceManager.refreshState(deviceId, null);
        super.onDestroy(owner);
    }

    private void loadAndShow() {
        isNetworkAvailable = NetWorkUtil.isNetworkAvailable(getContext());
        // A null info ends the load silently. Otherwise the info hook runs before status parsing,
        // so the subclass already sees deviceInfo and config when status arrives.
        DeviceManager.getDeviceInfo(deviceId, livedRef.createOneshotAction1((context, info) -> {
            if (info == null) {
                return;
            }
            deviceInfo = info;
            deviceStatus = info.status;
            config = DeviceConfigLoader.getByDeviceInfo(info);
            onDeviceInfoLoaded();
            parseDeviceStatus(info.status);
        }));
    }

    private void registerListener() {
        if (mOnNetworkChangedListener == null) {
            mOnNetworkChangedListener = () -> {
                // Returns early once the activity is finishing or destroyed. onDeviceStatusLoaded
                // fires only when availability actually flips, e.g. true to false, not on every
                // network event.
                Activity activity = (Activity) getContext();
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                final boolean isNetAvailable = NetWorkUtil.isNetworkAvailable(getContext());
                if (isNetAvailable != isNetworkAvailable) {
                    isNetworkAvailable = isNetAvailable;
                    LogUtil.i(TAG, "onNetChanged:" + isNetworkAvailable);
                    onDeviceStatusLoaded();
                }
            };
            NetWorkUtil.registerNetworkChanges(getContext().getApplicationContext(), mOnNetworkChangedListener);
        }
        // Only three actions are routed: an info change naming this id reloads the info, any list
        // change reloads it, and a status change reloads the status unless its opt_from equals
        // TAG.
        if (mDeviceInfoReceiver == null) {
            mDeviceInfoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    LogUtil.i(TAG, "receive action: " + action);
                    if ("com.meizu.smarthome.action.DEVICE_INFO_CHANGED".equals(action)) {
                        onDeviceInfoChanged(intent.getStringArrayExtra("device_id_array"));
                    } else if ("com.meizu.smarthome.action.DEVICE_LIST_CHANGED".equals(action)) {
                        reloadDeviceInfo();
                    } else if ("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED".equals(action)
                            && !TAG.equals(intent.getStringExtra("opt_from"))) {
                        onDeviceStatusChanged(intent.getStringArrayExtra("device_id_array"));
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.meizu.smarthome.action.DEVICE_INFO_CHANGED");
            filter.addAction("com.meizu.smarthome.action.DEVICE_LIST_CHANGED");
            filter.addAction("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDeviceInfoReceiver, filter);
        }
    }

    private void unRegisterListener() {
        if (mOnNetworkChangedListener != null) {
            NetWorkUtil.unRegisterNetworkChanges(getContext(), mOnNetworkChangedListener);
            mOnNetworkChangedListener = null;
        }
        if (mDeviceInfoReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDeviceInfoReceiver);
            mDeviceInfoReceiver = null;
        }
    }

    private void onDeviceInfoChanged(String[] deviceIds) {
        if (!ArrayUtil.contains(deviceIds, deviceId)) {
            return;
        }
        LogUtil.i(TAG, "onDeviceInfoChanged");
        reloadDeviceInfo();
    }

    /**
     * Example: broadcast ids ["a","b"], deviceId "c", dependent "b" gives a reload; with no
     * dependents it would return.
     */
    private void onDeviceStatusChanged(String[] deviceIds) {
        LogUtil.i(TAG, "onDeviceStatusChanged: deviceIds = " + Arrays.toString(deviceIds));
        boolean needReLoad = ArrayUtil.contains(deviceIds, deviceId);
        if (!needReLoad) {
            for (String dependentDeviceId : mDependentDeviceIds) {
                if (ArrayUtil.contains(deviceIds, dependentDeviceId)) {
                    needReLoad = true;
                    break;
                }
            }
        }
        if (!needReLoad) {
            return;
        }
        LogUtil.i(TAG, "onDeviceStatusChanged");
        // Only the status is refreshed here; deviceInfo and config keep their earlier values.
        DeviceManager.getDeviceInfo(deviceId, livedRef.createOneshotAction1((context, info) -> {
            if (info == null) {
                return;
            }
            final DeviceStatus status = info.status;
            if (status != null) {
                deviceStatus = status;
                parseDeviceStatus(status);
            }
        }));
    }

    /**
     * Unlike loadAndShow, this refreshes info and config but does not parse the status.
     */
    private void reloadDeviceInfo() {
        LogUtil.i(TAG, "reloadDeviceInfo");
        DeviceManager.getDeviceInfo(deviceId, livedRef.createOneshotAction1((context, info) -> {
            if (info == null) {
                return;
            }
            config = DeviceConfigLoader.getByDeviceInfo(info);
            deviceInfo = info;
            onDeviceInfoLoaded();
        }));
    }

    private void parseDeviceStatus(DeviceStatus status) {
        if (status == null) {
            return;
        }
        // Skips a snapshot when both times are set and the operation is newer or within 5 s.
        // Example: mLastOptTime 10000 and timestamp 13000 differ by 3000, so it is skipped.
        // Timestamp 16000 passes, and mLastOptTime 20000 against 16000 is skipped. A zero on
        // either side always passes.
        final long timestamp = status.latestSyncTimestamp;
        if (timestamp > 0 && mLastOptTime > 0 && (mLastOptTime > timestamp ||
                Math.abs(timestamp - mLastOptTime) < 5000L)) {
            LogUtil.d(TAG, "operation time expired..." + status.sceneMode);
            // Skipped snapshots reach only onExtraStatusLoaded; no status hook, firmware query or
            // dialog.
            onExtraStatusLoaded();
            return;
        }
        onDeviceStatusLoaded();
        // The firmware query runs for every accepted status, before the network and connection
        // checks.
        queryFirmwareUpdateInfo();
        if (!isNetworkAvailable) {
            return;
        }
        // A disconnected or reset device gets the dialog at most once and never reaches the update
        // tip.
        if (!status.connectState || status.deviceReset) {
            if (!mHasPromptOffline) {
                mHasPromptOffline = true;
                showOfflineDialog(status.deviceReset);
            }
            return;
        }
        // A version string is required. Non-BLE devices also need a bound gateway, and a null
        // config skips that gateway check.
        if (TextUtils.isEmpty(status.version) || (config != null && !config.isBleControl() && !status.hasBindGateway)) {
            return;
        }
        curVersion = status.version;
        tryToShowFirmwareUpdateTip();
    }

    /**
     * Subclass hook for status snapshots that fall inside the operation window; empty by default.
     */
    protected void onExtraStatusLoaded() {

    }

    private void queryFirmwareUpdateInfo() {
        // Relay upgrade means a non-BLE device with at most one mesh node. Example: meshNodeCount
        // 3 keeps nodeCount 3, so it is false; a count of 1 leaves nodeCount 0, so it is true for
        // non-BLE.
        DeviceConfigBean configBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
        if (configBean == null) {
            return;
        }
        int nodeCount = 0;
        DeviceStatus status = deviceInfo.status;
        if (status != null && status.meshNodeCount > 1) {
            nodeCount = status.meshNodeCount;
        }
        boolean isUpgradeByRelay = !configBean.isBleControl() && nodeCount <= 1;
        OTAManager.fetchNewestVersion(deviceId, isUpgradeByRelay, (code, bean) -> {
            // This callback is not wrapped by livedRef, so it checks the activity itself before
            // touching fields.
            Activity activity = (Activity) getContext();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (bean == null) return;
            newestVersion = bean.firmwareVersion;
            firmwareDesc = bean.desc;
            tryToShowFirmwareUpdateTip();
        });
    }

    protected void tryToShowFirmwareUpdateTip() {
        // Called from both the status path and the fetch path, so arrival order doesn't matter and
        // only the later arrival can show the dialog. An empty description passes, since only null
        // blocks.
        if (TextUtils.isEmpty(curVersion) || TextUtils.isEmpty(newestVersion) || firmwareDesc == null) {
            LogUtil.d(TAG, "tryToShowFirmwareUpdateTip: curVersion = " +
                    curVersion + ", newestVersion = " + newestVersion + ", firmwareDesc" + firmwareDesc);
            return;
        }
        // Shows only when the newest version is strictly greater than the current one.
        int compare = VersionUtil.compare(newestVersion, curVersion);
        if (compare > 0) {
            showOtaDialog(newestVersion, curVersion, firmwareDesc);
        }
    }

    private void showOtaDialog(String newestVersion, String currentVersion, String des) {
        if (mOtaDialog != null && mOtaDialog.isShowing()) {
            return;
        }
        // The per-device key stores when the prompt last appeared, limiting it to one per calendar
        // day as judged by DateUtils.isSameDate. The time is stored before showing, so a dismissed
        // prompt still counts.
        final String lastUpdateTimeKey = deviceId + "firmware_update_time";
        long lastUpdateTime = KvUtil.decodeLong(lastUpdateTimeKey);
        final long current = System.currentTimeMillis();
        if (lastUpdateTime != 0 && DateUtils.isSameDate(lastUpdateTime, current)) {
            return;
        }
        KvUtil.encode(lastUpdateTimeKey, current);
        LogUtil.i(TAG, "showOtaDialog");
        dismissOtaDialog();
        // The callback clears the field first. Only when update is true and deviceInfo is present
        // does it open OTAUpdateActivity, marking the device as mesh when it has more than one
        // node.
        mOtaDialog = FirmwareUpdateDialog.INSTANCE.show(getContext(), newestVersion, des,
                update -> {
            LogUtil.i(TAG, "OtaDialog dismissed");
            mOtaDialog = null;
            if (update) {
                if (deviceInfo != null) {
                    final String deviceName = deviceInfo.deviceName;
                    final String pid = deviceInfo.deviceType;
                    final DeviceModel model = deviceInfo.deviceModel;
                    final DeviceStatus status = deviceInfo.status;
                    boolean isMesh = status != null && status.meshNodeCount > 1;
                    Intent intent = OTAUpdateActivity.makeIntent(getContext(),
                            deviceId, deviceName, pid, currentVersion, newestVersion, model, isMesh);
                    ActivityJumpUtils.startActivitySafely(getContext(), intent);
                }
            }
        });
    }

    private void dismissOfflineDialog() {
        if (mDeviceOfflineDialog != null) {
            mDeviceOfflineDialog.dismiss();
            mDeviceOfflineDialog = null;
        }
    }

    private void dismissOtaDialog() {
        LogUtil.i(TAG, "dismissOtaDialog");
        if (mOtaDialog != null) {
            mOtaDialog.dismiss();
            mOtaDialog = null;
        }
    }

    private void showOfflineDialog(boolean isReset) {
        if (config != null && config.isBleControl()) {
            // BLE直连设备不需要提示
            return;
        }
        LogUtil.i(TAG, "showOfflineDialog");
        dismissOfflineDialog();
        // Title and summary both follow the reset flag; the summary is parsed as HTML before
        // display.
        String title = getString(isReset ? R.string.device_is_reset : R.string.device_is_offline);
        String summary = getString(isReset ? R.string.device_reset_summary : R.string.device_offline_summary);
        mDeviceOfflineDialog = ConfirmDialog.show(getContext(), title, Html.fromHtml(summary, 0), getString(android.R.string.ok), null, dialog -> {
            mDeviceOfflineDialog = null;
            LogUtil.i(TAG, "OfflineDialog dismissed");
        });
    }

    @Override
    protected String getString(@StringRes int resId) {
        // Returns "" when there is no context instead of resolving the resource.
        if (getContext() == null) {
            return "";
        }
        return StringUtil.getString(resId);
    }

    @Override
    protected String getString(@StringRes int resId, String replace) {
        if (getContext() == null) {
            return "";
        }
        return StringUtil.getString(resId, replace);
    }

    /**
     * Extra device whose status broadcasts should refresh this page; typically added before those
     * broadcasts arrive.
     */
    protected void addDependentDevice(String deviceId) {
        mDependentDeviceIds.add(deviceId);
    }

    public String getDeviceIotName() {
        if (deviceInfo != null) {
            return deviceInfo.iotName;
        }
        // Fallback until deviceInfo has loaded.
        return "unknown";
    }

    /**
     * Marks the reference time for parseDeviceStatus's 5-second window, so status snapshots older
     * than or close to this operation are treated as stale.
     */
    public void recordOptTime() {
        mLastOptTime = System.currentTimeMillis();
    }

    /**
     * Must be called before onCreate; changing it later doesn't reload by itself.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
