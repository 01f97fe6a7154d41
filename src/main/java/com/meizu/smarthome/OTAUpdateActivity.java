/*
 * Shows a firmware update screen for one device and drives its over-the-air update through an
 * OTAManager chosen from the device's config. onCreate reads the device id, name and versions from
 * the launching Intent. loadAndShow then fetches the DeviceInfo and config, builds the manager,
 * registers progress and result listeners, and fills in the current and newest versions. A start
 * tap runs the brightness, timer and battery checks before startOTA asks the manager to update,
 * and Bluetooth GATT managers also need permissions, an enabled adapter and a connect tip.
 * mUpdateState is the shared page state that changeState moves while swapping the status view, and
 * onDestroy releases the listeners, dialogs and handler callbacks.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.OtaInfoBean;
import com.meizu.smarthome.bean.status.BedsideLightDeviceStatus;
import com.meizu.smarthome.bean.status.TimerState;
import com.meizu.smarthome.ble.util.BluetoothUtil;
import com.meizu.smarthome.device.DeviceCategoryManager;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.TimerManager;
import com.meizu.smarthome.manager.ota.GattOTAManager;
import com.meizu.smarthome.manager.ota.OTAManager;
import com.meizu.smarthome.manager.ota.SingleOTAManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.PermissionUtil;
import com.meizu.smarthome.util.ViewUtil;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.CircleProgressBar;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import rx.Observable;

/**
 * The activity result becomes RESULT_TRYING once an update starts, then RESULT_OK or RESULT_ERROR
 * from the final update result, so the caller can tell whether an update was attempted and how it
 * ended.
 */
