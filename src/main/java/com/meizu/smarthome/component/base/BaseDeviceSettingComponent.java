/*
 * Builds the shared settings screen for one device from a preference XML. onCreate loads the
 * layout and reads the device id and model from the fragment arguments. onViewCreated looks up the
 * fixed rows and merges in the subclass's extra items. Each onResume, and each matching local
 * broadcast, reloads the device through DeviceManager into onGetDeviceInfo, which fills the
 * summaries, enables or removes rows, builds one VersionCheckController and subscribes once to
 * Bluetooth state events. Row clicks start the rename, room, help, network, delete, shortcut and
 * update flows, whose async results return through one-shot actions from mLivedRef, cleared in
 * onDestroy.
 */
package com.meizu.smarthome.component.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.AutoTestActivity;
import com.meizu.smarthome.DebugActivity;
import com.meizu.smarthome.DeviceSettingActivity;
import com.meizu.smarthome.DeviceUserHelpActivity;
import com.meizu.smarthome.OTAUpdateActivity;
import com.meizu.smarthome.QuickDeviceDetailActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.SelectRoomActivity;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.activity.gateway.NetInfoActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.NetInfo;
import com.meizu.smarthome.bean.RoomBean;
import com.meizu.smarthome.bean.event.BluetoothStateChangeEvent;
import com.meizu.smarthome.bean.status.GatewayDeviceStatus;
import com.meizu.smarthome.biz.ir.IrRemoteManager;
import com.meizu.smarthome.biz.ir.IrShortcutManager;
import com.meizu.smarthome.biz.ir.IrdnaManager;
import com.meizu.smarthome.device.DeviceCategoryManager;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.dialog.EditDeviceNameDialog;
import com.meizu.smarthome.fragment.BasePreferenceFragment;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.RoomManager;
import com.meizu.smarthome.manager.ota.VersionCheckController;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.ShortcutUtils;
import com.meizu.smarthome.view.ColorPreferenceScreen;
import com.meizu.smarthome.view.RedPointPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import rx.functions.Action0;

