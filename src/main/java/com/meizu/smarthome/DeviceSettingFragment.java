/*
 * Shows and edits the settings of one smart-home device on a preference screen: its name, room,
 * fade switch, desktop shortcut, help page, firmware update and deletion. The caller sets the
 * device id with setDeviceId before onCreate, which loads the device info asynchronously.
 * onGetDeviceInfo fills the summaries, sets mViewInited (which gates every click and change
 * handler), loads the icon, starts a firmware check and registers an OTA listener. Async results
 * come back through mLivedRef-made callbacks to the on…Result methods, which update summaries or
 * show an error toast. Firmware status is a small state machine in mVersionState, recomputed by
 * updateVersionPreference. onDestroy unregisters the listener, cancels the timer and dismisses
 * dialogs.
 */
package com.meizu.smarthome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.meizu.common.preference.SwitchPreference;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.OtaInfoBean;
import com.meizu.smarthome.bean.RoomBean;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.dialog.EditDeviceNameDialog;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.ErrorResource;
import com.meizu.smarthome.manager.OTAManager;
import com.meizu.smarthome.manager.RoomManager;
import com.meizu.smarthome.manager.UsageStats;
import com.meizu.smarthome.util.BitmapUtil;
import com.meizu.smarthome.util.ImageLoader;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.ShortcutUtils;
import com.meizu.smarthome.util.VersionUtil;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.ColorPreferenceScreen;
import com.meizu.smarthome.view.RedPointPreference;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * Only the fade switch uses the change listener. Every other entry is handled in
 * onPreferenceTreeClick, and each entry is matched by identity against the fields below.
 */
