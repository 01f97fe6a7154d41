/*
 * Builds and runs the settings screen for one smart-home device: renaming, moving rooms, on/off
 * toggles, extra rows for curtain and smart-switch models, a desktop shortcut, a firmware update
 * check and device deletion. onCreate inflates the XML preferences, reads the arguments, adds rows
 * for the device model and then asks DeviceManager for the device info. onGetDeviceInfo fills in
 * the rows, picks an OTA manager, may start a version check and registers for OTA progress.
 * Toggles go through onPreferenceChange and row taps through onPreferenceTreeClick. Their
 * asynchronous results come back through mLivedRef one-shot actions. mViewInitiated blocks all
 * user input until the first device info has been applied.
 */
package com.meizu.smarthome.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.meizu.common.preference.SwitchPreference;
import com.meizu.smarthome.AutoTestActivity;
import com.meizu.smarthome.DebugActivity;
import com.meizu.smarthome.DeviceUserHelpActivity;
import com.meizu.smarthome.OTAUpdateActivity;
import com.meizu.smarthome.QuickDeviceDetailActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.RemoteControlListActivity;
import com.meizu.smarthome.SelectRoomActivity;
import com.meizu.smarthome.activity.CurtainChangeDirectionActivity;
import com.meizu.smarthome.activity.CurtainPickStyleActivity;
import com.meizu.smarthome.activity.TimingListActivity;
import com.meizu.smarthome.activity.smartswitch.SmSwitchDetailActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.OtaInfoBean;
import com.meizu.smarthome.bean.RoomBean;
import com.meizu.smarthome.bean.SwitchPanelInfo;
import com.meizu.smarthome.bean.status.CurtainDeviceStatus;
import com.meizu.smarthome.bean.status.SwitchDeviceStatus;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.dialog.EditDeviceNameDialog;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.CurtainDeviceManager;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.RoomManager;
import com.meizu.smarthome.manager.SmartSwitchManager;
import com.meizu.smarthome.manager.UsageStats;
import com.meizu.smarthome.manager.ota.MeshOTAManager;
import com.meizu.smarthome.manager.ota.OTAManager;
import com.meizu.smarthome.manager.ota.OTAManager.OnOTAUpdateListener;
import com.meizu.smarthome.manager.ota.SingleOTAManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.BitmapUtil;
import com.meizu.smarthome.util.ImageLoader;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.ShortcutUtils;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.util.VersionUtil;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.ColorPreferenceScreen;
import com.meizu.smarthome.view.RedPointPreference;

import flyme.support.v7.app.ShowAtBottomAlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * Listens for its own preference changes: every switch row it owns, whether from the XML or
 * created in code, registers this fragment as its change listener.
 */