@SuppressLint({"LogNotTimber"})
public abstract class BaseDeviceSettingComponent extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
    // The three group constants are the keys a subclass uses in the SparseArray returned by
    // getPrefItem; initView maps 0 to the root screen, 1 to the control group and 2 to the last
    // group, and ignores any other key.
    public static final int KEY_SETTING_GROUP_1 = 0;
    public static final int KEY_SETTING_GROUP_2 = 1;
    public static final int KEY_SETTING_GROUP_3 = 2;
    private static final int REQUEST_SELECT_ROOM = 1;
    private static final int REQUEST_UPDATE_FIRMWARE = 2;
    private static final int REQUEST_SENSOR_OTA = 3;
    public static final String TAG = "SM_DeviceSettingComponent";
    // Async callbacks are built from this ref with createOneshotAction1/2 and receive the fragment
    // as their first argument; onDestroy clears it before anything else is torn down.
    protected final LivedRef<BaseDeviceSettingComponent> mLivedRef = new LivedRef<>(this);
    /**
     * 要控制的设备
     */
    public String mDeviceId;
    protected String mDeviceType = "";
    protected String mDeviceName = "";
    protected DeviceModel mDeviceModel;
    private Dialog mDeviceRenameDialog;
    // 设置页面配置
    protected PreferenceScreen mRootPref;
    protected PreferenceGroup mControlGroup;
    protected PreferenceGroup mLastGroup;
    private PreferenceScreen mDeviceNamePref;
    private PreferenceScreen mDeviceRoomPref;
    private PreferenceScreen mNetInfoPref;
    private PreferenceScreen mUserHelp;
    private PreferenceScreen mAddDesktopShortcut;
    private PreferenceScreen mAutoTest;
    protected RedPointPreference mCheckUpdatePref;
    protected ColorPreferenceScreen mDeleteDevice;
    protected Dialog mDeviceDeleteDialog;
    private Dialog mAskAddShortcutDialog;
    private Dialog mAddShortcutFailedDialog;
    /**
     * 联网状态有异常提示
     */
    private Dialog mOpenWifiDialog;
    // True when the loaded status reports more than one mesh node; it is passed both to the
    // version controller and to the OTA page.
    protected boolean mIsMeshGroup;
    private VersionCheckController mVersionController;
    protected DeviceInfo mDeviceInfo;
    // Current room id; it is sent as the source room when moving the device and is updated only
    // after a successful move.
    protected long mDeviceRoomId;
    private NetInfo mNetInfo;
    private BroadcastReceiver mDeviceStatusReceiver;
    private Observer<BluetoothStateChangeEvent> mBluetoothStateObserver;
    // Starts true and is set false after the first automatic firmware check, so later refreshes
    // that see the device connected do not check again.
    private boolean mAutoCheckVersion = true;

    // May return null, which initView treats as an empty array; lists inside it may also be null
    // and are skipped.
    public abstract SparseArray<List<Preference>> getPrefItem();

    // Despite the method name, this removes the whole control group from the root screen, taking
    // every row in that group with it. A null root (before initView) makes it a no-op.
    protected void removeHelpAndUpdate() {
        if (mRootPref != null) {
            mRootPref.removePreference(mControlGroup);
        }
    }

    /**
     * 显示联网状态有异常的提示框
     */
    protected void showNetworkTipDialog() {
        LogUtil.i(TAG, "showNetworkTipDialog!");
        // Any earlier tip dialog is dismissed first, so repeated calls leave at most one open and
        // the field always points at the visible one.
        dismissNetworkTipDialog();
        mOpenWifiDialog = ConfirmDialog.show(getContext(), getString(R.string.no_network_please_check_setting), null, getString(R.string.network_setting), getString(android.R.string.cancel), positive -> {
            // The dialog reference is dropped on either button, so a later showNetworkTipDialog or
            // onDestroy does not dismiss a closed dialog.
            dismissNetworkTipDialog();
            if (positive) {
                NetWorkUtil.startWifiSettingsActivity(getContext());
            }
        });
    }


    private void dismissNetworkTipDialog() {
        LogUtil.i(TAG, "dismissNetworkTipDialog!");
        // Safe to call repeatedly; after the first call the field is null and nothing further
        // happens.
        if (mOpenWifiDialog != null) {
            mOpenWifiDialog.dismiss();
            mOpenWifiDialog = null;
        }
    }

    private void initData() {
        Bundle arguments = getArguments();

        // Both values come only from the fragment arguments, so the fragment must be created with
        // a bundle holding "device_model" and "device_id".
        mDeviceModel = (DeviceModel) arguments.getSerializable("device_model");
        mDeviceId = arguments.getString("device_id");
        IntentFilter filter = new IntentFilter("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED");
        filter.addAction("com.meizu.smarthome.action.DEVICE_INFO_CHANGED");
        // Registered in onCreate and unregistered in onDestroy; the receiver is kept in a field so
        // the same instance can be removed.
        LocalBroadcastManager.getInstance(SmartHomeApp.getApp()).registerReceiver(mDeviceStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A null intent or action becomes an empty string, which matches neither branch
                // and is ignored.
                String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
                if (action.equals("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED")) {
                    String[] array = intent.getStringArrayExtra("device_id_array");
                    // A status change reloads only when the id array contains this device and the
                    // broadcast's "opt_from" is not this class's TAG; for example, ids ["a","b"]
                    // with mDeviceId "b" and opt_from "x" triggers a reload.
                    if (!TAG.equals(intent.getStringExtra("opt_from")) && ArrayUtil.contains(array, mDeviceId)) {
                        initAsyncData();
                    }
                } else if (action.equals("com.meizu.smarthome.action.DEVICE_INFO_CHANGED")) {
                    // Info-changed broadcasts reload unconditionally, without checking which
                    // device they name.
                    initAsyncData();
                }
            }
        }, filter);
    }

    private void jumpToOtaPage(String latestFirmwareVersion, String currentFirmwareVersion) {
        Intent intent = OTAUpdateActivity.makeIntent(getContext(), mDeviceId, mDeviceName, mDeviceType, currentFirmwareVersion, latestFirmwareVersion, mDeviceModel, mIsMeshGroup);
        try {
            // A failure to launch the OTA activity is only logged; the fragment keeps running and
            // the update row stays as it is.
            startActivityForResult(intent, REQUEST_UPDATE_FIRMWARE);
        } catch (Exception e) {
            LogUtil.e(TAG, "", e);
        }
    }

    private void initView() {
        // These keys must exist in device_setting_preferences; initView runs from onViewCreated,
        // after onCreate has loaded that XML.
        mRootPref = (PreferenceScreen) findPreference("key_root");
        mControlGroup = (PreferenceGroup) findPreference("control_group");
        mLastGroup = (PreferenceGroup) findPreference("last_group");
        mDeviceNamePref = (PreferenceScreen) findPreference("device_name");
        mDeviceRoomPref = (PreferenceScreen) findPreference("device_room");
        mNetInfoPref = (PreferenceScreen) findPreference("net_info");
        mUserHelp = (PreferenceScreen) findPreference("user_help");
        mCheckUpdatePref = (RedPointPreference) findPreference("device_firmware_update");
        mDeleteDevice = (ColorPreferenceScreen) findPreference("delete_device");
        mAutoTest = (PreferenceScreen) findPreference("auto_test");
        mAddDesktopShortcut = (PreferenceScreen) findPreference("add_desktop_shortcut");

        // only for debug
        if (!DebugActivity.showAutoTestEntry()) {
            // The auto-test and shortcut rows are in the layout by default and are removed from
            // the control group unless the debug switches allow them.
            mControlGroup.removePreference(mAutoTest);
        }
        if (!DebugActivity.showShortcutEntry()) {
            mControlGroup.removePreference(mAddDesktopShortcut);
        }
        // 分组显示一些在不同的地方的设置项
        SparseArray<List<Preference>> prefItemSparseArray = getPrefItem();
        if (prefItemSparseArray == null) {
            prefItemSparseArray = new SparseArray<>();
        }
        // Every key present is read, and its list goes to the group that key selects.
        for (int i = 0; i < prefItemSparseArray.size(); i++) {
            List<Preference> preferenceList = prefItemSparseArray.valueAt(i);
            if (preferenceList != null) {
                switch (prefItemSparseArray.keyAt(i)) {
                    case KEY_SETTING_GROUP_1:
                        for (Preference preference : preferenceList) {
                            // Group 1 items are appended straight to the root screen, so they
                            // appear after the groups already defined in the XML.
                            mRootPref.addPreference(preference);
                        }
                        break;
                    case KEY_SETTING_GROUP_2:
                        for (Preference preference : preferenceList) {
                            mControlGroup.addPreference(preference);
                        }
                        break;
                    case KEY_SETTING_GROUP_3:
                        for (Preference preference : preferenceList) {
                            mLastGroup.addPreference(preference);
                        }
                        break;
                }
            }
        }
    }

    protected void checkFirmwareForBtConnected() {
        // Passes false, as the automatic and post-OTA checks do; the row click calls the
        // no-argument overload instead.
        mVersionController.checkFirmwareVersion(false);
    }

    /**
     * 获取设备信息
     */
    public void initAsyncData() {
        // The one-shot action forwards the loaded device and the full device list to
        // onGetDeviceInfo; it is invoked again by onResume and by the broadcasts above.
        DeviceManager.getDeviceAndAllInfo(mDeviceId, mLivedRef.createOneshotAction2((fragment, device, allDevices) -> onGetDeviceInfo(device, allDevices)));
    }

    private void onRenameResult(int errorCode, String deviceName) {
        // Error code 0 means success; only then do the summary and the cached name change, so a
        // failed rename leaves the old name shown and used for OTA and shortcuts.
        if (errorCode == 0) {
            // 重命名成功
            mDeviceNamePref.setSummary(deviceName);
            mDeviceName = deviceName;
        } else {
            showErrorTip(errorCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_ROOM) {
            // Room id 0 stands for no selection: a missing result intent or extra gives 0 and the
            // move is skipped, as it is when the result is not RESULT_OK.
            long roomId = data == null ? 0 : data.getLongExtra("to_room_id", 0);
            if (resultCode == Activity.RESULT_OK && roomId != 0) {
                RoomManager.setDeviceRoom("SM_DeviceSettingComponent", mDeviceId, mDeviceRoomId, roomId,
                        mLivedRef.createOneshotAction2((fragment, errorCode, room) -> onMoveRoomResult(errorCode, room)));
            }
        } else if (requestCode == REQUEST_UPDATE_FIRMWARE) {
            // Any result other than RESULT_CANCELED, including RESULT_OK or a custom code,
            // triggers a recheck; the controller may be null if no device info has arrived yet.
            if (resultCode != Activity.RESULT_CANCELED) {
                // 重新检查固件版本
                if (mVersionController != null) {
                    mVersionController.checkFirmwareVersion(false);
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be loaded before onViewCreated calls initView, which looks up its keys.
        addPreferencesFromResource(R.xml.device_setting_preferences);
        initData();
    }

    public void onDeleteSingleDeviceConfirm() {
        // Without loaded device info nothing is reset or removed, so this depends on
        // onGetDeviceInfo having run.
        if (mDeviceInfo != null) {
            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(mDeviceInfo);
            // Passes whether the device's config supports groups; a missing config counts as
            // false.
            MzIot.resetDevice(config != null && config.isSupportGroup());
            if (mDeviceInfo.isIrRemote) {
                // For an IR remote, its remote id is parsed from iotDeviceId and removed through
                // IrdnaManager, and its desktop shortcuts are removed too.
                IrdnaManager.deleteRemotes(Collections.singletonList(IrRemoteManager.parseAppRemoteId(mDeviceInfo.iotDeviceId)), null);
                IrShortcutManager.deleteShortcuts(getContext(), Collections.singletonList(mDeviceInfo));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the ref first is what stops pending one-shot callbacks from reaching this
        // fragment after it is destroyed.
        mLivedRef.clear();
        if (mVersionController != null) {
            mVersionController.clear();
            mVersionController = null;
        }
        if (mDeviceRenameDialog != null) {
            mDeviceRenameDialog.dismiss();
            mDeviceRenameDialog = null;
        }
        if (mDeviceDeleteDialog != null) {
            mDeviceDeleteDialog.dismiss();
            mDeviceDeleteDialog = null;
        }
        if (mAskAddShortcutDialog != null) {
            mAskAddShortcutDialog.dismiss();
            mAskAddShortcutDialog = null;
        }
        if (mAddShortcutFailedDialog != null) {
            mAddShortcutFailedDialog.dismiss();
            mAddShortcutFailedDialog = null;
        }
        dismissNetworkTipDialog();
        if (mBluetoothStateObserver != null) {
            // The observer is removed explicitly from the same "bluetooth_state_change" channel it
            // was added to, then nulled so it cannot be removed twice.
            LiveEventBus.get("bluetooth_state_change", BluetoothStateChangeEvent.class).removeObserver(mBluetoothStateObserver);
            mBluetoothStateObserver = null;
        }
        // Pairs with the registration in initData, which runs in onCreate, so the receiver is
        // always set here.
        LocalBroadcastManager.getInstance(SmartHomeApp.getApp()).unregisterReceiver(mDeviceStatusReceiver);
        super.onDestroy();
    }

    private void onMoveRoomResult(int errorCode, RoomBean room) {
        // Success needs both error code 0 and a non-null room; a zero code with a null room still
        // goes to showErrorTip with 0.
        if (errorCode == 0 && room != null) {
            mDeviceRoomId = room.roomId;
            mDeviceRoomPref.setSummary(room.name);
        } else {
            showErrorTip(errorCode);
        }
    }

    protected void onGetDeviceInfo(DeviceInfo device, List<DeviceInfo> allDevices) {
        // A null device leaves every field and row as it was from the last successful load.
        if (device == null) {
            return;
        }
        mDeviceInfo = device;
        mDeviceName = mDeviceInfo.deviceName;
        mDeviceType = mDeviceInfo.deviceType;
        mDeviceRoomId = mDeviceInfo.roomId;
        // For example, meshNodeCount 1 gives false and 3 gives true; a null status gives false.
        mIsMeshGroup = mDeviceInfo.status != null && mDeviceInfo.status.meshNodeCount > 1;
        mDeviceNamePref.setSummary(mDeviceName);
        mDeviceRoomPref.setSummary(mDeviceInfo.room);

        // A missing status is treated like a hardware reset, which later disables the network-info
        // and update rows.
        boolean resetState = mDeviceInfo.status == null || mDeviceInfo.status.deviceReset;
        DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(mDeviceInfo);

        // The controller is built only on the first successful load, so its device id, mesh flag,
        // connect mode and chip type are fixed from that load; chip type falls back to 0 without a
        // config.
        if (mVersionController == null) {
            mVersionController = new VersionCheckController(mDeviceId, mIsMeshGroup,
                    DeviceManager.isNeedConnect(mDeviceInfo), config != null ? config.chipType : 0);
            mVersionController.setOnCheckVersionListener(new VersionCheckController.OnCheckVersionListener() {
                @Override
                public void onGetNewVersion(String onlineVersion, String nowVersion) {
                    jumpToOtaPage(onlineVersion, nowVersion);
                }

                @Override
                public void updateCheckEnable(boolean enable) {
                    // Each callback checks the update row for null before touching it, since the
                    // controller outlives nothing but may call back at any time before onDestroy.
                    if (mCheckUpdatePref != null) {
                        mCheckUpdatePref.setEnabled(enable);
                    }
                }

                @Override
                public void showRedPoint(boolean isShow) {
                    if (mCheckUpdatePref != null) {
                        mCheckUpdatePref.setRedPoint(isShow);
                    }
                }

                @Override
                public void updateSummary(String summary) {
                    if (mCheckUpdatePref != null) {
                        mCheckUpdatePref.setSummary(summary);
                    }
                }
            });
        }
        boolean isNeedConnect = DeviceManager.isNeedConnect(device);
        // Devices that need a connection use the global MzIot connection state; the rest use the
        // connectState flag in their own status, with a null status counting as disconnected.
        boolean isConnected = isNeedConnect ? MzIot.isConnected() : (mDeviceInfo.status != null && mDeviceInfo.status.connectState);
        // Relay info is filled in only for a BLE-controlled group that does not need a direct
        // connection and has a status and the full device list.
        if (allDevices != null && mDeviceInfo.isGroup && mDeviceInfo.status != null && config != null && config.isBleControl() && !isNeedConnect) {
            String iotId = mDeviceInfo.iotDeviceId;
            String macBle = mDeviceInfo.status.mac;
            // 设置子设备的网关中继信息
            allDevices.forEach(deviceInfo -> {
                // Every gateway whose subDeviceList holds this group's iotDeviceId is visited, and
                // each match overwrites the group's netInfo, so with several matches the last one
                // in allDevices wins.
                if (DeviceCategoryManager.isGateway(deviceInfo.deviceModel)
                        && deviceInfo.status instanceof GatewayDeviceStatus) {
                    GatewayDeviceStatus status = (GatewayDeviceStatus) deviceInfo.status;
                    List<String> subDeviceList = status.subDeviceList;
                    if (status.netInfo != null && subDeviceList != null && subDeviceList.contains(iotId)) {
                        // The gateway's NetInfo goes through deepCopy before the MAC fields are
                        // rewritten, so the edits land on the returned object: its BLE MAC becomes
                        // the gateway MAC and the group's own MAC becomes the BLE MAC.
                        NetInfo netInfo = deviceInfo.status.netInfo.deepCopy();
                        netInfo.setGatewayMac(netInfo.getBleMac());
                        netInfo.setBleMac(macBle);
                        mDeviceInfo.status.netInfo = netInfo;
                    }
                }
            });
        }

        // A net type of -1, a null netInfo or a null status removes the network-info row from the
        // control group; otherwise it is kept and enabled only when not reset and connected.
        if (mDeviceInfo.status != null && mDeviceInfo.status.netInfo != null && -1 != mDeviceInfo.status.netInfo.getNetType()) {
            mNetInfo = mDeviceInfo.status.netInfo;
            mNetInfoPref.setEnabled(!resetState && isConnected);
        } else {
            mControlGroup.removePreference(mNetInfoPref);
        }
        //硬件重置状态升级按钮变灰
        mCheckUpdatePref.setEnabled(!resetState && isConnected && !mVersionController.isWaitingDeviceReboot());
        if (isConnected) {
            //首次连接时自动检查一次固件版本
            if (mAutoCheckVersion && !mDeviceInfo.isIrRemote) {
                mVersionController.checkFirmwareVersion(false);
                mAutoCheckVersion = false;
            }
        } else {
            // While disconnected, the update row goes back to its default summary and loses its
            // red point.
            mCheckUpdatePref.setSummary(R.string.check_update);
            mCheckUpdatePref.setRedPoint(false);
        }

        mVersionController.updateOtaStatus();
        // Only devices that need a connection subscribe, and only once, because the field is
        // non-null after the first load until onDestroy.
        if (isNeedConnect && mBluetoothStateObserver == null) {
            mBluetoothStateObserver = event -> {
                // 重连后需要重新设置版本更新按钮的状态
                mCheckUpdatePref.setEnabled(event.isConnected);

                if (event.isConnected) {
                    checkFirmwareForBtConnected();
                }
            };
            // getActivity() is cast to LifecycleOwner, so the host activity must implement it; the
            // subscription is tied to the activity's lifecycle and also removed in onDestroy.
            LiveEventBus.get("bluetooth_state_change", BluetoothStateChangeEvent.class).observe((LifecycleOwner) getActivity(), mBluetoothStateObserver);
        }
        // Calls the one-argument hook last, after every shared row and the controller are set up.
        onGetDeviceInfo(mDeviceInfo);
    }

    // Empty hook for subclasses; it runs at the end of each successful load and is skipped when
    // the device is null.
    protected void onGetDeviceInfo(DeviceInfo deviceInfo) {
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == mDeviceNamePref) {
            // A rename dialog that is still showing swallows the click, so a double tap opens only
            // one dialog.
            if (mDeviceRenameDialog != null && mDeviceRenameDialog.isShowing()) {
                return true;
            }
            // The dialog starts from the shown summary, and the new name is applied to the row
            // only through onRenameResult after the server replies.
            mDeviceRenameDialog = EditDeviceNameDialog.show(getContext(), String.valueOf(mDeviceNamePref.getSummary()), (positive, newName) -> {
                if (positive && newName != null) {
                    DeviceManager.setDeviceName("SM_DeviceSettingComponent", mDeviceId, newName,
                            mLivedRef.createOneshotAction1((fragment, errorCode) -> BaseDeviceSettingComponent.this.onRenameResult(errorCode, newName)));
                }
            });

            return true;
        } else if (preference == mDeviceRoomPref) {
            // Passes the shown room name, the current room id and a one-item list holding this
            // device; the reply arrives in onActivityResult under REQUEST_SELECT_ROOM.
            startActivityForResult(SelectRoomActivity.makeIntent(getContext(), String.valueOf(mDeviceRoomPref.getSummary()), mDeviceRoomId, Collections.singletonList(mDeviceId)),
                    REQUEST_SELECT_ROOM);
            return true;

        } else if (preference == mUserHelp) {
            startActivity(DeviceUserHelpActivity.makeIntent(getContext(), mDeviceType));

            return true;
        } else if (preference == mNetInfoPref) {
            startActivity(NetInfoActivity.makeIntent(getActivity(), mDeviceId, mNetInfo));

            return true;
        } else if (preference == mDeleteDevice) {
            if (mDeviceDeleteDialog != null && mDeviceDeleteDialog.isShowing()) {
                return true;
            }
            // Gateways get the gateway-specific warning, IR remotes get no body text and every
            // other device gets the generic prompt.
            boolean isGateway = DeviceCategoryManager.isGateway(mDeviceModel);
            boolean isIrRemote = DeviceCategoryManager.isIrRemote(mDeviceModel);
            String content = isGateway ? getString(R.string.txt_gateway_delete_tip) :
                    (isIrRemote ? null : getString(R.string.delete_device_prompt));
            mDeviceDeleteDialog = ConfirmDialog.show(getContext(), getString(R.string.delete_device), content, getString(R.string.delete), positive -> {
                // The field is cleared on either button, so the next click can open a fresh
                // dialog.
                mDeviceDeleteDialog = null;
                if (!positive) {
                    return;
                }
                // On success the host activity gets RESULT_CODE_DELETE and finishes, and
                // onDeleteSingleDeviceConfirm then resets the device and removes IR data; on
                // failure only an error tip is shown.
                Runnable deleteSingleAction = () -> DeviceManager.deleteSingleDevice("SM_DeviceSettingComponent", mDeviceId, mLivedRef.createOneshotAction1((fragment, errorCode) -> {
                    LogUtil.i(TAG, "delete single device result=" + errorCode + ", id=" + mDeviceId);
                    if (errorCode == 0) {
                        Activity activity = fragment.getActivity();
                        if (activity != null) {
                            activity.setResult(DeviceSettingActivity.RESULT_CODE_DELETE);
                            activity.finish();
                        }
                        onDeleteSingleDeviceConfirm();
                    } else {
                        showErrorTip(errorCode);
                    }
                }));
                // Non-gateways, and gateways whose status carries no device id, are deleted on
                // their own without looking up IR remotes.
                if (!DeviceCategoryManager.isGateway(mDeviceModel)) {
                    deleteSingleAction.run();
                    return;
                }
                // 查询网关关联的红外设备
                String gatewayId = mDeviceInfo.status == null ? "" : mDeviceInfo.status.deviceId;
                if (TextUtils.isEmpty(gatewayId)) {
                    deleteSingleAction.run();
                    return;
                }
                IrRemoteManager.getIrRemoteListByGateway(gatewayId, mLivedRef.createOneshotAction1((fragment, irRemoteList) -> {
                    if (irRemoteList.isEmpty()) {
                        deleteSingleAction.run();
                    } else {
                        // The list starts with this gateway's id followed by every linked remote's
                        // id; for example, a gateway "g" with remotes "r1" and "r2" gives
                        // ["g","r1","r2"], all deleted in one call.
                        List<String> idList = new ArrayList<>(Collections.singletonList(mDeviceId));
                        idList.addAll(irRemoteList.stream().map(DeviceInfo::getDeviceId).collect(Collectors.toList()));
                        DeviceManager.deleteDeviceList("SM_DeviceSettingComponent", idList, mLivedRef.createOneshotAction2((listFragment, errorCode, deletedIds) -> {
                            LogUtil.i(TAG, "delete device result=" + errorCode + ", id=" + idList);
                            if (errorCode == 0) {
                                Activity activity = listFragment.getActivity();
                                if (activity != null) {
                                    activity.setResult(DeviceSettingActivity.RESULT_CODE_DELETE);
                                    activity.finish();
                                }
                                // After a successful batch delete, each remote's IR data and
                                // desktop shortcuts are removed; the app context is used here
                                // because the activity may already be finishing.
                                IrdnaManager.deleteRemotes(irRemoteList.stream().map(deviceInfo ->
                                        IrRemoteManager.parseAppRemoteId(deviceInfo.iotDeviceId)).collect(Collectors.toList()), null);
                                IrShortcutManager.deleteShortcuts(SmartHomeApp.getApp(), irRemoteList);
                            } else {
                                showErrorTip(errorCode);
                            }
                        }));
                    }
                }));
            });

            return true;
        } else if (preference == mAutoTest) {
            startActivity(AutoTestActivity.makeIntent(getContext(), mDeviceId));
            return true;
        } else if (preference == mAddDesktopShortcut) {
            Bitmap shortcutIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_device);
            // A random UUID suffix makes each click create a new shortcut id, for example
            // "<deviceId>_<uuid>", so repeated adds do not replace one another.
            String shortcutId = mDeviceId + "_" + UUID.randomUUID().toString();
            Intent intent = QuickDeviceDetailActivity.makeIntent(getContext(), mDeviceId, mDeviceModel);
            // Name, intent, icon and message are captured now, so a rename finishing while the
            // confirm dialog is open does not change this shortcut.
            String name = mDeviceName;
            String disableMessage = getString(R.string.shortcut_disable_message);
            Action0 addShortcuts = () -> {
                // The same name is passed as both labels and -1 as the numeric argument; only a
                // false return leads to the failure dialog.
                if (!ShortcutUtils.addShortcut(getContext(), intent, shortcutId, name, name, -1, shortcutIcon, disableMessage)) {
                    LogUtil.i(TAG, "Show AddShortcutFailedDialog");
                    if (mAddShortcutFailedDialog != null) {
                        // An older failure dialog is dismissed before a new one is shown, keeping
                        // at most one open.
                        mAddShortcutFailedDialog.dismiss();
                        mAddShortcutFailedDialog = null;
                    }
                    mAddShortcutFailedDialog = ConfirmDialog.show(getActivity(), getString(R.string.add_desktop_shortcut_failed), null,
                            getString(android.R.string.ok), null,
                            positive -> {
                                mAddShortcutFailedDialog = null;
                                LogUtil.i(TAG, "Dismiss AddShortcutFailedDialog. positive=" + positive);
                            });
                }
            };
            // When shortcuts are added by broadcast, the user is asked first and the shortcut is
            // added only on a positive answer; otherwise it is added at once.
            if (!ShortcutUtils.isAddByBroadcast()) {
                addShortcuts.call();
            } else {
                LogUtil.i(TAG, "Show AskAddShortcutDialog");
                if (mAskAddShortcutDialog != null) {
                    mAskAddShortcutDialog.dismiss();
                    mAskAddShortcutDialog = null;
                }
                mAskAddShortcutDialog = ShortcutUtils.showAddConfirmDialog(getActivity(), name, name, shortcutIcon, positive -> {
                    LogUtil.i(TAG, "Dismiss AskAddShortcutDialog. positive=" + positive);
                    mAskAddShortcutDialog = null;
                    if (positive) {
                        addShortcuts.call();
                    }
                });
            }
            return true;
        } else if (preference == mCheckUpdatePref) {
            // A manual check calls the no-argument overload; the controller exists only after the
            // first device load.
            mVersionController.checkFirmwareVersion();
            return true;
        }
        // Rows not handled here fall through with false, leaving the click to the default
        // preference handling.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the device on every resume, so edits made on other screens show when returning;
        // this runs after onViewCreated has set up the rows.
        initAsyncData();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Row lookup and merging happen here rather than in onCreate, and must run before the
        // first onGetDeviceInfo touches the rows.
        initView();
    }
}