@SuppressLint("LogNotTimber")
public class OTAUpdateActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SM_OTAUpdateActivity";
    //页面状态
    private static final int STATE_IDLE = 0;
    /**
     * Any value other than these four is drawn by changeState's default branch, the same as
     * STATE_IDLE.
     */
    private static final int STATE_UPDATING = 1;
    private static final int STATE_UPDATE_FAILED = 2;
    private static final int STATE_UPDATE_SUCCEED = 3;
    //升级结果
    private static final int RESULT_ERROR = RESULT_FIRST_USER;
    /**
     * Both codes are built from RESULT_FIRST_USER, so they cannot clash with the platform's
     * RESULT_OK or RESULT_CANCELED.
     */
    private static final int RESULT_TRYING = RESULT_FIRST_USER + 1;

    /**
     * Extra keys shared by makeIntent and onCreate; both sides must use these same constants, or
     * the screen opens with null values.
     */
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_DEVICE_TYPE = "device_type";
    private static final String KEY_CURRENT_VERSION = "current_version";
    private static final String KEY_NEWEST_VERSION = "newest_version";
    /**
     * The model is read back with getSerializableExtra and cast to DeviceModel in onCreate.
     */
    private static final String KEY_DEVICE_MODE = "device_model";
    private static final String KEY_IS_MESH_GROUP = "is_mesh_group";
    private View root;
    private LinearLayout mDeviceInfoLl;
    private TextView mTitleView;
    private RemoteUriImageView mImage;
    private TextView mCurrentVersionView;
    private TextView mNewestVersionView;
    private TextView mNewestView;
    private TextView mUpdateTitleView;
    private TextView mUpdateContentView;
    /**
     * Holds one inflated status layout (updating, failed or succeeded) at a time; it is emptied
     * before each new layout is added and hidden in the idle state.
     */
    private ViewGroup mUpdateStateContainer;
    private Button mStartBtn;
    /**
     * Non-null only while the updating layout is shown, so progress that arrives in any other
     * state is dropped by showUpdatingProgress.
     */
    private CircleProgressBar mCircleProgressBar;
    private View mTipBackgroundView;

    /**
     * Main-looper handler for the delayed tip dismissal in connectSuccess; onDestroy removes all
     * of its pending posts.
     */
    private Handler mHandler;
    /**
     * Page state written by changeState, startGattOTA and setFailStyle, and read by onClick,
     * startOTA and isDisallowBack to decide what a tap or a back press does.
     */
    private int mUpdateState = STATE_IDLE;

    private String mDeviceId;
    private String mDeviceName;
    private String mDeviceType;
    /**
     * Starts with the intent value and is replaced only under the rule in showCurrentVersion.
     */
    private String mCurrentVersion;
    private String mNewestVersion;
    /**
     * Passed to OTAManager.from, together with the config, to pick the manager type.
     */
    private boolean mIsMeshGroup;

    /**
     * Each show helper either dismisses the previous dialog of its kind first or returns early
     * while it is still showing, so at most one of each kind is open; onDestroy dismisses all of
     * them.
     */
    private Dialog mOpenBluetoothDialog;
    private Dialog mGattOtaTipDialog;
    private Dialog mAllowPermissionDialog;
    private Dialog mTipDialog;
    private Dialog mConnectTipDialog;
    private Dialog mBrightnessTipDialog;
    private Dialog mBatteryTipDialog;
    private Dialog mTimerTipDialog;

    /**
     * Null until the device info arrives, or when no config is found; the brightness check then
     * passes and the manager is built with chip type 0.
     */
    private DeviceConfigBean mConfig;

    /**
     * Async callbacks are created through this ref and receive the activity (vm, v, v0, v1) as
     * their first argument instead of capturing it; onDestroy clears it.
     */
    private final LivedRef<OTAUpdateActivity> mLivedRef = new LivedRef<>(this);
    /**
     * Kept so onDestroy can unregister exactly the listener instances that setupOtaManager
     * registered.
     */
    private OTAManager.OnOTAProgressListener mUpdateProgressCallback;
    private OTAManager.OnOTAUpdateListener mUpdateResultCallback;

    //ota升级管理器
    private OTAManager mOTAManager;
    /**
     * Null until DeviceManager returns it; all three pre-update checks pass while it is null.
     */
    private DeviceInfo mDeviceInfo;
    private DeviceModel mDeviceModel;
    /**
     * Reference time for connectSuccess, which keeps the tip up until 2000 ms have passed since
     * this moment.
     */
    private long startTipTime;
    /**
     * Null until fetchNewestVersion delivers a bean; startOTA refuses to start an update while it
     * is null.
     */
    private OtaInfoBean mNewestVersionInfo;

    /**
     * Builds the launch intent, storing every argument under the key that onCreate reads back.
     */
    public static Intent makeIntent(Context context, String deviceId, String deviceName, String deviceType,
                                    String currentVersion, String newestVersion, DeviceModel deviceModel, boolean isMeshGroup) {
        return new Intent(context, OTAUpdateActivity.class)
                .putExtra(KEY_DEVICE_ID, deviceId)
                .putExtra(KEY_DEVICE_NAME, deviceName)
                .putExtra(KEY_DEVICE_TYPE, deviceType)
                .putExtra(KEY_CURRENT_VERSION, currentVersion)
                .putExtra(KEY_NEWEST_VERSION, newestVersion)
                .putExtra(KEY_DEVICE_MODE, deviceModel)
                .putExtra(KEY_IS_MESH_GROUP, isMeshGroup);
    }

    @Override
    public void onClick(View v) {
        // Only the start button is handled; its label changes with the state (update now, retry,
        // finished), and startOTA decides what a tap does in each state.
        if (v == mStartBtn) {
            //空闲状态下，升级前先检查亮度、定时和电量条件
            if (mUpdateState == STATE_IDLE) {
                // The scan listener is installed before the checks, so a later startGattOTA,
                // including one from the timer dialog, already shows and hides the connect tip.
                listenScanState();
                // Checks run only from the idle state, so a retry after a failure skips them. The
                // order is brightness, then timer, then battery, and the first failing check shows
                // its dialog and stops the tap.
                if (!DebugActivity.disableOtaConstraints()) {
                    if (!checkBrightnessBeforeOTA()) {
                        showBrightnessTipDialog();
                        return;
                    }
                    if (!checkTimerBeforeOTA()) {
                        showTimerTipDialog();
                        return;
                    }
                    if (!checkBatteryBeforeOTA()) {
                        showBatteryTipDialog();
                        return;
                    }
                }
            }
            startOTA();
        }
    }

    /**
     * 检测OTA前的电量检查
     *
     * @return true 可以进行OTA
     */
    private boolean checkBatteryBeforeOTA() {
        // Only bedside-light statuses are checked. For example, battery 85 passes on its own, 60
        // passes only while charging, and 49 never passes; every other status type passes.
        if (mDeviceInfo != null && mDeviceInfo.status instanceof BedsideLightDeviceStatus) {
            BedsideLightDeviceStatus deviceStatus = (BedsideLightDeviceStatus) mDeviceInfo.status;
            LogUtil.d(TAG, "当前设备电量：" + deviceStatus.battery + ", 充电中: " + deviceStatus.charging);
            return deviceStatus.battery >= 85 || (deviceStatus.battery >= 50 && deviceStatus.charging);
        }
        return true;
    }

    /**
     * 检查是否有定时任务正在进行或已暂停，如果有返回false
     *
     * @return true 可以进行OTA
     */
    private boolean checkTimerBeforeOTA() {
        // Null info or status, or a device without timer support, passes; otherwise a started or
        // paused timer blocks the update until the timer dialog cancels it.
        if (mDeviceInfo != null && mDeviceInfo.status != null) {
            DeviceStatus deviceStatus = mDeviceInfo.status;
            if (!deviceStatus.isSupportTimer) {
                return true;
            }
            TimerState timerState = deviceStatus.timerState;
            return timerState != TimerState.STARTED && timerState != TimerState.PAUSED;
        }
        return true;
    }

    /**
     * 检测升级前亮度要求
     *
     * @return true亮度是否满足要求，可以发起OTA升级
     */
    private boolean checkBrightnessBeforeOTA() {
        if (mDeviceInfo != null) {
            DeviceStatus status = mDeviceInfo.status;
            if (status != null) {
                // Fails only when the config has a positive maxBrightness, the light is on and
                // userBrightness is below 30. For example, on at 20 fails, on at 30 passes, and
                // off at 5 passes; a missing info, status or config always passes.
                if (mConfig != null && mConfig.maxBrightness > 0 && !(status.userBrightness >= 30) && status.switchOn) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Whichever button is pressed, the activity finishes afterwards; the positive button first
     * opens the Bluetooth settings. The fully qualified util class is used because another
     * BluetoothUtil is imported.
     */
    private void showOpenBluetoothDialog() {
        dismissOpenBluetoothDialog();
        mOpenBluetoothDialog = ConfirmDialog.show(this, getString(R.string.open_bluetooth), null, getString(R.string.open), getString(android.R.string.cancel),
                positive -> {
                    LogUtil.i(TAG, "On OpenBluetoothDialog dismiss!");
                    if (positive) {
                        com.meizu.smarthome.util.BluetoothUtil.startBluetoothSettingsActivity(OTAUpdateActivity.this);
                    }
                    finish();
                });
    }

    /**
     * Single OK button; its callback clears the field and finishes the activity, so the page is
     * left when a permission is missing.
     */
    private void showAllowPermissionDialog(String message) {
        dismissPermissionDialog();
        mAllowPermissionDialog = ConfirmDialog.show(this, message, null,
                getString(android.R.string.ok), null, dialog -> {
                    mAllowPermissionDialog = null;
                    LogUtil.i(TAG, "Dismiss AllowPermissionDialog. positive=" + dialog);
                    finish();
                });
    }

    /**
     * These dismiss helpers null their field after dismissing, so later show calls and onDestroy
     * do not act on a dialog that is already closed.
     */
    private void dismissGattOtaTipDialog() {
        if (mGattOtaTipDialog != null) {
            mGattOtaTipDialog.dismiss();
            mGattOtaTipDialog = null;
        }
    }

    private void dismissOpenBluetoothDialog() {
        if (mOpenBluetoothDialog != null) {
            mOpenBluetoothDialog.dismiss();
            mOpenBluetoothDialog = null;
        }
    }

    private void dismissPermissionDialog() {
        if (mAllowPermissionDialog != null) {
            mAllowPermissionDialog.dismiss();
            mAllowPermissionDialog = null;
        }
    }

    /**
     * Shown when back is pressed during a GATT update; OK only closes this dialog and does not
     * affect the update.
     */
    private void showGattOtaTipDialog() {
        dismissGattOtaTipDialog();
        mGattOtaTipDialog = ConfirmDialog.show(this, getString(R.string.txt_gatt_ota_tip), null,
                getString(android.R.string.ok), null, dialog -> dismissGattOtaTipDialog());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_update);
        setActionBar(getString(R.string.device_firmware_update));
        // Bound to the main looper, so dismissals posted from connection callbacks touch dialogs
        // on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        Intent extra = getIntent();
        // A null intent is replaced with an empty one, so each extra reads as null (or false for
        // the mesh flag) instead of throwing.
        if (extra == null) {
            extra = new Intent();
        }
        mDeviceId = extra.getStringExtra(KEY_DEVICE_ID);
        mDeviceName = extra.getStringExtra(KEY_DEVICE_NAME);
        mDeviceType = extra.getStringExtra(KEY_DEVICE_TYPE);
        mCurrentVersion = extra.getStringExtra(KEY_CURRENT_VERSION);
        mNewestVersion = extra.getStringExtra(KEY_NEWEST_VERSION);
        mDeviceModel = (DeviceModel) extra.getSerializableExtra(KEY_DEVICE_MODE);
        mIsMeshGroup = extra.getBooleanExtra(OTAUpdateActivity.KEY_IS_MESH_GROUP, false);

        // All views are looked up under root; the status container stays hidden until a non-idle
        // state is drawn.
        root = findViewById(R.id.root);
        mDeviceInfoLl = root.findViewById(R.id.update_device_info);
        mTitleView = root.findViewById(R.id.title);
        mImage = root.findViewById(R.id.icon);
        mCurrentVersionView = root.findViewById(R.id.current_version);
        mNewestVersionView = root.findViewById(R.id.newest_version);
        mNewestView = root.findViewById(R.id.newest);
        mUpdateTitleView = root.findViewById(R.id.update_title);
        mUpdateContentView = root.findViewById(R.id.update_content);
        mUpdateStateContainer = root.findViewById(R.id.update_state_container);
        // Lets a long changelog scroll inside its TextView instead of growing the layout.
        mUpdateContentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        mUpdateStateContainer.setVisibility(View.GONE);

        mTipBackgroundView = root.findViewById(R.id.tip_background);
        mStartBtn = root.findViewById(R.id.start_btn);
        mStartBtn.setOnClickListener(this);
        // The intent values show at once; the fetched values that arrive later from loadAndShow
        // may replace them.
        mCurrentVersionView.setText(mCurrentVersion);
        mNewestVersionView.setText(mNewestVersion);
        mTitleView.setText(mDeviceName);
        loadAndShow(mDeviceId);
    }

    /**
     * Starts three independent async loads: the device info (which also builds the manager, checks
     * Bluetooth prerequisites and then fetches the newest version), plus two current-version
     * lookups. Their completion order is not fixed, which is why showCurrentVersion guards against
     * an empty value replacing a real one.
     */
    private void loadAndShow(String deviceId) {
        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((vm, deviceInfo) -> {
            vm.mDeviceInfo = deviceInfo;
            // The config is derived from the device info and may be null; the image then falls
            // back to the default device icon.
            DeviceConfigBean configBean = vm.mConfig = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            if (configBean == null || configBean.iconUrl == null) {
                vm.mImage.setImageResource(R.drawable.icon_device);
            } else {
                vm.mImage.setErrorDrawableId(R.drawable.icon_device);
                vm.mImage.setUriWithPlaceHolder(Uri.parse(configBean.iconUrl), R.drawable.icon_device);
            }
            // Must run after mConfig is set, because the manager type depends on the config, and
            // the Bluetooth checks and the newest-version fetch below both depend on that manager
            // type.
            setupOtaManager();
            if (vm.mOTAManager instanceof GattOTAManager) {
                // Only GATT managers need the Bluetooth and location permissions and an enabled
                // adapter. When both permissions are missing, the Bluetooth message is shown; a
                // disabled adapter shows the open-Bluetooth dialog.
                PermissionUtil.requestBluetoothPermission(vm, false, vm.mLivedRef.createOneshotAction2((v1, isBlueOk, isLocationOk) -> {
                    if (!isBlueOk || !isLocationOk) {
                        v1.showAllowPermissionDialog(getString(!isBlueOk ? R.string.please_open_blue_permission : R.string.please_open_location_permission));
                        return;
                    }
                    if (!BluetoothUtil.get(v1).isEnabled()) {
                        v1.showOpenBluetoothDialog();
                    }
                }));
            }
            // The flag is true only for a SingleOTAManager. The result value is ignored and only
            // the bean is passed on, so a null bean leaves the newest-version views unchanged.
            OTAManager.fetchNewestVersion(deviceId, vm.mOTAManager instanceof SingleOTAManager,
                    mLivedRef.createOneshotAction2((v0, result, ota) -> v0.showNewestVersion(ota)));
        }));
        // This lookup also yields a DeviceInfo, so its result can update the title; the fetch
        // below passes null and changes only the version.
        OTAManager.getCurrentVersion(deviceId,
                this.mLivedRef.createOneshotAction3((v, enabled, currentVersion, deviceInfo1) ->
                        v.showCurrentVersion(currentVersion, deviceInfo1)));
        OTAManager.fetchCurrentVersion(deviceId,
                this.mLivedRef.createOneshotAction2((v, enabled, currentVersion) ->
                        v.showCurrentVersion(currentVersion, null)));
    }

    /**
     * The null guard makes repeat calls no-ops, so the listeners are registered only once. The
     * chip type falls back to 0 without a config.
     */
    private void setupOtaManager() {
        if (mOTAManager == null) {
            boolean isBleControl = mConfig != null && mConfig.isBleControl();
            mOTAManager = OTAManager.from(isBleControl, mConfig != null ? mConfig.chipType : 0, mIsMeshGroup);
            //设备已在升级中时直接展示升级状态
            if (mOTAManager.isUpdating(mDeviceId)) {
                // A device already in an update opens straight into the updating view, so the
                // progress from the listeners registered next has a bar to fill.
                changeState(STATE_UPDATING);
            }
            // Registered under mDeviceId; each listener also filters by device id itself and holds
            // the activity only weakly.
            mUpdateProgressCallback = createOTAProgressListener(mDeviceId, this);
            mOTAManager.registerUpdateProgressCallback(mDeviceId, mUpdateProgressCallback);
            mUpdateResultCallback = createOTAUpdateListener(mDeviceId, this);
            mOTAManager.registerUpdateResultCallback(mDeviceId, mUpdateResultCallback);
        }
    }

    /**
     * Accepts the new value if nothing is shown yet or if the new value is non-empty. For example,
     * null or an empty string never replaces "1.2", but anything may replace an empty one. The
     * title changes only when a DeviceInfo with a non-null name is given.
     */
    private void showCurrentVersion(String currentVersion, @Nullable DeviceInfo deviceInfo) {
        String lastVersion = this.mCurrentVersion;
        if (lastVersion == null || lastVersion.length() <= 0 || (currentVersion != null && currentVersion.length() > 0)) {
            this.mCurrentVersion = currentVersion;
            this.mCurrentVersionView.setText(currentVersion);
            if (deviceInfo != null) {
                String deviceName = deviceInfo.deviceName;
                if (deviceName != null) {
                    this.mTitleView.setText(deviceName);
                    return;
                }
                return;
            }
            return;
        }
        Log.i(TAG, "Ignore change current show version to: '" + currentVersion + "' from: " + lastVersion);
    }

    /**
     * A null bean is ignored; otherwise it is stored for startOTA, and its version and description
     * are shown.
     */
    private void showNewestVersion(OtaInfoBean newestVersionInfo) {
        if (newestVersionInfo != null) {
            String newestVersion = newestVersionInfo.firmwareVersion;
            mNewestVersion = newestVersion;
            mNewestVersionInfo = newestVersionInfo;
            mNewestVersionView.setText(newestVersion);
            String description = newestVersionInfo.desc;
            if (description != null) {
                // Turns the two characters backslash and n into a real line break, so a text sent
                // as "a\nb" displays on two lines.
                description = description.replace("\\n", "\n");
            }
            mUpdateContentView.setText(description);
        }
    }

    /**
     * Only GATT managers report scans. Each call replaces the previous listener: scan start shows
     * the connect tip, and any scan result, success or not, closes it 1500 ms later on the main
     * thread.
     */
    private void listenScanState() {
        if (mOTAManager instanceof GattOTAManager) {
            ((GattOTAManager) mOTAManager).setOnScanListener(new GattOTAManager.OnScanListener() {
                @Override
                public void onStartScan() {
                    showConnectTip();
                }

                @Override
                public void onScanResult(boolean isSuccess) {
                    Observable.timer(1500L, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                            .subscribe(mLivedRef.createOneshotAction1((activity, l) -> this.dismissConnectTipDelayed(activity, l)));
                }

                // The activity and tick arguments are unused; the dismissal acts through the
                // enclosing instance.
                private void dismissConnectTipDelayed(OTAUpdateActivity activity, Long l) {
                    dismissConnectTipDialog();
                }
            });
        }
    }


    /**
     * 展示蓝牙链接提示 mesh网络或BLE直控
     */
    private void showConnectTip() {
        // Returns early while the tip is showing, so repeated scan starts do not stack dialogs.
        // Sensors get their own text left-aligned; other devices get the distance text centred.
        if (mConnectTipDialog != null && mConnectTipDialog.isShowing()) {
            return;
        }
        if (DeviceCategoryManager.isSensor(mDeviceModel)) {
            showConnectTipDialog(getString(R.string.sensor_ota_tips), false);
        } else {
            showConnectTipDialog(getString(R.string.please_sure_low_5m), true);
        }
    }

    /**
     * Not cancelable and without buttons, so only dismissConnectTipDialog closes it, either after
     * a scan result or in onDestroy.
     */
    private void showConnectTipDialog(String text, boolean centerText) {
        dismissConnectTipDialog();
        View view = LayoutInflater.from(this).inflate(R.layout.layout_sensor_ota_tips, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppAlertDialog);
        AlertDialog dialog = builder
                .setTitle(getString(R.string.txt_tip))
                .setCancelable(false)
                .setView(view)
                .create();
        TextView content = view.findViewById(R.id.tv_content);
        content.setGravity(centerText ? Gravity.CENTER : Gravity.CENTER_VERTICAL | Gravity.START);
        content.setText(text);
        dialog.show();
        mConnectTipDialog = dialog;
    }

    private void dismissConnectTipDialog() {
        if (mConnectTipDialog != null) {
            mConnectTipDialog.dismiss();
            mConnectTipDialog = null;
        }
    }

    /**
     * Skipped for sensors; not cancelable, and closed either by its OK button or by
     * onTipDialogDismiss after a reconnect.
     */
    private void showTipDialog() {
        if (mTipDialog != null && mTipDialog.isShowing()) {
            return;
        }
        if (DeviceCategoryManager.isSensor(mDeviceModel)) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppAlertDialog)
                .setTitle(getString(R.string.txt_tip))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        TextView content = new TextView(this);
        content.setText(getString(R.string.txt_ota_tip));
        // 25 dp horizontal padding on each side, converted to pixels for this screen's density.
        content.setPadding(ViewUtil.dpToPx(this, 25.0F), 0, ViewUtil.dpToPx(this, 25.0F), 0);
        content.setGravity(Gravity.START);
        content.setTextSize(16.0F);
        dialog.setView(content);
        dialog.show();
        mTipDialog = dialog;
    }

    /**
     * 处理OnOTAProgressListener回调的，当前升级的进度
     *
     * @param progress 当前升级百分比
     */
    private void showUpdatingProgress(int progress) {
        Log.d(TAG, "showUpdatingProgress: " + progress);
        // Null outside the updating layout, for example after a failure has replaced it, so late
        // progress values are ignored there.
        if (mCircleProgressBar != null) {
            mCircleProgressBar.setProgress(progress);
        }
    }

    /**
     * From idle or failed it starts an update; in the succeeded state the button reads finished
     * and a tap closes the page; in the updating state a tap does nothing.
     */
    private void startOTA() {
        Log.i(TAG, "startOTA");
        if (mUpdateState == STATE_IDLE || mUpdateState == STATE_UPDATE_FAILED) {
            //如果当前是空闲或，更新失败的状态
            if (mNewestVersionInfo == null) {
                Log.e(TAG, "OnClick update btn But NewestVersionInfo is null");
                return;
            }
            //如果是蓝牙升级
            if (mOTAManager instanceof GattOTAManager) {
                // The GATT path sets the state and draws the view itself, and passes a connection
                // listener to the manager.
                startGattOTA();
                return;
            }

            //非蓝牙升级发起ota
            if (changeState(STATE_UPDATING)) {
                // changeState returns false when the page is already updating, so a second tap
                // cannot start a second update; RESULT_TRYING stays until a result replaces it.
                setResult(RESULT_TRYING);
                mOTAManager.startUpdate(mDeviceId, mNewestVersionInfo, null);
            }
        } else if (mUpdateState == STATE_UPDATE_SUCCEED) {
            finish();
        }
    }

    /**
     * Guards against a second start. It sets the state directly and draws the updating view
     * through setUpdateStyle instead of changeState.
     */
    private void startGattOTA() {
        if (mUpdateState == STATE_UPDATING) {
            LogUtil.i(TAG, "changeState already in state: " + STATE_UPDATING);
            return;
        }
        mUpdateState = STATE_UPDATING;
        setUpdateStyle();
        setResult(RESULT_TRYING);
        mOTAManager.startUpdate(mDeviceId, mNewestVersionInfo, new OTAManager.ISingleMeshConnectListener() {
            @Override
            public void connected() {
                LogUtil.i(TAG, "bluetooth gatt connected: start gatt ota");
            }

            @Override
            public void connectSuccess() {
                if (mOTAManager instanceof GattOTAManager) {
                    LogUtil.w(TAG, "bluetooth gatt re_connectSuccess");
                    // Keeps the tip up for at least 2000 ms after startTipTime. For example, 500
                    // ms elapsed posts the dismissal 1500 ms later, while 2500 ms elapsed posts it
                    // at once; both go through mHandler to reach the main thread.
                    long delayTime = System.currentTimeMillis() - startTipTime;
                    if (delayTime >= 2000) {
                        mHandler.post(this::dismissTipNow);
                    } else {
                        mHandler.postDelayed(this::dismissTipDelayed, 2000 - delayTime);
                    }
                }
            }

            @Override
            public void onDisConnected() {

            }

            // Both helpers do the same thing and differ only in which post calls them.
            private void dismissTipNow() {
                onTipDialogDismiss();
            }

            private void dismissTipDelayed() {
                onTipDialogDismiss();
            }

            @Override
            public void onTimer() {

            }
        });
    }

    /**
     * Dismisses without nulling the field; showTipDialog builds a new dialog later because this
     * one is no longer showing.
     */
    private void onTipDialogDismiss() {
        if (mTipDialog != null && mTipDialog.isShowing()) {
            mTipDialog.dismiss();
        }
    }

    /**
     * Draws the same view as changeState's updating branch, including the fresh progress bar, so
     * the two must be kept in step.
     */
    private void setUpdateStyle() {
        ViewGroup container = mUpdateStateContainer;
        mStartBtn.setEnabled(false);
        mStartBtn.setText(R.string.updating);
        mUpdateTitleView.setVisibility(View.GONE);
        mUpdateContentView.setVisibility(View.GONE);
        mNewestView.setVisibility(View.VISIBLE);
        mNewestVersionView.setVisibility(View.VISIBLE);
        container.removeAllViews();
        View stateView = getLayoutInflater().inflate(R.layout.layout_updating, container, false);
        container.setVisibility(View.VISIBLE);
        container.addView(stateView);
        mCircleProgressBar = stateView.findViewById(R.id.circle_bar);
    }

    /**
     * Sets the failed state and draws the same view as changeState's failed branch.
     */
    private void setFailStyle() {
        mUpdateState = STATE_UPDATE_FAILED;
        ViewGroup container = mUpdateStateContainer;
        mStartBtn.setEnabled(true);
        mStartBtn.setText(R.string.retry);
        mUpdateTitleView.setVisibility(View.GONE);
        mUpdateContentView.setVisibility(View.GONE);
        mNewestView.setVisibility(View.VISIBLE);
        mNewestVersionView.setVisibility(View.VISIBLE);
        container.removeAllViews();
        View stateView = getLayoutInflater().inflate(R.layout.layout_update_failed, container, false);
        container.setVisibility(View.VISIBLE);
        container.addView(stateView);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home arrow goes through onBackPressed, so it is blocked during a GATT update too;
        // every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (isDisallowBack()) {
            showGattOtaTipDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Back is blocked only while a GATT update runs; pages using other manager types may be left
     * during an update.
     */
    private boolean isDisallowBack() {
        return mUpdateState == STATE_UPDATING && mOTAManager instanceof GattOTAManager;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLivedRef.clear();
        // Drops any tip dismissal still pending from connectSuccess, so none runs after destroy.
        mHandler.removeCallbacksAndMessages(null);
        dismissConnectTipDialog();
        dismissPermissionDialog();
        dismissOpenBluetoothDialog();
        dismissGattOtaTipDialog();

        if (mTipDialog != null) {
            mTipDialog.dismiss();
            mTipDialog = null;
        }
        if (mBrightnessTipDialog != null) {
            mBrightnessTipDialog.dismiss();
            mBrightnessTipDialog = null;
        }
        if (mTimerTipDialog != null) {
            mTimerTipDialog.dismiss();
            mTimerTipDialog = null;
        }
        if (mBatteryTipDialog != null) {
            mBatteryTipDialog.dismiss();
            mBatteryTipDialog = null;
        }

        //解注册升级进度回调
        if (mUpdateProgressCallback != null) {
            // mOTAManager is non-null here, because setupOtaManager creates the callbacks only
            // after the manager is assigned.
            mOTAManager.unRegisterUpdateProgressCallback(mUpdateProgressCallback);
            mUpdateProgressCallback = null;
        }
        //解注册升级结果回调
        if (mUpdateResultCallback != null) {
            mOTAManager.unRegisterUpdateResultCallback(mUpdateResultCallback);
            mUpdateResultCallback = null;
        }
        // The stop call is made only for GATT managers, after both listeners are unregistered.
        if (mOTAManager instanceof GattOTAManager) {
            ((GattOTAManager) mOTAManager).stop();
        }
    }

    /**
     * Result 0 means success; any other value, for example -1, sets RESULT_ERROR and shows the
     * retry view.
     */
    private void onUpdateResult(int result) {
        Log.i(TAG, "OTAManager update result: " + result + ", deviceId=" + mDeviceId + ", type=" + mDeviceType);
        if (result == 0) {
            setResult(RESULT_OK);
            changeState(STATE_UPDATE_SUCCEED);
        } else {
            setResult(RESULT_ERROR);
            changeState(STATE_UPDATE_FAILED);
        }
    }

    /**
     * Information only; the user must raise the brightness and tap the button again.
     */
    private void showBrightnessTipDialog() {
        if (mBrightnessTipDialog != null && mBrightnessTipDialog.isShowing()) {
            return;
        }
        Log.i(TAG, "showBrightnessTipDialog");
        mBrightnessTipDialog = ConfirmDialog.show(this,
                getString(R.string.ota_light_tip),
                null,
                getString(android.R.string.ok), null,
                (dialog) -> {
                    Log.i(TAG, "brightnessTipDialog dismissed");
                });
    }

    /**
     * The positive button cancels the timer and calls startOTA directly, which skips the battery
     * check that would have come next.
     */
    private void showTimerTipDialog() {
        if (mTimerTipDialog != null && mTimerTipDialog.isShowing()) {
            return;
        }
        Log.i(TAG, "showTimerTipDialog");
        mTimerTipDialog = ConfirmDialog.show(this,
                getString(R.string.ota_timer_tip),
                null,
                getString(R.string.update), getString(android.R.string.cancel),
                (dialog) -> {
                    if (dialog) {
                        // Passed with a null callback; startOTA runs without waiting for the
                        // cancel to finish.
                        TimerManager.cancel(mDeviceId, null);
                        this.startOTA();
                    }
                });
    }

    /**
     * Single button that only logs; the user must charge the device and tap again.
     */
    private void showBatteryTipDialog() {
        if (mBatteryTipDialog != null && mBatteryTipDialog.isShowing()) {
            return;
        }
        Log.i(TAG, "showBatteryTipDialog");
        mBatteryTipDialog = ConfirmDialog.show(this,
                getString(R.string.txt_battery_tip),
                null,
                getString(R.string.btn_ok), null,
                (dialog) -> {
                    if (dialog) {
                        Log.i(TAG, "batteryTipDialog dismissed");
                    }
                });
    }

    /**
     * Returns false and draws nothing when the state is unchanged. Otherwise the field is updated
     * before drawing, so callers can use the return value to start work only once.
     */
    private boolean changeState(int newState) {
        if (mUpdateState == newState) {
            Log.i(TAG, "changeState already in state: " + newState);
            return false;
        }
        mUpdateState = newState;
        ViewGroup container = mUpdateStateContainer;
        switch (newState) {
            // Covers STATE_IDLE and any unknown value, and resets the progress bar to null.
            default: {
                mStartBtn.setEnabled(true);
                mStartBtn.setText(R.string.update_now);
                mUpdateTitleView.setVisibility(View.VISIBLE);
                mUpdateContentView.setVisibility(View.VISIBLE);
                mNewestView.setVisibility(View.VISIBLE);
                mNewestVersionView.setVisibility(View.VISIBLE);
                container.removeAllViews();
                container.setVisibility(View.GONE);
                mCircleProgressBar = null;
                break;
            }
            case STATE_UPDATING: {
                mStartBtn.setEnabled(false);
                mStartBtn.setText(R.string.updating);
                mUpdateTitleView.setVisibility(View.GONE);
                mUpdateContentView.setVisibility(View.GONE);
                mNewestView.setVisibility(View.VISIBLE);
                mNewestVersionView.setVisibility(View.VISIBLE);
                container.removeAllViews();
                View stateView = getLayoutInflater().inflate(R.layout.layout_updating, container, false);
                container.setVisibility(View.VISIBLE);
                container.addView(stateView);
                mCircleProgressBar = stateView.findViewById(R.id.circle_bar);
                break;
            }
            case STATE_UPDATE_FAILED: {
                mStartBtn.setEnabled(true);
                mStartBtn.setText(R.string.retry);
                mUpdateTitleView.setVisibility(View.GONE);
                mUpdateContentView.setVisibility(View.GONE);
                mNewestView.setVisibility(View.VISIBLE);
                mNewestVersionView.setVisibility(View.VISIBLE);
                container.removeAllViews();
                View stateView = getLayoutInflater().inflate(R.layout.layout_update_failed, container, false);
                container.setVisibility(View.VISIBLE);
                container.addView(stateView);
                break;
            }
            case STATE_UPDATE_SUCCEED: {
                mStartBtn.setEnabled(true);
                mStartBtn.setText(R.string.finished);
                mUpdateTitleView.setVisibility(View.GONE);
                mUpdateContentView.setVisibility(View.GONE);
                mNewestView.setVisibility(View.GONE);
                mNewestVersionView.setVisibility(View.GONE);
                container.removeAllViews();
                View stateView = getLayoutInflater().inflate(R.layout.layout_update_succeed, container, false);
                container.setVisibility(View.VISIBLE);
                container.addView(stateView);
                // After success, the newest version is shown as the current one.
                mCurrentVersionView.setText(mNewestVersion);
                break;
            }
        }
        return true;
    }

    /**
     * Static so the listener holds the activity only through a weak reference; progress is dropped
     * when the activity is gone, destroyed, finishing, or the report is for another device.
     */
    private static OTAManager.OnOTAProgressListener createOTAProgressListener(final String finalDeviceId, OTAUpdateActivity activity) {
        WeakReference<OTAUpdateActivity> reference = new WeakReference<>(activity);
        return (deviceId, progress) -> {
            OTAUpdateActivity r = reference.get();
            if (r != null
                    && !r.isDestroyed()
                    && !r.isFinishing()
                    && Objects.equals(deviceId, finalDeviceId)) {
                r.showUpdatingProgress(progress);
            }
        };
    }

    private static OTAManager.OnOTAUpdateListener createOTAUpdateListener(final String deviceId, OTAUpdateActivity activity) {
        WeakReference<OTAUpdateActivity> reference = new WeakReference<>(activity);
        return new OTAManager.OnOTAUpdateListener() {
            @Override
            public void onOTAUpdateStart(String deviceId) {
            }

            @Override
            public void onOTAUpdateResult(String targetId, String targetType, int result) {
                OTAUpdateActivity r = reference.get();
                // targetId is compared with the captured device id; the same-named parameter of
                // onOTAUpdateStart shadows it only inside that empty method.
                if (r != null
                        && !r.isDestroyed()
                        && !r.isFinishing()
                        && (Objects.equals(targetId, deviceId))) {
                    r.onUpdateResult(result);
                }
            }
        };
    }
}