public class DeviceSettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    public static final String TAG = "SM_DeviceSettingFragment";

    /**
     * Request codes for startActivityForResult. onActivityResult uses them to route room selection
     * and firmware update results.
     */
    private static final int REQUEST_SELECT_ROOM = 1;
    private static final int REQUEST_UPDATE_FIRMWARE = 2;

    /**
     * States of the firmware entry. IS_NEWEST and CHECK_FAILED are shown only briefly and fall
     * back to SHOW_CURRENT after a 3 s timer. IDLE means no current version is known.
     */
    private static final int VERSION_IDLE = 0;
    private static final int VERSION_CHECKING = 1;
    private static final int VERSION_HAS_NEW = 2;
    private static final int VERSION_IS_NEWEST = 3;
    private static final int VERSION_UPDATING = 4;
    private static final int VERSION_SHOW_CURRENT = 5;
    private static final int VERSION_CHECK_FAILED = 6;

    /**
     * Set through setDeviceId before onCreate. While it is null, checkFirmwareVersion and
     * registerOTAUpdating do nothing.
     */
    private String mDeviceId;
    private String mDeviceType;
    private String mDeviceName;
    private long mDeviceRoomId;
    private String mDeviceRoom;
    /**
     * The last fade state the device confirmed. It is true when the loaded info carries no status,
     * and it is changed only after a successful set.
     */
    private boolean mFadeState;
    private int mVersionState = VERSION_IDLE;
    private String mCurrentVersion;
    /**
     * Result of the latest newest-version fetch. It may be null, or carry a null firmwareVersion,
     * and both cases lead to a non-HAS_NEW state.
     */
    private OtaInfoBean mNewestVersion;
    private boolean mGetNewVersionFailed;
    /**
     * True between the OTA start and result callbacks, or when OTAManager reports the device is
     * already updating at load time. It overrides every other version state.
     */
    private boolean mVersionUpdating;
    /**
     * False until device info arrives. While false, clicks and switch changes are ignored.
     */
    private boolean mViewInited;
    /**
     * Guards against registering a second OTA listener if onGetDeviceInfo runs more than once.
     */
    private boolean mRegisteredOTAUpdate;

    private DeviceConfigBean mConfig;
    /**
     * Null until ImageLoader delivers the icon, or after the icon URL changes. The shortcut action
     * then falls back to the bundled icon_device drawable.
     */
    private Bitmap mDeviceIcon;

    private final LivedRef<DeviceSettingFragment> mLivedRef = new LivedRef<>(this);
    private OTAManager.OnOTAUpdateListener mOTAUpdateCallback;
    /**
     * The pending 3 s timer that turns a transient version summary back into the current version.
     * It is cancelled by each new check and in onDestroy.
     */
    private Subscription mChangeToShowCurrentSub;
    /**
     * Each dialog field is non-null only while its dialog is showing. The dialog callbacks reset
     * it to null. Rename and delete reuse the field to block a second dialog, while the shortcut
     * dialogs replace the earlier one.
     */
    private Dialog mDeviceRenameDialog;
    private Dialog mDeviceDeleteDialog;
    private Dialog mAddShortcutFailedDialog;
    private Dialog mAskAddShortcutDialog;
    /**
     * Only one error toast is kept, so a new error cancels the one still showing.
     */
    private Toast mErrorToast;

    private PreferenceGroup mControlGroup;
    private PreferenceScreen mDeviceNamePref;
    private PreferenceScreen mDeviceRoomPref;
    private SwitchPreference mFadeStatePref;
    private PreferenceScreen mAutoTest;
    private PreferenceScreen mSmartControlManagement;
    private PreferenceScreen mAddDesktopShortcut;
    private PreferenceScreen mUserHelp;
    private RedPointPreference mCheckUpdate;
    private ColorPreferenceScreen mDeleteDevice;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // mDeviceId is already set here because setDeviceId runs before the fragment is attached.
        Log.i(TAG, "onCreate begin. hash=" + hashCode() + ", deviceId=" + mDeviceId);
        long startTime = SystemClock.elapsedRealtime();

        super.onCreate(savedInstanceState);
        // Must run before the findPreference lookups. Each key must exist in this XML, or its
        // field stays null and the later calls on it fail.
        addPreferencesFromResource(R.xml.device_setting_preferences);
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

        mFadeStatePref.setOnPreferenceChangeListener(this);
        // Debug-only entries are removed from the group unless DebugActivity enables them. Their
        // fields still refer to the removed preferences, but those can no longer be clicked.
        if (!DebugActivity.showAutoTestEntry()) {
            mControlGroup.removePreference(mAutoTest);
        }
        if (!DebugActivity.showShortcutEntry()) {
            mControlGroup.removePreference(mAddDesktopShortcut);
        }
        // The load is asynchronous, so the handlers stay inert until onGetDeviceInfo sets
        // mViewInited.
        loadAndShow(mDeviceId);

        long costTime = SystemClock.elapsedRealtime() - startTime;
        Log.i(TAG, "onCreate end. hash=" + hashCode() + ", cost=" + costTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The reference holder is cleared first, so callbacks from requests still in flight get no
        // fragment.
        mLivedRef.clear();
        // The flag is reset together with the listener so the registration state stays consistent.
        if (mOTAUpdateCallback != null) {
            OTAManager.unRegisterUpdateResultCallback(mOTAUpdateCallback);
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

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false rejects the toggle, so the switch keeps its shown state until device
        // info is loaded.
        if (!mViewInited) {
            Log.i(TAG, "onPreferenceChange Before view init. preference=" + preference);
            return false;
        }
        if (preference == mFadeStatePref) {
            // A null or non-Boolean value is treated as off.
            boolean desiredState = newValue instanceof Boolean && ((Boolean) newValue).booleanValue();
            // Returning true lets the switch flip at once. onSetFadeStateResult flips it back if
            // the device reports a nonzero code.
            DeviceManager.setDeviceFadeState(TAG, mDeviceId, desiredState,
                    mLivedRef.createOneshotAction1((frag, code) -> {
                        frag.onSetFadeStateResult(code, desiredState);
                    })
            );
            return true;
        }
        return false;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (!mViewInited) {
            Log.i(TAG, "onPreferenceTreeClick Before view init. preference=" + preference);
            return false;
        }
        if (preference == mDeviceNamePref) {
            // The summary holds the current name. A null summary becomes the text "null" through
            // String.valueOf.
            String oldName = String.valueOf(mDeviceNamePref.getSummary());
            // A second tap while the dialog is open does nothing. The dialog callback clears the
            // field on close.
            if (mDeviceRenameDialog == null) {
                mDeviceRenameDialog = EditDeviceNameDialog.show(getContext(), oldName, (positive, newName) -> {
                    mDeviceRenameDialog = null;
                    // Nothing is sent when the dialog is cancelled or returns no name. The summary
                    // changes only after a successful result in onRenameResult.
                    if (positive && newName != null) {
                        DeviceManager.setDeviceName(TAG, mDeviceId, newName,
                                mLivedRef.createOneshotAction1((frag, code) -> {
                                    frag.onRenameResult(code, newName);
                                }));
                    }
                });
            }
            return true;
        } else if (preference == mDeviceRoomPref) {
            String oldRoom = String.valueOf(mDeviceRoomPref.getSummary());
            // Passes the current room name and id, plus a one-element list holding this device.
            // The choice comes back in onActivityResult under REQUEST_SELECT_ROOM.
            Intent intent = SelectRoomActivity.makeIntent(getContext(), oldRoom, mDeviceRoomId, Collections.singletonList(mDeviceId));
            startActivityForResult(intent, REQUEST_SELECT_ROOM);
            return true;
        } else if (preference == mAutoTest) {
            startActivity(AutoTestActivity.makeIntent(getContext(), mDeviceId));
            return true;
        }
        if (preference == mSmartControlManagement) {
            startActivity(RemoteControlListActivity.makeIntent(getContext(), mDeviceId));
            return true;
        } else if (preference == mAddDesktopShortcut) {
            // Uses the downloaded icon if it has arrived, otherwise the bundled device icon.
            final Bitmap deviceIcon = mDeviceIcon != null ? mDeviceIcon :
                    BitmapFactory.decodeResource(getResources(), R.drawable.icon_device);
            // A fresh UUID suffix gives each click its own shortcut id, for example
            // "<deviceId>_<uuid>".
            final String shortcutId = mDeviceId + "_" + UUID.randomUUID().toString();
            final Intent intent = QuickDeviceDetailActivity.makeIntent(getContext(), mDeviceId);
            // The name is captured now, so a rename while the confirm dialog is open does not
            // change this shortcut's labels.
            final String shortName = mDeviceName;
            final String longName = mDeviceName;
            final String disabledMessage = getString(R.string.shortcut_disable_message);
            // Runs at once, or only after the user confirms. On failure it replaces any earlier
            // failure dialog with a new one.
            Action0 addShortcutAction = () -> {
                boolean success = ShortcutUtils.addShortcut(getContext(), intent, shortcutId, shortName, longName, deviceIcon, disabledMessage);
                if (!success) {
                    Log.i(TAG, "Show AddShortcutFailedDialog");
                    if (mAddShortcutFailedDialog != null) {
                        mAddShortcutFailedDialog.dismiss();
                        mAddShortcutFailedDialog = null;
                    }
                    mAddShortcutFailedDialog = ConfirmDialog.show(getActivity(),
                            getString(R.string.add_desktop_shortcut_failed),
                            null,
                            getString(android.R.string.ok),
                            null,
                            res -> {
                                mAddShortcutFailedDialog = null;
                                Log.i(TAG, "Dismiss AddShortcutFailedDialog. positive=" + res);
                            });
                }
            };
            // On the broadcast path the user first sees a preview dialog with the name and icon.
            // Only a positive answer adds the shortcut, and any earlier preview is dismissed
            // first.
            if (ShortcutUtils.isAddByBroadcast()) {
                Log.i(TAG, "Show AskAddShortcutDialog");
                if (mAskAddShortcutDialog != null) {
                    mAskAddShortcutDialog.dismiss();
                    mAskAddShortcutDialog = null;
                }
                mAskAddShortcutDialog = ShortcutUtils.showAddConfirmDialog(getActivity(), shortName, longName, deviceIcon, res -> {
                    Log.i(TAG, "Dismiss AskAddShortcutDialog. positive=" + res);
                    mAskAddShortcutDialog = null;
                    if (res) {
                        addShortcutAction.call();
                    }
                });
            } else {
                addShortcutAction.call();
            }
            return true;
        } else if (preference == mUserHelp) {
            // The help page is chosen by device type. A failed start is only logged, so a missing
            // activity does not crash the screen.
            Intent intent = DeviceUserHelpActivity.makeIntent(getContext(), mDeviceType);
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            return true;
        } else if (preference == mCheckUpdate) {
            Log.i(TAG, "on Click CheckUpdate state: " + mVersionState);
            // A click during a check is ignored. HAS_NEW and UPDATING open the OTA screen with the
            // current and target versions, where the target is null if no newest version is known.
            // Any other state starts a manual check, which can itself open the OTA screen if a
            // newer version is found.
            switch (mVersionState) {
                case VERSION_CHECKING:
                    Log.w(TAG, "already in checking");
                    break;
                case VERSION_HAS_NEW:
                case VERSION_UPDATING:
                    String currentVersion = mCurrentVersion;
                    String targetVersion = mNewestVersion != null ? mNewestVersion.firmwareVersion : null;
                    Intent intent = OTAUpdateActivity.makeIntent(getContext(), mDeviceId, mDeviceName, mDeviceType, currentVersion, targetVersion);
                    try {
                        startActivityForResult(intent, REQUEST_UPDATE_FIRMWARE);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                    break;
                default:
                    checkFirmwareVersion(true);
                    break;
            }
            return true;
        } else if (preference == mDeleteDevice) {
            // After confirmation the device is deleted. Code 0 records the usage event, hands
            // result code 10 to the host activity and finishes it. Any other code shows an error
            // toast.
            if (mDeviceDeleteDialog == null) {
                mDeviceDeleteDialog = ConfirmDialog.show(getContext(), getString(R.string.delete_device),
                        getString(R.string.delete_device_prompt), getString(R.string.delete),
                        confirmed -> {
                            mDeviceDeleteDialog = null;
                            if (!confirmed) {
                                return;
                            }
                            DeviceManager.deleteSingleDevice(TAG, mDeviceId, mLivedRef.createOneshotAction1((frag, code) -> {
                                Log.i(TAG, "delete device result=" + code + ", id=" + mDeviceId);
                                if (code == 0) {
                                    UsageStats.onActionDeleteDevice("device_setting");
                                    Activity act = frag.getActivity();
                                    if (act != null) {
                                        act.setResult(10);
                                        act.finish();
                                    }
                                } else {
                                    frag.showErrorTip(code);
                                }
                            }));
                        });
            }
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_ROOM) {
            // A to_room_id of 0 (the default when the extra is missing) means no room was chosen,
            // so nothing is sent. Otherwise both the old and the new room id go to RoomManager.
            if (resultCode == Activity.RESULT_OK && data != null) {
                long toRoomId = data.getLongExtra("to_room_id", 0L);
                if (toRoomId != 0L) {
                    RoomManager.setDeviceRoom(TAG, mDeviceId, mDeviceRoomId, toRoomId,
                            mLivedRef.createOneshotAction2((frag, code, room) -> {
                                frag.onMoveRoomResult(code, room);
                            }));
                }
            }
        } else if (requestCode == REQUEST_UPDATE_FIRMWARE) {
            // Any result except a cancel re-checks the firmware without the manual flag. This
            // refreshes the summary after a possible update without opening the OTA screen again.
            if (resultCode != Activity.RESULT_CANCELED) {
                checkFirmwareVersion(false);
            }
        }
    }

    /**
     * The summary and mDeviceName change only on code 0, so a failed rename leaves the old name
     * shown.
     */
    private void onRenameResult(int code, String newName) {
        if (code == 0) {
            mDeviceNamePref.setSummary(newName);
            mDeviceName = newName;
        } else {
            showErrorTip(code);
        }
    }

    /**
     * The room fields and summary change only when the code is 0 and a room is returned. Otherwise
     * the code goes to showErrorTip.
     */
    private void onMoveRoomResult(int code, RoomBean data) {
        if (code == 0 && data != null) {
            mDeviceRoomId = data.roomId;
            mDeviceRoom = data.name;
            mDeviceRoomPref.setSummary(data.name);
        } else {
            showErrorTip(code);
        }
    }

    /**
     * On failure the switch is set back to the opposite of the requested state, which undoes the
     * optimistic flip from onPreferenceChange.
     */
    private void onSetFadeStateResult(int code, boolean desiredState) {
        if (code != 0) {
            mFadeStatePref.setChecked(!desiredState);
            showErrorTip(code);
        } else {
            mFadeState = desiredState;
        }
    }

    /**
     * The earlier toast is cancelled even if no activity is attached, so an old error never
     * lingers. The message depends on the code and on whether the network is available.
     */
    private void showErrorTip(int code) {
        if (mErrorToast != null) {
            mErrorToast.cancel();
            mErrorToast = null;
        }
        Activity act = getActivity();
        if (act == null) {
            return;
        }
        String errorMsg = ErrorResource.getDeviceErrorMessage(code, NetWorkUtil.isNetWorkAvailable(act.getApplication()));
        mErrorToast = Toast.makeText(act, errorMsg, Toast.LENGTH_LONG);
        mErrorToast.show();
    }

    /**
     * Setting mViewInited first enables the handlers, and the device fields are then copied from
     * the loaded info.
     */
    private void onGetDeviceInfo(final DeviceInfo deviceInfo) {
        mViewInited = true;
        mDeviceName = deviceInfo.deviceName;
        mDeviceType = deviceInfo.deviceType;
        mDeviceRoom = deviceInfo.room;
        mDeviceRoomId = deviceInfo.roomId;
        // With no status, fade defaults to on and connect to off. The switch then shows as checked
        // but disabled.
        mFadeState = deviceInfo.status == null || deviceInfo.status.fadeState;
        boolean connectState = deviceInfo.status != null && deviceInfo.status.connectState;
        mVersionUpdating = OTAManager.isUpdating(mDeviceId);
        mDeviceNamePref.setSummary(deviceInfo.deviceName);
        mDeviceRoomPref.setSummary(deviceInfo.room);
        mFadeStatePref.setChecked(mFadeState);
        // The fade switch and the update entry are usable only while the device is connected.
        mFadeStatePref.setEnabled(connectState);
        mCheckUpdate.setEnabled(connectState);

        // The icon reloads only when the config's icon URL changes. For example, old null and new
        // URL starts a load. The same URL keeps the cached bitmap. A null new URL just clears it.
        String oldIconUrl = mConfig != null ? mConfig.iconUrl : null;
        mConfig = DeviceConfigLoader.getByType(deviceInfo.deviceType);
        String newIconUrl = mConfig != null ? mConfig.iconUrl : null;
        if (!Objects.equals(newIconUrl, oldIconUrl)) {
            mDeviceIcon = null;
            if (newIconUrl != null) {
                WeakReference<DeviceSettingFragment> wRef = new WeakReference<>(this);
                // The loader holds the fragment only weakly. The drawable is drawn into a 100×100
                // bitmap, and it is dropped if the fragment is gone or detached.
                new ImageLoader(getContext().getApplicationContext(), Uri.parse(newIconUrl), (uri, drawable) -> {
                    DeviceSettingFragment frag = wRef.get();
                    if (frag != null && !frag.isDetached()) {
                        Bitmap bitmap = BitmapUtil.drawableToBitmap(drawable, 100, 100);
                        Log.i(TAG, "DeviceIcon loaded: " + bitmap);
                        frag.mDeviceIcon = bitmap;
                    }
                }).load();
            }
        }

        // An offline device gets the plain "check update" summary and no red point, and no version
        // request is made.
        if (connectState) {
            checkFirmwareVersion(false);
        } else {
            mCheckUpdate.setSummary(R.string.check_update);
            mCheckUpdate.setRedPoint(false);
        }
        registerOTAUpdating();
    }

    /**
     * Needs both the id and the type. The type is known only after device info loads, so earlier
     * calls do nothing. The pending revert timer is cancelled so it cannot overwrite "checking".
     * Setting CHECKING makes later clicks ignore the entry until results arrive.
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
        mCheckUpdate.setRedPoint(false);
        mCheckUpdate.setSummary(R.string.checking_update);
        checkFirmwareVersion(this, mDeviceId, mDeviceType, manual);
    }

    /**
     * Registers at most once per fragment. onDestroy unregisters the listener and clears the flag.
     */
    private void registerOTAUpdating() {
        if (mDeviceId != null && !mRegisteredOTAUpdate) {
            mRegisteredOTAUpdate = true;
            mOTAUpdateCallback = createOTAUpdateCallback(this);
            OTAManager.registerUpdateResultCallback(mDeviceId, mOTAUpdateCallback);
        }
    }

    /**
     * Static, so the listener holds the fragment only through a weak reference. Events are
     * forwarded only while the fragment is added and its activity is neither finishing nor
     * destroyed.
     */
    private static OTAManager.OnOTAUpdateListener createOTAUpdateCallback(DeviceSettingFragment frag) {
        WeakReference<DeviceSettingFragment> wRef = new WeakReference<>(frag);
        return new OTAManager.OnOTAUpdateListener() {
            @Override
            public void onOTAUpdateStart(String deviceId) {
                DeviceSettingFragment fragment = wRef.get();
                if (fragment.isAdded()) {
                    Activity act = fragment.getActivity();
                    if (act != null && !act.isDestroyed() && !act.isFinishing()) {
                        fragment.onOTAUpdateStart(deviceId);
                    }
                }
            }

            @Override
            public void onOTAUpdateResult(String deviceId, int code) {
                DeviceSettingFragment fragment = wRef.get();
                if (fragment.isAdded()) {
                    Activity act = fragment.getActivity();
                    if (act != null && !act.isDestroyed() && !act.isFinishing()) {
                        fragment.onOTAUpdateResult(deviceId, code);
                    }
                }
            }
        };
    }

    /**
     * Marks the update as running and redraws the entry as "updating" without the manual flag.
     */
    private void onOTAUpdateStart(String deviceId) {
        mVersionUpdating = true;
        updateVersionPreference(false);
    }

    /**
     * Clears the updating flag and re-checks whatever the result code, so the summary shows the
     * version the device now reports.
     */
    private void onOTAUpdateResult(String deviceId, int code) {
        mVersionUpdating = false;
        checkFirmwareVersion(false);
    }

    /**
     * fetchNewSucceed false is stored as mGetNewVersionFailed. It matters only for manual checks,
     * which then show CHECK_FAILED.
     */
    private void onGetVersionInfo(String currentVersion, boolean fetchNewSucceed, OtaInfoBean newestVersion, boolean manually) {
        Log.i(TAG, "onGetVersionInfo. currentVersion=" + currentVersion +
                ", fetchNewSucceed=" + fetchNewSucceed +
                ", newestVersion=" + (newestVersion != null ? newestVersion.firmwareVersion : null) +
                ", munual=" + manually
        );
        mCurrentVersion = currentVersion;
        mNewestVersion = newestVersion;
        mGetNewVersionFailed = !fetchNewSucceed;
        updateVersionPreference(manually);
    }

    /**
     * Works on snapshots of the version fields. For example, current "1.0.2" with newest "1.0.5"
     * and a positive VersionUtil.compare gives HAS_NEW, and a manual check then opens the OTA
     * screen. A current version that equals the newest gives IS_NEWEST when manual and
     * SHOW_CURRENT otherwise.
     */
    private void updateVersionPreference(boolean manually) {
        final boolean versionUpdating = mVersionUpdating;
        final String currentVersion = mCurrentVersion;
        final OtaInfoBean newestVersion = mNewestVersion;
        final boolean failFetchNewest = mGetNewVersionFailed;
        final RedPointPreference preference = mCheckUpdate;
        if (versionUpdating) {
            mVersionState = VERSION_UPDATING;
        } else if (newestVersion == null || newestVersion.firmwareVersion == null || currentVersion == null) {
            if (currentVersion != null) {
                if (manually && failFetchNewest) {
                    mVersionState = VERSION_CHECK_FAILED;
                } else if (manually && newestVersion == null) {
                    mVersionState = VERSION_IS_NEWEST;
                } else {
                    mVersionState = VERSION_SHOW_CURRENT;
                }
            } else {
                mVersionState = VERSION_IDLE;
            }
        } else if (VersionUtil.compare(newestVersion.firmwareVersion, currentVersion) > 0) {
            mVersionState = VERSION_HAS_NEW;
        } else if (manually) {
            mVersionState = VERSION_IS_NEWEST;
        } else {
            mVersionState = VERSION_SHOW_CURRENT;
        }

        // The transient results revert after 3000 ms. The timer re-reads the fields when it fires
        // and switches to SHOW_CURRENT only if a current version is known and no newer version is
        // present. It leaves the red point alone.
        if (mVersionState == VERSION_IS_NEWEST || mVersionState == VERSION_CHECK_FAILED) {
            if (mChangeToShowCurrentSub != null) {
                mChangeToShowCurrentSub.unsubscribe();
                mChangeToShowCurrentSub = null;
            }
            mChangeToShowCurrentSub = timer(3000L, latest -> {
                mChangeToShowCurrentSub = null;
                OtaInfoBean newest = mNewestVersion;
                if (mCurrentVersion != null && (newest == null || (newest.firmwareVersion != null && VersionUtil.compare(newest.firmwareVersion, mCurrentVersion) <= 0))) {
                    mVersionState = VERSION_SHOW_CURRENT;
                    preference.setSummary(getString(R.string.current_version_is, mCurrentVersion));
                }
            });
        }

        boolean showHasNewIcon = false;
        switch (mVersionState) {
            case VERSION_HAS_NEW:
                // A missing newest version leaves the summary unchanged and the red point off.
                if (newestVersion == null) {
                    break;
                }
                preference.setSummary(R.string.find_new_version);
                showHasNewIcon = true;
                if (manually) {
                    Intent intent = OTAUpdateActivity.makeIntent(getContext(), mDeviceId, mDeviceName, mDeviceType, currentVersion, newestVersion.firmwareVersion);
                    try {
                        startActivityForResult(intent, REQUEST_UPDATE_FIRMWARE);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }
                break;
            case VERSION_IS_NEWEST:
                if (manually) {
                    preference.setSummary(R.string.version_is_newest);
                } else {
                    preference.setSummary(getString(R.string.current_version_is, currentVersion));
                }
                break;
            case VERSION_SHOW_CURRENT:
                preference.setSummary(getString(R.string.current_version_is, currentVersion));
                break;
            case VERSION_UPDATING:
                preference.setSummary(R.string.updating);
                break;
            case VERSION_CHECK_FAILED:
                preference.setSummary(R.string.failed_to_get_version_info);
                break;
            default:
                preference.setSummary(R.string.check_update);
                break;
        }
        // The red point is set on every call, so it is on only in the HAS_NEW case.
        preference.setRedPoint(showHasNewIcon);
    }

    /**
     * When the info is null it is ignored. mViewInited then stays false and the screen stays
     * inert.
     */
    private void loadAndShow(String deviceId) {
        Action1<DeviceInfo> showAction = mLivedRef.createOneshotAction1((frag, info) -> {
            if (info != null) {
                frag.onGetDeviceInfo(info);
            }
        });
        DeviceManager.getDeviceInfo(deviceId, showAction);
    }

    /**
     * Runs two requests in parallel. Index 0 of codes and vars holds the current version, and
     * index 1 holds the newest. Only codes[1] decides fetchNewSucceed. The current-version code is
     * only waited for, and its value is not checked.
     */
    private static void checkFirmwareVersion(DeviceSettingFragment frag, final String deviceId, String deviceType, final boolean manually) {
        // Arrays give the lambdas somewhere to write results. A null entry means that request has
        // not answered yet.
        final Integer[] codes = {null, null};
        final Object[] vars = {null, null};
        // The result reaches the fragment through ref.get(), and a null fragment means the report
        // is dropped.
        final LivedRef<DeviceSettingFragment> ref = frag.mLivedRef;
        final long startTime = SystemClock.elapsedRealtime();
        // Report once both results are in, but not earlier than 300 ms after the check started
        Action0 waitAll = () -> {
            if (codes[0] != null && codes[1] != null) {
                // The delay fills up to 300 ms from the start. For example, both answers after 120
                // ms wait 180 ms more, while answers after 450 ms give max(0, −150) = 0.
                Observable.timer(Math.max(0L, 300L - (SystemClock.elapsedRealtime() - startTime)), TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                        .subscribe((action) -> {
                            final DeviceSettingFragment fragment = ref.get();
                            if (fragment != null) {
                                fragment.onGetVersionInfo((String) vars[0], codes[1] == 0, (OtaInfoBean) vars[1], manually);
                            }
                        });
            }
        };
        // If the live fetch returns a nonzero code, the version stored by
        // OTAManager.getCurrentVersion is used instead. Its code and local version are recorded as
        // is, and the upgrade value is ignored.
        OTAManager.fetchCurrentVersion(deviceId, (code, version) -> {
            if (code == 0) {
                codes[0] = code;
                vars[0] = version;
                waitAll.call();
            } else {
                OTAManager.getCurrentVersion(deviceId, (code1, local, upgrade) -> {
                    codes[0] = code1;
                    vars[0] = local;
                    waitAll.call();
                });
            }
        });
        OTAManager.fetchNewestVersion(deviceId, (code, newest) -> {
            codes[1] = code;
            vars[1] = newest;
            waitAll.call();
        });
    }

    /**
     * Fires once on the Android main scheduler after the timeout. The action runs through
     * mLivedRef, so it receives the fragment from there.
     */
    private Subscription timer(long timeout, Action1<Long> action) {
        return Observable.timer(timeout, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createOneshotAction1((fragment, pass) -> action.call(pass)));
    }

    /**
     * Must be called before the fragment's onCreate, which loads this id. It returns this so it
     * can be chained.
     */
    public DeviceSettingFragment setDeviceId(String deviceId) {
        mDeviceId = deviceId;
        return this;
    }

}