@SuppressLint("LogNotTimber")
public class DeviceSettingFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    public static final String TAG = "SM_DeviceSettingFragment";
    /**
     * Request code for SelectRoomActivity; onActivityResult reads the chosen room from the
     * returned intent's "to_room_id" extra.
     */
    private static final int REQUEST_SELECT_ROOM = 1;
    /**
     * Request code for OTAUpdateActivity; any result other than RESULT_CANCELED triggers a fresh,
     * non-manual version check.
     */
    private static final int REQUEST_UPDATE_FIRMWARE = 2;
    // 暂时隐藏定时开关窗帘功能
    private static final Boolean CURTAIN_TIMING_ENABLED = false;

    /**
     * States of the firmware row. updateVersionPreference and checkFirmwareVersion write them;
     * onPreferenceTreeClick reads them to choose between ignoring a tap, opening the update screen
     * and starting a manual check.
     */
    private static final int VERSION_IDLE = 0;
    private static final int VERSION_CHECKING = 1;
    private static final int VERSION_HAS_NEW = 2;
    private static final int VERSION_IS_NEWEST = 3;
    private static final int VERSION_UPDATING = 4;
    // 显示当前版本
    private static final int VERSION_SHOW_CURRENT = 5;
    private static final int VERSION_CHECK_FAILED = 6;


    /**
     * Source of the one-shot callbacks bound to this fragment that the manager calls use to
     * deliver their results; onDestroy clears it, and the version-check path skips its update when
     * get() yields null.
     */
    private final LivedRef<DeviceSettingFragment> mLivedRef = new LivedRef<>(this);
    private PreferenceScreen mRootPref;
    /**
     * Curtain rows and the wall-temperature switch are added to this group, while smart-switch
     * rows go straight to mRootPref.
     */
    private PreferenceGroup mControlGroup;
    private PreferenceScreen mCurtainOpenStylePref;
    private PreferenceScreen mDeviceNamePref;
    private PreferenceScreen mDeviceRoomPref;
    private SwitchPreference mFadeStatePref;
    private PreferenceScreen mAddDesktopShortcut;
    private PreferenceScreen mSmartControlManagement;
    private PreferenceScreen mUserHelp;
    /**
     * Firmware row; its summary and red point always mirror mVersionState after
     * updateVersionPreference runs.
     */
    private RedPointPreference mCheckUpdate;
    /**
     * Row that starts device deletion after a confirm dialog.
     */
    private ColorPreferenceScreen mDeleteDevice;
    /**
     * Created only when mIotName is "21L1" and stays null otherwise, which is why the update code
     * checks it for null.
     */
    private PreferenceScreen mCurtainReversePref;
    private PreferenceScreen mDeleteTripPref;
    /**
     * Curtain manual-start switch; it has no cached field, so onSetSwitchStateResult only reverts
     * it on failure.
     */
    private SwitchPreference mManualStartEnablePref;
    private PreferenceScreen mTimingOpenCurtainPref;
    /**
     * Created only for mIotName "21J8" or "21JD", like the three rows below it; null for every
     * other model.
     */
    private SwitchPreference mSwitchMemoryPref;
    private SwitchPreference mSwitchLedPref;
    private Preference mSwitchSettingPref;
    private PreferenceScreen mTimingPref;
    /**
     * Created lazily in onGetDeviceInfo the first time the device reports wall-gear temperature
     * support.
     */
    private SwitchPreference mWallTemperaturePref;
    private PreferenceScreen mAutoTest;
    /**
     * Device icon scaled to 100x100 once the config's icon URL has loaded; null until then, and
     * the shortcut falls back to the bundled drawable.
     */
    private Bitmap mDeviceIcon;
    private String mDeviceId;
    private String mDeviceName;
    private String mDeviceType;
    private String mIotName;
    /**
     * Room the device is currently in; it is passed as the source room to
     * RoomManager.setDeviceRoom and SelectRoomActivity.
     */
    private long mDeviceRoomId;
    /**
     * Config from the last onGetDeviceInfo call; its icon URL is compared with the new one to
     * decide whether to reload the icon.
     */
    private DeviceConfigBean mConfig;
    /**
     * Last state the device confirmed; it changes only on a result of 0 in onSetSwitchStateResult
     * or when new device info arrives.
     */
    private boolean mFadeState;
    private boolean mWallGearTempSwitchOn;
    // 断电记忆
    private boolean mMemory;
    // 智能开关 提示灯
    private boolean mLed;
    /**
     * Copied from info.isGroup; it selects MeshOTAManager and is passed to OTAUpdateActivity.
     */
    private boolean mIsMeshEnable;
    /**
     * Dialog references kept so a second tap does not stack another dialog, and so onDestroy can
     * dismiss any that are still showing.
     */
    private Dialog mAddShortcutFailedDialog;
    private Dialog mAskAddShortcutDialog;
    private Dialog mDeviceDeleteDialog;
    private Dialog mDeviceRenameDialog;
    private OnOTAUpdateListener mOTAUpdateCallback;
    /**
     * Keeps registerOTAUpdating from registering a second listener when device info arrives again;
     * onDestroy resets it.
     */
    private boolean mRegisteredOTAUpdate;
    /**
     * Cancelled and cleared in onDestroy.
     */
    private Toast mErrorToast;
    /**
     * Current firmware version from the last completed check; null means it is unknown, and
     * updateVersionPreference then falls back to idle.
     */
    @Nullable
    private String mCurrentVersion;
    /**
     * Newest firmware on offer from the last check; null when the fetch gave nothing.
     */
    @Nullable
    private OtaInfoBean mNewestVersion;
    /**
     * True when the last newest-version fetch returned a non-zero result; it only affects manual
     * checks.
     */
    private boolean mGetNewVersionFailed;
    /**
     * True between the OTA start and result callbacks, and also seeded from
     * mOTAManager.isUpdating; it overrides every other version state.
     */
    private boolean mVersionUpdating;
    /**
     * Current firmware row state, one of the VERSION_ constants.
     */
    private int mVersionState = VERSION_IDLE;
    /**
     * Pending 3-second timer that switches a "newest"/"failed" message back to the current
     * version; it is cancelled before each new check and in onDestroy.
     */
    private Subscription mChangeToShowCurrentSub;
    /**
     * Latest device info; the curtain and switch click handlers read its status.
     */
    @Nullable
    private DeviceInfo mDeviceInfo;
    /**
     * Becomes true once onGetDeviceInfo has applied real data; until then changes and clicks are
     * refused.
     */
    private boolean mViewInitiated;
    /**
     * OTA manager chosen per device in onGetDeviceInfo; while it is null, registerOTAUpdating does
     * nothing.
     */
    @Nullable
    private OTAManager mOTAManager;

    /**
     * Builds the OTA listener that is handed to the manager. It holds the fragment only through a
     * WeakReference, and it forwards an event only while the fragment is added and its activity is
     * neither finishing nor destroyed. The newVersion argument is dropped; the fragment re-checks
     * versions itself.
     */
    private static OnOTAUpdateListener createOTAUpdateCallback(DeviceSettingFragment fragment) {
        final WeakReference<DeviceSettingFragment> ref = new WeakReference<>(fragment);
        return new OnOTAUpdateListener() {
            @Override
            public void onOTAUpdateStart(String deviceId) {
                final DeviceSettingFragment fragment = ref.get();
                if (fragment != null && fragment.isAdded()) {
                    Activity activity = fragment.getActivity();
                    // Both handlers update preferences and may start a version check, so events
                    // for a dying activity are dropped here.
                    if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                        fragment.onOTAUpdateStart(deviceId);
                    }
                }
            }

            @Override
            public void onOTAUpdateResult(String deviceId, String newVersion, int result) {
                final DeviceSettingFragment fragment = ref.get();
                if (fragment != null && fragment.isAdded()) {
                    Activity activity = fragment.getActivity();
                    if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                        fragment.onOTAUpdateResult(deviceId, result);
                    }
                }
            }
        };
    }

    /**
     * Starts a version check for the UI. It returns early until onGetDeviceInfo has set
     * mDeviceType. It cancels any pending revert timer so that the timer cannot overwrite the
     * "checking" summary, then sets VERSION_CHECKING, which makes taps on the row ignored until
     * the result arrives.
     */
    private void checkFirmwareVersion(boolean manual) {
        if (mDeviceId == null || mDeviceType == null) {
            return;
        }
        if (mChangeToShowCurrentSub != null) {
            mChangeToShowCurrentSub.unsubscribe();
            mChangeToShowCurrentSub = null;
        }
        mVersionState = VERSION_CHECKING;
        // The red point is cleared while checking; updateVersionPreference sets it again if a
        // newer version is found.
        mCheckUpdate.setRedPoint(false);
        mCheckUpdate.setSummary(R.string.checking_update);
        checkFirmwareVersion(this, mDeviceId, mDeviceType, manual);
    }

    /**
     * For mIotName "21L1" only: removes the fade row and adds the curtain rows. Each row is added
     * only when its key is not yet in the group, so calling this again never adds duplicates.
     */
    private void initCurtainViewIfNeed() {
        if (!TextUtils.equals("21L1", mIotName)) {
            return;
        }
        mRootPref.removePreference(mFadeStatePref);
        PreferenceManager preferenceManager = getPreferenceManager();
        // CURTAIN_TIMING_ENABLED is false, so the timing row is never created and
        // mTimingOpenCurtainPref stays null; every later use of it checks for null.
        if (CURTAIN_TIMING_ENABLED && mControlGroup.findPreference("timing_open_curtain") == null) {
            mTimingOpenCurtainPref = preferenceManager.createPreferenceScreen(getContext());
            mTimingOpenCurtainPref.setKey("timing_open_curtain");
            mTimingOpenCurtainPref.setTitle(getContext().getString(R.string.txt_timing_open_or_close_curtain));
            mTimingOpenCurtainPref.setOrder(0);
            mControlGroup.addPreference(mTimingOpenCurtainPref);
        }
        if (mControlGroup.findPreference("manual_start_enable") == null) {
            mManualStartEnablePref = new SwitchPreference(getContext());
            mManualStartEnablePref.setKey("manual_start_enable");
            mManualStartEnablePref.setTitle(getContext().getString(R.string.txt_manual_start));
            mManualStartEnablePref.setSummary(R.string.setting_curtain_munual_start_summary);
            mManualStartEnablePref.setOrder(1);
            // Without this listener, toggling the row would not reach onPreferenceChange and no
            // device call would be made.
            mManualStartEnablePref.setOnPreferenceChangeListener(this);
            mControlGroup.addPreference(mManualStartEnablePref);
        }
        if (mControlGroup.findPreference("curtain_reverse") == null) {
            mCurtainReversePref = preferenceManager.createPreferenceScreen(getContext());
            mCurtainReversePref.setKey("curtain_reverse");
            mCurtainReversePref.setTitle(getContext().getString(R.string.txt_curtain_reverse));
            mCurtainReversePref.setOrder(2);
            mControlGroup.addPreference(mCurtainReversePref);
        }
        if (mControlGroup.findPreference("delete_trip") == null) {
            mDeleteTripPref = preferenceManager.createPreferenceScreen(getContext());
            mDeleteTripPref.setKey("delete_trip");
            mDeleteTripPref.setTitle(getString(R.string.txt_clear_curtain_trip_1));
            mDeleteTripPref.setOrder(2);
            mControlGroup.addPreference(mDeleteTripPref);
        }
        if (mRootPref.findPreference("curtain_open_style") == null) {
            mCurtainOpenStylePref = preferenceManager.createPreferenceScreen(getContext());
            mCurtainOpenStylePref.setKey("curtain_open_style");
            mCurtainOpenStylePref.setTitle(R.string.curtain_open_style);
            // The starting summary comes from CurtainDeviceManager; onCurtainStyleChange replaces
            // it later.
            mCurtainOpenStylePref.setSummary(CurtainDeviceManager.getCurtainStyle(mDeviceId));
            mCurtainOpenStylePref.setOrder(2);
            mRootPref.addPreference(mCurtainOpenStylePref);
        }
    }

    /**
     * Reads the device id and iot name from the arguments. The fragment must be created with an
     * arguments bundle, and any value set earlier through the setters is replaced here.
     */
    private void initData() {
        Bundle arguments = getArguments();
        mIotName = arguments.getString("iot_name");
        mDeviceId = arguments.getString("device_id");
    }

    /**
     * For mIotName "21J8" or "21JD": removes the fade row and adds, with orders 3 to 6 on the
     * root, the power-off memory and LED switches plus the key-setting and timing screens. The two
     * switches route to onPreferenceChange; the two screens are handled as taps in
     * onPreferenceTreeClick.
     */
    private void initSwitchViewIfNeed() {
        //判断是否是智能开关
        if (mIotName.equals("21J8") || mIotName.equals("21JD")) {
            if (mRootPref.findPreference("fade_on_off") != null) {
                mRootPref.removePreference(mRootPref.findPreference("fade_on_off"));
            }
            if (mRootPref.findPreference("off_memory") == null) {
                mSwitchMemoryPref = new SwitchPreference(getContext());
                mSwitchMemoryPref.setKey("off_memory");
                mSwitchMemoryPref.setTitle("断电记忆");
                mSwitchMemoryPref.setSummary("来电后，开关保持断电之前的状态");
                mSwitchMemoryPref.setOrder(3);
                mRootPref.addPreference(mSwitchMemoryPref);
                mSwitchMemoryPref.setOnPreferenceChangeListener(this);
            }
            if (mRootPref.findPreference("switch_light_tip") == null) {
                mSwitchLedPref = new SwitchPreference(getContext());
                mSwitchLedPref.setKey("switch_light_tip");
                mSwitchLedPref.setTitle("按键提示灯");
                mSwitchLedPref.setOrder(4);
                mRootPref.addPreference(mSwitchLedPref);
                mSwitchLedPref.setOnPreferenceChangeListener(this);
            }
            if (mRootPref.findPreference("switch_setting") == null) {
                mSwitchSettingPref = getPreferenceManager().createPreferenceScreen(getContext());
                mSwitchSettingPref.setKey("switch_setting");
                mSwitchSettingPref.setTitle("按键设置");
                mSwitchSettingPref.setOrder(5);
                mRootPref.addPreference(mSwitchSettingPref);
            }
            if (mRootPref.findPreference("timing") == null) {
                mTimingPref = getPreferenceManager().createPreferenceScreen(getContext());
                mTimingPref.setKey("timing");
                mTimingPref.setTitle("定时开关");
                mTimingPref.setOrder(6);
                mRootPref.addPreference(mTimingPref);
            }
        }
    }

    /**
     * Looks up the XML rows by key, so it must run after addPreferencesFromResource; the casts
     * assume the XML uses these preference types. It then lets the curtain and switch helpers
     * adjust the rows for the model.
     */
    private void initView() {
        mRootPref = (PreferenceScreen) findPreference("key_root");
        mControlGroup = (PreferenceGroup) findPreference("control_group");
        mDeviceNamePref = (PreferenceScreen) findPreference("device_name");
        mDeviceRoomPref = (PreferenceScreen) findPreference("device_room");
        mFadeStatePref = (SwitchPreference) findPreference("fade_on_off");
        mAutoTest = (PreferenceScreen) findPreference("auto_test");
        mSmartControlManagement = (PreferenceScreen) findPreference("smart_control_management");
        mAddDesktopShortcut = (PreferenceScreen) findPreference("add_desktop_shortcut");
        mUserHelp = (PreferenceScreen) findPreference("user_help");
        mCheckUpdate = (RedPointPreference) findPreference("device_firmware_update");
        mDeleteDevice = (ColorPreferenceScreen) findPreference("delete_device");
        // Registered before the model helpers run, so the listener is already set even if a helper
        // then removes the row from the screen.
        mFadeStatePref.setOnPreferenceChangeListener(this);
        initCurtainViewIfNeed();
        initSwitchViewIfNeed();
    }

    /**
     * Stores the outcome of both version fetches. fetchNewSucceed false marks a failed
     * newest-version lookup. It then recomputes the row, with manual deciding whether
     * "newest"/"failed" messages or the update screen appear.
     */
    private void onGetVersionInfo(String currentVersion, boolean fetchNewSucceed, OtaInfoBean newestVersion,
                                  boolean manual) {
        Log.i(TAG, "onGetVersionInfo. currentVersion=" + currentVersion + ", fetchNewSucceed=" + fetchNewSucceed
                + ", newestVersion=" + (newestVersion != null ? newestVersion.firmwareVersion : null) + ", munual="
                + manual);
        mCurrentVersion = currentVersion;
        mNewestVersion = newestVersion;
        mGetNewVersionFailed = !fetchNewSucceed;
        updateVersionPreference(manual);
    }

    /**
     * Only a result of 0 with a room updates the cached id, so the next move uses the new room as
     * its source; any other result leaves the old room and shows an error.
     */
    private void onMoveRoomResult(int result, RoomBean room) {
        if (result == 0 && room != null) {
            mDeviceRoomId = room.roomId;
            mDeviceRoomPref.setSummary(room.name);
        } else {
            showErrorTip(result);
        }
    }

    /**
     * The result code is not inspected: whether the update succeeded or failed, the updating flag
     * is cleared and a silent check refreshes the shown versions.
     */
    private void onOTAUpdateResult(String deviceId, int result) {
        mVersionUpdating = false;
        checkFirmwareVersion(false);
    }

    /**
     * Marks the update as running so updateVersionPreference shows VERSION_UPDATING and a tap
     * reopens the update screen.
     */
    private void onOTAUpdateStart(String deviceId) {
        mVersionUpdating = true;
        updateVersionPreference(false);
    }

    /**
     * On success the cached name changes too, because it is used as the shortcut title and passed
     * to OTAUpdateActivity.
     */
    private void onRenameResult(int result, String newName) {
        if (result == 0) {
            mDeviceNamePref.setSummary(newName);
            mDeviceName = newName;
        } else {
            showErrorTip(result);
        }
    }

    /**
     * 窗帘 清除行程的结果
     */
    private void onSampleResult(Integer result) {
        // A result of 0 disables the clear-trip row, since no trip is left; only
        // updateCurtainViews enables it again on later device info.
        if (result == 0) {
            Toast.makeText(getContext(), "操作成功！", Toast.LENGTH_SHORT).show();
            if (mDeleteTripPref != null) mDeleteTripPref.setEnabled(false);
        } else {
            showErrorTip(result);
        }
    }

    /**
     * targetState is the value that was requested. On a non-zero result the switch
     * is set back to the opposite value and an error shown. Only on result 0 is the cached field
     * for that switch updated.
     */
    private void onSetSwitchStateResult(SwitchPreference pref, int result, boolean targetState) {
        if (result != 0) {
            pref.setChecked(!targetState);
            showErrorTip(result);
        } else {
            // Matched by identity. The manual-start switch matches none of these branches, so on
            // success it keeps its toggled state without a cached field.
            if (pref == mFadeStatePref) {
                mFadeState = targetState;
            } else if (pref == mWallTemperaturePref) {
                mWallGearTempSwitchOn = targetState;
            } else if (pref == mSwitchMemoryPref) {
                mMemory = targetState;
            } else if (pref == mSwitchLedPref) {
                mLed = targetState;
            }
        }
    }

    /**
     * Registers the OTA listener once per fragment, and only after onGetDeviceInfo has chosen
     * mOTAManager; it is called at the end of every onGetDeviceInfo, and the flag blocks repeats.
     */
    private void registerOTAUpdating() {
        if (mDeviceId != null && !mRegisteredOTAUpdate) {
            if (mOTAManager != null) {
                mRegisteredOTAUpdate = true;
                mOTAUpdateCallback = createOTAUpdateCallback(this);
                mOTAManager.registerUpdateResultCallback(mDeviceId, mOTAUpdateCallback);
            }
        }
    }

    /**
     * Emits once after the given number of milliseconds on the main-thread scheduler, passing the
     * value to onNext through a one-shot action from mLivedRef.
     */
    private Subscription timer(long duration, final Action1<Long> onNext) {
        return Observable.timer(duration, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createOneshotAction1((fragment, value) -> onNext.call(value)));
    }

    /**
     * Sets up the curtain rows from a CurtainDeviceStatus. With any other status, manual start
     * shows checked and every row is disabled. Example: munualStartEnable 1, connected, hasTrip
     * false gives manual start checked and enabled, reverse enabled, clear-trip disabled.
     */
    private void updateCurtainViews() {
        if (null == mDeviceInfo) return;
        boolean enable = true;
        boolean connectState = false;
        boolean hasTrip = false;
        if (mDeviceInfo.status instanceof CurtainDeviceStatus) {
            //增加设备是否在线的判断
            CurtainDeviceStatus curtainDeviceStatus = (CurtainDeviceStatus) mDeviceInfo.status;
            // Only the value 1 counts as enabled; 0 or any other value shows the switch unchecked.
            enable = curtainDeviceStatus.munualStartEnable == 1;
            connectState = curtainDeviceStatus.connectState;
            hasTrip = curtainDeviceStatus.hasTrip;
        }
        if (mDeviceInfo.status instanceof CurtainDeviceStatus) {
            CurtainDeviceStatus curtainDeviceStatus = (CurtainDeviceStatus) mDeviceInfo.status;
            //是否拥有行程
            mDeleteTripPref.setEnabled(curtainDeviceStatus.hasTrip);
        }
        if (mTimingOpenCurtainPref != null) mTimingOpenCurtainPref.setEnabled(connectState);
        if (mManualStartEnablePref != null) {
            mManualStartEnablePref.setChecked(enable);
            mManualStartEnablePref.setEnabled(connectState);
        }
        if (mCurtainReversePref != null) mCurtainReversePref.setEnabled(connectState);
        //不存在行程不能点击，没有意义
        if (mDeleteTripPref != null) {
            // This final value decides clear-trip, so the row is usable only when the device is
            // online and has a recorded trip, whatever was set above.
            mDeleteTripPref.setEnabled(connectState && hasTrip);
        }
    }

    /**
     * 设置交互操作 断电记忆/提示灯
     */
    private void updateSmartSwitchView() {
        if (null == mDeviceInfo) return;
        // Defaults for a status that is not a SwitchDeviceStatus: memory checked, LED off and both
        // rows disabled.
        boolean enable = false;
        //断电记忆
        boolean memory = true;
        //状态灯
        boolean led = false;
        //设备在线或未绑定网关 才可以设置和读取设备的数据
        if (mDeviceInfo.status instanceof SwitchDeviceStatus) {
            //增加设备是否在线的判断
            SwitchDeviceStatus switchDeviceStatus = (SwitchDeviceStatus) mDeviceInfo.status;
            memory = switchDeviceStatus.memory;
            led = switchDeviceStatus.led;
            // Writable when the device is connected, or when no gateway is bound even if offline.
            // Example: connectState false with hasBindGateway false gives enabled; with
            // hasBindGateway true it gives disabled.
            enable = switchDeviceStatus.connectState || !switchDeviceStatus.hasBindGateway;
        }
        if (mSwitchMemoryPref != null) {
            mSwitchMemoryPref.setChecked(memory);
            mSwitchMemoryPref.setEnabled(enable);//设备可用
        }
        if (mSwitchLedPref != null) {
            mSwitchLedPref.setChecked(led);
            mSwitchLedPref.setEnabled(enable);
        }
    }

    /**
     * Maps the cached version data to mVersionState and the summary. An active update wins over
     * everything else. When both versions are known, a positive compare means a newer firmware
     * exists. When only the current version is known, a manual check reports failure or "newest".
     * When the current version is null, mVersionState goes back to idle.
     */
    private void updateVersionPreference(boolean manual) {
        boolean updating = mVersionUpdating;
        String currentVersion = mCurrentVersion;
        OtaInfoBean newestVersion = mNewestVersion;
        boolean getNewVersionFailed = mGetNewVersionFailed;
        RedPointPreference checkUpdate = mCheckUpdate;
        // An active update overrides whatever the version data says.
        if (updating) {
            mVersionState = VERSION_UPDATING;
        } else {
            // Both versions known: the state depends only on VersionUtil.compare, and manual picks
            // "newest" over just showing the current version.
            if (newestVersion != null && newestVersion.firmwareVersion != null && currentVersion != null) {
                if (VersionUtil.compare(newestVersion.firmwareVersion, currentVersion) > 0) {
                    mVersionState = VERSION_HAS_NEW;
                } else {
                    if (manual) {
                        mVersionState = VERSION_IS_NEWEST;
                    } else {
                        mVersionState = VERSION_SHOW_CURRENT;
                    }
                }
            } else if (currentVersion != null) {
                // Only the current version is known. A manual check reports a failed lookup first;
                // if there was no failure and no newest version, it says "newest". A silent check
                // just shows the current version.
                if (manual && getNewVersionFailed) {
                    mVersionState = VERSION_CHECK_FAILED;
                } else if (manual && newestVersion == null) {
                    mVersionState = VERSION_IS_NEWEST;
                } else {
                    mVersionState = VERSION_SHOW_CURRENT;
                }
            } else {
                mVersionState = VERSION_IDLE;
            }
        }
        int versionState = mVersionState;
        // "Newest" and "failed" are shown briefly. After 3000 ms the timer switches to "current
        // version is …", but only if there is still no newer version. Example: a manual check with
        // a failed lookup shows the failure, and 3 s later, with mNewestVersion null, shows the
        // current version.
        if (versionState == VERSION_IS_NEWEST || versionState == VERSION_CHECK_FAILED) {
            if (mChangeToShowCurrentSub != null) {
                mChangeToShowCurrentSub.unsubscribe();
                mChangeToShowCurrentSub = null;
            }
            int switchToShowCurrentMillis = 3000;
            // The callback reads the fields again rather than the earlier locals, because a new
            // check may have replaced them within the 3 seconds.
            mChangeToShowCurrentSub = timer(switchToShowCurrentMillis, value -> {
                mChangeToShowCurrentSub = null;
                OtaInfoBean newestVersion1 = mNewestVersion;
                String currentVersion1 = mCurrentVersion;
                if (currentVersion1 != null && (newestVersion1 == null || (newestVersion1.firmwareVersion != null
                        && VersionUtil.compare(newestVersion1.firmwareVersion, currentVersion1) <= 0))) {
                    mVersionState = VERSION_SHOW_CURRENT;
                    checkUpdate.setSummary(getString(R.string.current_version_is, mCurrentVersion));
                }
            });
        }
        boolean redPoint = false;

        // Summary mapping by state: HAS_NEW shows the new-version text with a red point, UPDATING
        // shows "updating", SHOW_CURRENT shows the version string, CHECK_FAILED shows the failure
        // text, and IDLE or CHECKING fall to the plain "check update" text.
        versionState = mVersionState;
        if (versionState != VERSION_HAS_NEW) {
            if (versionState != VERSION_IS_NEWEST) {
                if (versionState != VERSION_UPDATING) {
                    if (versionState != VERSION_SHOW_CURRENT) {
                        if (versionState != VERSION_CHECK_FAILED) {
                            checkUpdate.setSummary(R.string.check_update);
                        } else {
                            checkUpdate.setSummary(R.string.failed_to_get_version_info);
                        }
                    } else {
                        checkUpdate.setSummary(getString(R.string.current_version_is, mCurrentVersion));
                    }
                } else {
                    checkUpdate.setSummary(R.string.updating);
                }
            } else if (manual) {
                checkUpdate.setSummary(R.string.version_is_newest);
            } else {
                checkUpdate.setSummary(getString(R.string.current_version_is, mCurrentVersion));
            }
        } else if (newestVersion != null) {
            checkUpdate.setSummary(R.string.find_new_version);
            redPoint = true;

            // After a manual check that finds a newer version, the update screen opens at once; a
            // failure to start it is only logged.
            if (manual) {
                Intent intent = OTAUpdateActivity.makeIntent(getContext(), mDeviceId, mDeviceName, mDeviceType,
                        mCurrentVersion, newestVersion.firmwareVersion, DeviceModel.parseByIotName(mIotName, false), mIsMeshEnable);
                try {
                    startActivityForResult(intent, REQUEST_UPDATE_FIRMWARE);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        }
        // Applied last so that every state path either sets or clears the red point.
        checkUpdate.setRedPoint(redPoint);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SELECT_ROOM:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    long toRoomId = data.getLongExtra("to_room_id", 0);
                    if (toRoomId != 0) {
                        RoomManager.setDeviceRoom(TAG, mDeviceId, mDeviceRoomId, toRoomId,
                                mLivedRef.createOneshotAction2((fragment, result, room) -> fragment.onMoveRoomResult(result, room)));
                    }
                }
                break;
            case REQUEST_UPDATE_FIRMWARE:
                if (resultCode != Activity.RESULT_CANCELED) {
                    checkFirmwareVersion(false);
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        long t0 = SystemClock.elapsedRealtime();
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.device_setting_preferences);
        initData();
        initView();
        if (!DebugActivity.showAutoTestEntry()) {
            mControlGroup.removePreference(mAutoTest);
        }
        if (!DebugActivity.showShortcutEntry()) {
            mControlGroup.removePreference(mAddDesktopShortcut);
        }
        DeviceManager.getDeviceInfo(mDeviceId, info -> onGetDeviceInfo(info, true));
        Log.i(TAG, "onCreate end. hash=" + hashCode() + ", cost=" + (SystemClock.elapsedRealtime() - t0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Updates the open-style summary; it ignores an empty style and devices without that row.
     */
    public void onCurtainStyleChange(String style) {
        if (mCurtainOpenStylePref != null && !TextUtils.isEmpty(style))
            mCurtainOpenStylePref.setSummary(style);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLivedRef.clear();
        if (mOTAUpdateCallback != null && mOTAManager != null) {
            mOTAManager.unRegisterUpdateResultCallback(mOTAUpdateCallback);
            mOTAUpdateCallback = null;
            mRegisteredOTAUpdate = false;
        }
        if (mChangeToShowCurrentSub != null) {
            mChangeToShowCurrentSub.unsubscribe();
            mChangeToShowCurrentSub = null;
        }
        if (mErrorToast != null) {
            mErrorToast.cancel();
            mErrorToast = null;
        }
        if (mDeviceRenameDialog != null) {
            mDeviceRenameDialog.dismiss();
            mDeviceRenameDialog = null;
        }
        if (mDeviceDeleteDialog != null) {
            mDeviceDeleteDialog.dismiss();
            mDeviceDeleteDialog = null;
        }
        if (mAddShortcutFailedDialog != null) {
            mAddShortcutFailedDialog.dismiss();
            mAddShortcutFailedDialog = null;
        }
        if (mAskAddShortcutDialog != null) {
            mAskAddShortcutDialog.dismiss();
            mAskAddShortcutDialog = null;
        }
    }

    /**
     * Applies device info; it may be called more than once, and checkVersion controls whether a
     * firmware check starts. A null info is ignored, which keeps input blocked if this is the
     * first call. A single-mesh iot name gets OTAManager.from with the config's chip type (0
     * without a config), group devices get the mesh manager, and all others get the single
     * manager.
     */
    public void onGetDeviceInfo(DeviceInfo info, boolean checkVersion) {
        if (info == null) {
            return;
        }
        mIsMeshEnable = info.isGroup;
        if (DeviceManager.isSingleMeshDevice(mIotName)) {
            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info);
            mOTAManager = OTAManager.from(true, config != null ? config.chipType : 0, false);
        } else if (mIsMeshEnable) {
            mOTAManager = MeshOTAManager.getInstance();
        } else {
            mOTAManager = SingleOTAManager.getInstance();
        }
        mViewInitiated = true;
        mDeviceInfo = info;
        mDeviceName = info.deviceName;
        mDeviceType = info.deviceType;
        mDeviceRoomId = info.roomId;
        // With no status, fade shows on but the device counts as offline, so fade, update and
        // smart-control rows are disabled.
        mFadeState = info.status == null || info.status.fadeState;
        boolean connectState = info.status != null && info.status.connectState;
        mVersionUpdating = mOTAManager.isUpdating(mDeviceId);
        mDeviceNamePref.setSummary(info.deviceName);
        mDeviceRoomPref.setSummary(info.room);
        mFadeStatePref.setChecked(mFadeState);
        mFadeStatePref.setEnabled(connectState);
        mCheckUpdate.setEnabled(connectState);
        mSmartControlManagement.setEnabled(connectState);
        // Support needs a non-empty wall-gear state plus DeviceManager.supportTemperature; only
        // the state "1" counts as on.
        boolean supportWallTemp = info.status != null && !TextUtils.isEmpty(info.status.wallGearTempSwitchState)
                && DeviceManager.supportTemperature(info);
        mWallGearTempSwitchOn = supportWallTemp && info.status != null && "1".equals(info.status.wallGearTempSwitchState);
        // Keeps the row's presence in step with support: it is removed when support goes away and
        // added once when support appears. Checked state, enabled state and listener are refreshed
        // on every call.
        boolean oldVisibility = mControlGroup.findPreference("wall_gear_temperature_switch") != null;
        if (!supportWallTemp && oldVisibility) {
            mControlGroup.removePreference(mWallTemperaturePref);
        } else if (supportWallTemp && mControlGroup.findPreference("wall_gear_temperature_switch") == null) {
            mWallTemperaturePref = new SwitchPreference(getContext());
            mWallTemperaturePref.setKey("wall_gear_temperature_switch");
            mWallTemperaturePref.setTitle(getResources().getString(R.string.wall_gear_temperature_switch));
            mWallTemperaturePref.setSummary(R.string.wall_gear_temperature_switch_tips);
            mWallTemperaturePref.setOrder(0);
            mControlGroup.addPreference(mWallTemperaturePref);
        }
        if (mWallTemperaturePref != null) {
            mWallTemperaturePref.setChecked(mWallGearTempSwitchOn);
            mWallTemperaturePref.setEnabled(connectState);
            mWallTemperaturePref.setOnPreferenceChangeListener(this);
        }
        // newIconUrl holds the URL of the previous mConfig. The icon reloads only when the URL
        // changes, and it is cleared first so a shortcut uses the default icon until loading
        // finishes.
        final String newIconUrl = mConfig != null ? mConfig.iconUrl : null;
        mConfig = DeviceConfigLoader.getByDeviceInfo(info);
        final String iconUrl = mConfig != null ? mConfig.iconUrl : null;
        if (!Objects.equals(iconUrl, newIconUrl)) {
            mDeviceIcon = null;
            if (iconUrl != null) {
                final WeakReference<DeviceSettingFragment> ref = new WeakReference<>(this);
                ImageLoader loader = new ImageLoader(getContext().getApplicationContext(), Uri.parse(iconUrl),
                        (uri, drawable) -> {
                            DeviceSettingFragment fragment = ref.get();
                            if (fragment != null && !fragment.isDetached()) {
                                Bitmap icon = BitmapUtil.drawableToBitmap(drawable, 100, 100);
                                Log.i(TAG, "DeviceIcon loaded: " + icon);
                                fragment.mDeviceIcon = icon;
                            }
                        });
                loader.load();
            }
        }
        //智能窗帘 操作
        updateCurtainViews();
        //智能开关 操作
        updateSmartSwitchView();
        // A check runs only for an online device when requested; otherwise the row is reset to
        // "check update" with no red point.
        if (connectState && checkVersion) {
            checkFirmwareVersion(false);
        } else {
            mCheckUpdate.setSummary(R.string.check_update);
            mCheckUpdate.setRedPoint(false);
        }
        // Runs last because mOTAManager was only just chosen above.
        registerOTAUpdating();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (!mViewInitiated) {
            Log.i(TAG, "onPreferenceChange Before view init. preference=" + preference);
            return false;
        }
        if (mManualStartEnablePref == preference) {
            final SwitchPreference pref = (SwitchPreference) preference;
            final boolean targetState = newValue instanceof Boolean && (Boolean) newValue;
            CurtainDeviceManager.setDeviceManualStartEnable(TAG, mDeviceId, targetState,
                    mLivedRef.createOneshotAction1((fragment, result) -> fragment.onSetSwitchStateResult(pref, result, targetState)));
            return true;
        } else if (preference == mFadeStatePref) {
            final SwitchPreference pref = (SwitchPreference) preference;
            final boolean targetState = newValue instanceof Boolean && (Boolean) newValue;
            DeviceManager.setDeviceFadeState(TAG, mDeviceId, targetState,
                    mLivedRef.createOneshotAction1((fragment, result) -> fragment.onSetSwitchStateResult(pref, result, targetState)));
            return true;
        } else if (preference == mWallTemperaturePref) {
            final SwitchPreference pref = (SwitchPreference) preference;
            final boolean targetState = newValue instanceof Boolean && (Boolean) newValue;
            DeviceManager.setDeviceWallGearTemperatureSwitch(TAG, mDeviceId, targetState,
                    mLivedRef.createOneshotAction1((fragment, result) -> fragment.onSetSwitchStateResult(pref, result, targetState)));
            return true;
        } else if (preference == mSwitchMemoryPref) {
            final boolean targetState = newValue instanceof Boolean && (Boolean) newValue;
            mSwitchMemoryPref.setChecked(targetState);
            SmartSwitchManager.setSwitchMemory(mDeviceId, targetState,
                    mLivedRef.createOneshotAction1(new LivedRef.RefAction1<DeviceSettingFragment, Integer>() {
                        @Override
                        public void call(DeviceSettingFragment deviceSettingFragment, Integer result) {
                            deviceSettingFragment.onSetSwitchStateResult(mSwitchMemoryPref, result, targetState);
                        }
                    }));
            return true;
        } else if (preference == mSwitchLedPref) {
            final boolean targetState = newValue instanceof Boolean && (Boolean) newValue;
            mSwitchLedPref.setChecked(targetState);
            SmartSwitchManager.setSwitchLedStatus(mDeviceId, targetState,
                    mLivedRef.createOneshotAction1(new LivedRef.RefAction1<DeviceSettingFragment, Integer>() {
                        @Override
                        public void call(DeviceSettingFragment deviceSettingFragment, Integer result) {
                            deviceSettingFragment.onSetSwitchStateResult(mSwitchLedPref, result, targetState);
                        }
                    }));
            return true;
        }
        return false;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (!mViewInitiated) {
            Log.i(TAG, "onPreferenceTreeClick Before view init. preference=" + preference);
            return false;
        }
        if (preference == mCurtainReversePref) {
            //进入窗帘方向修改页面
            if (null == mDeviceInfo) return true;
            // Opens the direction screen only for a curtain status, passing its current direction;
            // any other status consumes the tap without acting.
            if (mDeviceInfo.status instanceof CurtainDeviceStatus) {
                CurtainDeviceStatus curtainDeviceStatus = (CurtainDeviceStatus) mDeviceInfo.status;
                Intent intent = CurtainChangeDirectionActivity
                        .makeIntent(getContext(), mDeviceId, curtainDeviceStatus.direction);
                ActivityJumpUtils.startActivitySafely(getContext(), intent);
            }
            return true;
        } else if (preference == mDeleteTripPref) {
            //弹出提示弹框是否清除窗帘行程
            ColorStateList[] mItemColors = {getResources().getColorStateList(R.color.mz_alert_showat_bottom_red)};
            CharSequence[] items = {StringUtil.getString(R.string.txt_clear_curtain_trip)};

            ShowAtBottomAlertDialog.Builder builder = new ShowAtBottomAlertDialog.Builder(getContext());
            builder.setItems(items, (dialog, which) -> {
                        if (which == 0) {
                            //调用清除函数
                            CurtainDeviceManager.deleteDeviceTrip(TAG, mDeviceId,
                                    mLivedRef.createOneshotAction1((fragment, result) ->
                                            fragment.onSampleResult(result)));
                        }
                    }, true, mItemColors
            ).setTitle("").show();
            return true;
        } else if (preference == mTimingOpenCurtainPref) {//定时
            ActivityJumpUtils.startActivitySafely(getActivity(), TimingListActivity.makeIntent(getActivity(), mDeviceId));
            return true;
        } else if (preference == mTimingPref) {//定时
            ActivityJumpUtils.startActivitySafely(getActivity(), TimingListActivity.makeIntent(getActivity(), mDeviceId));
            return true;
        } else if (preference == mSwitchSettingPref) {//按键设置
            // Pads the status's panel list in place with blank SwitchPanelInfo entries up to the
            // switch count, then passes a copy. Example: count 3 with 1 entry adds 2 blanks.
            if (mDeviceInfo.status instanceof SwitchDeviceStatus) {
                SwitchDeviceStatus devicePanelStatus = (SwitchDeviceStatus) mDeviceInfo.status;
                ArrayList<SwitchPanelInfo> infoList = (ArrayList<SwitchPanelInfo>) devicePanelStatus.panelInfo;
                int switchCount = SmartSwitchManager.getSwitchCount(mDeviceInfo);
                while (infoList.size() < switchCount) {
                    infoList.add(new SwitchPanelInfo());
                }
                ActivityJumpUtils.startActivitySafely(getActivity(),
                        SmSwitchDetailActivity.makeIntent(getActivity(), 0, new ArrayList<>(infoList), mDeviceId));
            }
            return true;
        } else if (preference == mCurtainOpenStylePref) {// 打开方式配置
            // Started from the activity with request code 1000, so the result goes to the
            // activity's onActivityResult and not to this fragment's.
            this.getActivity().startActivityForResult(CurtainPickStyleActivity.
                    makeIntent(getContext(), mDeviceId), 1000);
            return true;
        } else if (preference == mDeviceNamePref) {
            // Only one rename dialog at a time; it opens with the current summary, and a rename is
            // sent only on confirm with a non-null name.
            if (mDeviceRenameDialog == null) {
                mDeviceRenameDialog = EditDeviceNameDialog.show(getContext(), String.valueOf(mDeviceNamePref.getSummary()), (dialog, name) -> {
                    mDeviceRenameDialog = null;
                    if (dialog && name != null) {
                        DeviceManager.setDeviceName(TAG, mDeviceId, name,
                                mLivedRef.createOneshotAction1((fragment, result) -> fragment.onRenameResult(result, name)));
                    }
                });
            }
            return true;
        } else if (preference == mDeviceRoomPref) {
            // Passes the current room name and id plus a single-item list with this device to the
            // room picker.
            startActivityForResult(
                    SelectRoomActivity.makeIntent(getContext(), String.valueOf(mDeviceRoomPref.getSummary()), mDeviceRoomId, Collections.singletonList(mDeviceId)),
                    REQUEST_SELECT_ROOM);
            return true;
        } else if (preference == mAutoTest) {
            startActivity(AutoTestActivity.makeIntent(getContext(), mDeviceId));
            return true;
        }
        if (preference == mSmartControlManagement) {
            startActivity(RemoteControlListActivity.makeIntent(getContext(), mDeviceId));
            return true;
        } else if (preference == mAddDesktopShortcut) {
            final Bitmap icon;
            if (mDeviceIcon != null) {
                icon = mDeviceIcon;
            } else {
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_device);
            }
            // A random UUID makes each tap's shortcut id unique, even for the same device.
            String shortId = mDeviceId + "_" + UUID.randomUUID().toString();
            final Intent intent = QuickDeviceDetailActivity.makeIntent(getContext(), mDeviceId, DeviceModel.parseByIotName(mIotName, false));
            final String title = mDeviceName;
            String disabledHint = getString(R.string.shortcut_disable_message);
            // Adds the shortcut and, on failure, shows a dialog that replaces any earlier failure
            // dialog.
            Action0 addShortcut = () -> {
                if (!ShortcutUtils.addShortcut(getContext(), intent, shortId, title, title, icon, disabledHint)) {
                    Log.i(TAG, "Show AddShortcutFailedDialog");
                    if (mAddShortcutFailedDialog != null) {
                        mAddShortcutFailedDialog.dismiss();
                        mAddShortcutFailedDialog = null;
                    }
                    mAddShortcutFailedDialog = ConfirmDialog.show(getActivity(), getString(R.string.add_desktop_shortcut_failed),
                            null, getString(android.R.string.ok), null, positive -> {
                                mAddShortcutFailedDialog = null;
                                Log.i(TAG, "Dismiss AddShortcutFailedDialog. positive=" + positive);
                            });
                }
            };
            // When shortcuts are added by broadcast, a confirm dialog comes first and the shortcut
            // is added only on a positive answer; otherwise it is added directly.
            if (!ShortcutUtils.isAddByBroadcast()) {
                addShortcut.call();
            } else {
                Log.i(TAG, "Show AskAddShortcutDialog");
                if (mAskAddShortcutDialog != null) {
                    mAskAddShortcutDialog.dismiss();
                    mAskAddShortcutDialog = null;
                }
                mAskAddShortcutDialog = ShortcutUtils.showAddConfirmDialog(getActivity(), title, title, icon, positive -> {
                    Log.i(TAG, "Dismiss AskAddShortcutDialog. positive=" + positive);
                    mAskAddShortcutDialog = null;
                    if (positive) {
                        addShortcut.call();
                    }
                });
            }
            return true;
        } else if (preference == mUserHelp) {
            Intent intent = DeviceUserHelpActivity.makeIntent(getContext(), mDeviceType);
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            return true;
        } else if (preference == mCheckUpdate) {
            Log.i(TAG, "on Click CheckUpdate state: " + mVersionState);
            // Taps are ignored while a check is running. HAS_NEW or UPDATING opens the update
            // screen, where the new version may be null during an update; every other state starts
            // a manual check.
            if (mVersionState == VERSION_CHECKING) {
                Log.w(TAG, "already in checking");
                return true;
            }
            if (mVersionState == VERSION_HAS_NEW || mVersionState == VERSION_UPDATING) {
                String currentVersion = mCurrentVersion;
                OtaInfoBean newestVersion = mNewestVersion;
                String newVersion = newestVersion != null ? newestVersion.firmwareVersion : null;
                Intent intent = OTAUpdateActivity.makeIntent(getContext(), mDeviceId, mDeviceName, mDeviceType,
                        currentVersion, newVersion, DeviceModel.parseByIotName(mIotName, false), mIsMeshEnable);
                try {
                    startActivityForResult(intent, REQUEST_UPDATE_FIRMWARE);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            } else {
                checkFirmwareVersion(true);
            }
            return true;
        } else if (preference == mDeleteDevice) {
            // Deletes only after confirmation. On a result of 0 it logs usage, sets result code 10
            // on the activity, finishes it and resets SmartSwitchManager; any other result shows
            // an error.
            if (mDeviceDeleteDialog == null) {
                mDeviceDeleteDialog = ConfirmDialog.show(getContext(),
                        getString(R.string.delete_device), getString(R.string.delete_device_prompt),
                        getString(R.string.delete),
                        confirm -> {
                            mDeviceDeleteDialog = null;
                            if (confirm) {
                                DeviceManager.deleteSingleDevice(TAG, mDeviceId,
                                        mLivedRef.createOneshotAction1((fragment, result) -> {
                                            Log.i(TAG, "delete device result=" + result + ", id=" + mDeviceId);
                                            if (result == 0) {
                                                UsageStats.onActionDeleteDevice("device_setting");
                                                Activity activity = fragment.getActivity();
                                                if (activity != null) {
                                                    activity.setResult(10);
                                                    activity.finish();
                                                }
                                                SmartSwitchManager.resetDevice();
                                            } else {
                                                fragment.showErrorTip(result);
                                            }
                                        }));
                            }
                        });
            }
            return true;
        }
        return false;
    }

    /**
     * Chainable setter; initData in onCreate assigns this field from the arguments, replacing any
     * value set here earlier.
     */
    public DeviceSettingFragment setDeviceId(String deviceId) {
        mDeviceId = deviceId;
        return this;
    }

    /**
     * Chainable setter; it is also replaced by the argument value in initData.
     */
    public DeviceSettingFragment setIotName(String iotName) {
        mIotName = iotName;
        return this;
    }

    /**
     * Fetches the current and newest versions in parallel into shared two-slot arrays.
     * doWhenAllDone runs after each callback and continues only when both result slots are filled.
     * It then waits so at least 300 ms pass since the start: both done after 120 ms means a 180 ms
     * delay, after 500 ms none. The current-version result code is not passed on, and a null
     * version leads to the idle state.
     */
    private void checkFirmwareVersion(DeviceSettingFragment fragment, String deviceId, String deviceType, boolean manual) {
        final long t0 = SystemClock.elapsedRealtime();
        final Integer[] results = new Integer[2];
        final Object[] values = new Object[2];
        final LivedRef<DeviceSettingFragment> ref = fragment.mLivedRef;
        // 当前版本和最新版本都返回后再更新，且至少间隔 300ms
        Action0 doWhenAllDone = () -> {
            if (results[0] == null || results[1] == null) {
                return;
            }
            long delayMillis = Math.max(0, 300 - (SystemClock.elapsedRealtime() - t0));
            Observable.timer(delayMillis, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(tick -> {
                DeviceSettingFragment self = ref.get();
                if (null != self) {
                    self.onGetVersionInfo((String) values[0], results[1] == 0, (OtaInfoBean) values[1], manual);
                }
            }, err -> Log.e(TAG, "checkFirmwareVersion error : ", err));
        };
        OTAManager.fetchCurrentVersion(deviceId, (result, currentVersion) -> {
            if (result == 0) {
                results[0] = result;
                values[0] = currentVersion;
                doWhenAllDone.call();
            } else {
                // When fetchCurrentVersion fails, getCurrentVersion supplies the value instead,
                // and its result is stored whatever it is.
                OTAManager.getCurrentVersion(deviceId, (result1, currentVersion1, extra1) -> {
                    results[0] = result1;
                    values[0] = currentVersion1;
                    doWhenAllDone.call();
                });
            }
        });
        // The second argument tells the fetch whether the single-device OTA manager is in use; its
        // result code decides fetchNewSucceed.
        OTAManager.fetchNewestVersion(deviceId, mOTAManager instanceof SingleOTAManager, (result, newestVersion) -> {
            results[1] = result;
            values[1] = newestVersion;
            doWhenAllDone.call();
        });
    }
}
