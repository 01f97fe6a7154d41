/*
 * Builds and drives the switch-specific rows of a device settings screen: power-off memory,
 * indicator LED, switch setup, dual control and timing. getPrefItem creates these rows and assigns
 * the preference fields, so it must run before any other method here that touches them.
 * onGetDeviceInfo then fills the rows' checked and enabled states from the switch status and
 * removes rows the device cannot use. For devices that need a direct connection, it also
 * subscribes once to Bluetooth state events, which re-read the device and refresh the same rows.
 * Toggles are applied at once and reverted if the async result code is nonzero, and row clicks
 * open detail, delete, dual-control or timing flows.
 */
package com.meizu.smarthome.component.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;

import androidx.lifecycle.LifecycleOwner;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.common.preference.SwitchPreference;
import com.meizu.smarthome.DeviceSettingActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.smartswitch.DualControlManagerActivity;
import com.meizu.smarthome.activity.smartswitch.SmSwitchDetailActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.SwitchPanelInfo;
import com.meizu.smarthome.bean.event.BluetoothStateChangeEvent;
import com.meizu.smarthome.bean.status.GatewayDeviceStatus;
import com.meizu.smarthome.bean.status.SwitchDeviceStatus;
import com.meizu.smarthome.component.base.BaseDeviceSettingComponent;
import com.meizu.smarthome.compose.biz.timing.TimingListActivity;
import com.meizu.smarthome.device.DeviceCategoryManager;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.SwitchManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.VersionUtil;

import flyme.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressLint("ValidFragment")
public class SwitchSettingComponent extends BaseDeviceSettingComponent {
    private static final String TAG = "SM_SwitchSettingComponent";

    private Preference mSwitchSettingPref;
    private SwitchPreference mSwitchMemoryPref;
    private SwitchPreference mSwitchLedPref;
    /**
     * Key picker dialog that is currently shown. It is kept so a second tap while it is showing is
     * ignored, and so onDestroy can dismiss it.
     */
    private Dialog mDualControlDialog;
    private PreferenceScreen mDualControlPref;
    private PreferenceScreen mTimingPref;
    /**
     * Key count from the latest dual-control click, taken after the panel list is padded or
     * trimmed; it picks the labels in getDualControlDialogItemsText.
     */
    private int mKeyCount;
    /**
     * Guards the event-bus subscription so it is registered only once, even though onGetDeviceInfo
     * can run many times.
     */
    private boolean mBluetoothObserved;

    private void dismissDualControlDialog() {
        if (mDualControlDialog != null) {
            mDualControlDialog.dismiss();
            // Clearing the field makes later calls, such as a second onDestroy path, do nothing.
            mDualControlDialog = null;
        }
    }

    private CharSequence[] getDualControlDialogItemsText() {
        List<CharSequence> itemsText = new ArrayList<>();
        // Label order must match the key index the dialog reports. For 2 keys the labels are left
        // and right; for 3 keys tapping "middle" yields index 1. Any other count, including 0, 1
        // or 4, falls to default and gives a single middle entry.
        switch (mKeyCount) {
            default:
                itemsText.add(getString(R.string.txt_middle_key));
                break;
            case 2:
                itemsText.add(getString(R.string.txt_left_key));
                itemsText.add(getString(R.string.txt_right_key));
                break;
            case 3:
                itemsText.add(getString(R.string.txt_left_key));
                itemsText.add(getString(R.string.txt_middle_key));
                itemsText.add(getString(R.string.txt_right_key));
                break;
        }
        return itemsText.toArray(new CharSequence[itemsText.size()]);
    }

    private void jumpToDualControlActivity(int keyIndex, String keyName, List<SwitchPanelInfo> panelInfoList) {
        // The panel list is copied into a new ArrayList, so the intent carries its own list rather
        // than the status object's list.
        Intent intent = DualControlManagerActivity.makeIntent(getActivity(),
            mDeviceId, keyIndex, keyName, new ArrayList<>(panelInfoList));
        ActivityJumpUtils.startActivitySafely(getActivity(), intent);
    }

    /**
     * The switch was already set to targetStatus before the request, so a nonzero code flips it
     * back and shows the error. For example, turning memory on and getting code 5 leaves it
     * unchecked again; code 0 leaves the new state.
     */
    private void onSetSwitchStateResult(SwitchPreference pref, int code, boolean targetStatus) {
        if (code != 0) {
            pref.setChecked(!targetStatus);
            showErrorTip(code);
        }
    }

    /**
     * Fetches device info again through DeviceManager instead of using mDeviceInfo. Enabled states
     * come from the event's isConnected flag rather than MzIot.isConnected(). Unlike
     * onGetDeviceInfo, this also toggles mCheckUpdatePref and leaves the timing row untouched.
     */
    private void updateUiByBtStateChanged(boolean isConnected) {
        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((component, deviceInfo) -> {
            if (deviceInfo == null) {
                return;
            }
            if (deviceInfo.status instanceof SwitchDeviceStatus) {
                SwitchDeviceStatus status = (SwitchDeviceStatus) deviceInfo.status;
                boolean memoryStatus = status.memory;
                boolean switchRotateLedOpen = status.led;

                mSwitchMemoryPref.setChecked(memoryStatus);
                mSwitchLedPref.setChecked(switchRotateLedOpen);

                // Devices whose name and firmware version do not support dual control lose the
                // row. Otherwise it is usable only while connected and only when this switch is
                // not itself a deputy.
                if (!SwitchManager.isSupportDeputy(deviceInfo.iotName, deviceInfo.status.version)) {
                    mRootPref.removePreference(mDualControlPref);
                } else {
                    mDualControlPref.setEnabled(isConnected && !status.deputy);
                }

                mSwitchMemoryPref.setEnabled(isConnected);
                mSwitchLedPref.setEnabled(isConnected);
                mSwitchSettingPref.setEnabled(isConnected);
                mCheckUpdatePref.setEnabled(isConnected);
            }
        }));
    }

    @Override
    public SparseArray<List<Preference>> getPrefItem() {
        // All five rows go into one list stored under key 0. Their orders, 3 to 7, fix their
        // sequence on the screen.
        SparseArray<List<Preference>> specificAry = new SparseArray<>();
        List<Preference> fragments = new ArrayList<>();

        mSwitchMemoryPref = new SwitchPreference(getContext());
        mSwitchMemoryPref.setKey("off_memory");
        mSwitchMemoryPref.setTitle(getString(R.string.txt_switch_memory));
        mSwitchMemoryPref.setSummary(getString(R.string.txt_switch_memory_tip));
        mSwitchMemoryPref.setOrder(3);
        // Memory and LED changes come back through onPreferenceChange, which sends them to the
        // device.
        mSwitchMemoryPref.setOnPreferenceChangeListener(this);

        mSwitchLedPref = new SwitchPreference(getContext());
        mSwitchLedPref.setKey("switch_light_tip");
        mSwitchLedPref.setTitle(getString(R.string.txt_switch_led));
        mSwitchLedPref.setOrder(4);
        mSwitchLedPref.setOnPreferenceChangeListener(this);

        mSwitchSettingPref = getPreferenceManager().createPreferenceScreen(getContext());
        mSwitchSettingPref.setKey("switch_setting");
        mSwitchSettingPref.setTitle(getString(R.string.txt_switch_setting));
        mSwitchSettingPref.setOrder(5);

        mDualControlPref = getPreferenceManager().createPreferenceScreen(getContext());
        mDualControlPref.setKey("dual_control_management");
        mDualControlPref.setTitle(getResources().getString(R.string.dual_control_switch_management));
        mDualControlPref.setOrder(6);
        mDualControlPref.setOnPreferenceChangeListener(this);
        // Disabled until onGetDeviceInfo confirms support and an online device.
        mDualControlPref.setEnabled(false);

        mTimingPref = getPreferenceManager().createPreferenceScreen(getContext());
        mTimingPref.setKey("timing");
        mTimingPref.setTitle(getString(R.string.txt_timing_open_or_close));
        mTimingPref.setOrder(7);

        fragments.add(mSwitchMemoryPref);
        fragments.add(mSwitchLedPref);
        fragments.add(mSwitchSettingPref);
        fragments.add(mDualControlPref);
        fragments.add(mTimingPref);

        specificAry.append(0, fragments);
        return specificAry;
    }

    @Override
    public void onDestroy() {
        dismissDualControlDialog();
        super.onDestroy();
    }

    @Override
    protected void onGetDeviceInfo(DeviceInfo deviceInfo, List<DeviceInfo> deviceInfoList) {
        // A null deviceInfo, or a status that is not a SwitchDeviceStatus, leaves every row in the
        // state getPrefItem gave it.
        super.onGetDeviceInfo(deviceInfo, deviceInfoList);
        if (deviceInfo == null) {
            return;
        }
        if (deviceInfo.status instanceof SwitchDeviceStatus) {
            SwitchDeviceStatus status = (SwitchDeviceStatus) deviceInfo.status;
            boolean memoryStatus = status.memory;
            boolean switchRotateLedOpen = status.led;

            mSwitchMemoryPref.setChecked(memoryStatus);
            mSwitchLedPref.setChecked(switchRotateLedOpen);

            boolean isBleDevice = DeviceManager.isNeedConnect(deviceInfo);
            // Devices that need a direct connection count as online whenever the global MzIot link
            // is up. Other devices must be connected and not reset: connectState true with
            // deviceReset true still counts as offline.
            boolean isOnline = isBleDevice ? MzIot.isConnected() : (!deviceInfo.status.deviceReset && deviceInfo.status.connectState);

            mSwitchLedPref.setEnabled(isOnline);
            mSwitchMemoryPref.setEnabled(isOnline);
            mSwitchSettingPref.setEnabled(isOnline);

            if (SwitchManager.isSupportDeputy(deviceInfo.iotName, deviceInfo.status.version)) {
                mDualControlPref.setEnabled(isOnline && !status.deputy);
            } else {
                mRootPref.removePreference(mDualControlPref);
            }

            boolean hasTimingFunction = false; // 是否有定时功能

            DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            if (status.hasBindGateway && deviceConfigBean != null && deviceConfigBean.isBleControl() && !isBleDevice) {
                // 定时功能由所绑定的网关决定:
                // 1. 有绑定网关
                // 2. 设备配置为蓝牙控制
                // 3. 不是蓝牙直连设备
                int size = deviceInfoList.size();
                // Looks for the gateway whose deviceId equals this switch's gatewayDeviceId. The
                // first match ends the loop whether or not its timing is enabled. If no gateway in
                // the list matches, timing stays false and the row is removed.
                for (int i = 0; i < size; i++) {
                    DeviceInfo infoItem = deviceInfoList.get(i);
                    if (!DeviceCategoryManager.isGateway(infoItem.deviceModel)) {
                        continue;
                    }
                    if (Objects.equals(infoItem.status.deviceId, deviceInfo.status.gatewayDeviceId)) {
                        // The cast relies on every device in the gateway category carrying a
                        // GatewayDeviceStatus.
                        GatewayDeviceStatus gatewayDeviceStatus = (GatewayDeviceStatus) infoItem.status;
                        if (gatewayDeviceStatus.isTimingEnable) {
                            if ("21JD".equals(deviceInfo.iotName)) {
                                int compare = VersionUtil.compare(status.version, "2.4.11");
                                // 21JD 在2.4.11及以上的固件版本才支持定时
                                hasTimingFunction = compare >= 0;
                            } else {
                                hasTimingFunction = true;
                            }
                        }
                        break;
                    }
                }
            } else {
                // Outside the gateway case, timing is offered only when the status has a non-empty
                // schId; null or "" removes the row.
                hasTimingFunction = !TextUtils.isEmpty(status.schId);
            }

            LogUtil.i(TAG, "onGetDeviceInfo: hasTimingFunction = " + hasTimingFunction + "  , online = " + isOnline);
            // Supported timing is disabled while offline rather than removed, so it can come back
            // on a later refresh. Unsupported timing is removed outright.
            if (hasTimingFunction) {
                mTimingPref.setEnabled(isOnline);
            } else {
                mRootPref.removePreference(mTimingPref);
            }

            if (isBleDevice && !mBluetoothObserved) {
                mBluetoothObserved = true;
                // The subscription is tied to the hosting activity's lifecycle, which must
                // implement LifecycleOwner for this cast to succeed.
                LifecycleOwner owner = (LifecycleOwner) getActivity();
                LiveEventBus.get("bluetooth_state_change", BluetoothStateChangeEvent.class).observe(owner,
                        event -> {
                            LogUtil.d(TAG, "EVENT_BLUETOOTH_STATE_CHANGE:");
                            updateUiByBtStateChanged(event.isConnected);
                        });
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == mSwitchMemoryPref) {
            // A non-Boolean newValue is treated as off. The switch is checked at once, and
            // onSetSwitchStateResult reverts it if the device rejects the change.
            boolean isOn = (newValue instanceof Boolean) && (boolean) newValue;
            mSwitchMemoryPref.setChecked(isOn);
            // The Bluetooth flag is read from the cached mDeviceInfo, so that info should be
            // loaded before the user can toggle.
            boolean isBleDevice = DeviceManager.isNeedConnect(mDeviceInfo);
            SwitchManager.setSwitchMemory(mDeviceId, isOn, isBleDevice, mLivedRef.createOneshotAction1((component, code) -> onSetSwitchStateResult((SwitchPreference) preference, code, isOn)));
        } else if (preference == mSwitchLedPref) {
            boolean isOn = (newValue instanceof Boolean) && (boolean) newValue;
            mSwitchLedPref.setChecked(isOn);
            boolean isBleDevice = DeviceManager.isNeedConnect(mDeviceInfo);
            SwitchManager.setSwitchLedStatus(mDeviceId, isOn, isBleDevice, mLivedRef.createOneshotAction1((component, code) -> onSetSwitchStateResult((SwitchPreference) preference, code, isOn)));
        } else {
            // Returning false for any other preference leaves that change unapplied.
            return false;
        }
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == mSwitchSettingPref) {
            DeviceInfo info = mDeviceInfo;
            if (info != null && info.status instanceof SwitchDeviceStatus) {
                // Pads or trims the status's panel list to the switch count, so the detail page
                // gets exactly one entry per key. With 3 entries and 2 keys, the last entry is
                // removed; with 1 entry and 3 keys, two blank entries are appended. The list is
                // edited in place, so the cached status keeps the new length.
                List<SwitchPanelInfo> panelInfoList = ((SwitchDeviceStatus) info.status).panelInfo;
                int keycount = SwitchManager.getSwitchCount(info);
                while (panelInfoList.size() > keycount) {
                    panelInfoList.remove(panelInfoList.size() - 1);
                }

                while (panelInfoList.size() < keycount) {
                    panelInfoList.add(new SwitchPanelInfo());
                }

                Intent intent = SmSwitchDetailActivity.makeIntent(getActivity(), 0, new ArrayList<>(panelInfoList), mDeviceId);
                ActivityJumpUtils.startActivitySafely(getActivity(), intent);
            }
        } else if (preference == mDeleteDevice) {
            // A delete dialog that is already showing absorbs the tap, so no second confirmation
            // opens.
            if (mDeviceDeleteDialog != null && mDeviceDeleteDialog.isShowing()) {
                return true;
            }
            mDeviceDeleteDialog = ConfirmDialog.show(getContext(), getString(R.string.delete_device), getString(R.string.delete_device_prompt), getString(R.string.delete), (isYes) -> {
                // Clearing the field first lets a new dialog open after any answer, yes or no.
                mDeviceDeleteDialog = null;
                if (isYes) {
                    DeviceManager.deleteSingleDevice(TAG, mDeviceId, mLivedRef.createOneshotAction1((component, code) -> {
                        LogUtil.i(TAG, "delete device result=" + code + ", id=" + mDeviceId);
                        // On success the activity is reached through the callback's component and
                        // returns RESULT_CODE_DELETE before finishing; SwitchManager.resetDevice()
                        // runs even when that activity is already gone.
                        if (code == 0) {
                            Activity activity = component.getActivity();
                            if (activity != null) {
                                activity.setResult(DeviceSettingActivity.RESULT_CODE_DELETE);
                                activity.finish();
                            }
                            SwitchManager.resetDevice();
                        } else {
                            showErrorTip(code);
                        }
                    }));
                }
            });
        } else if (preference == mDualControlPref) {
            // Same guard as for deletion: a picker that is already open absorbs the tap.
            if (mDualControlDialog != null && mDualControlDialog.isShowing()) {
                return true;
            }
            DeviceInfo info = mDeviceInfo;
            if (info != null && info.status instanceof SwitchDeviceStatus) {
                // The same pad-or-trim step as the switch setting row, so mKeyCount matches the
                // key count the device reports.
                List<SwitchPanelInfo> panelInfoList = ((SwitchDeviceStatus) info.status).panelInfo;
                int keycount = SwitchManager.getSwitchCount(info);
                while (panelInfoList.size() > keycount) {
                    panelInfoList.remove(panelInfoList.size() - 1);
                }

                while (panelInfoList.size() < keycount) {
                    panelInfoList.add(new SwitchPanelInfo());
                }

                mKeyCount = panelInfoList.size();
                // A single-key switch skips the picker and opens dual control directly with index
                // 0 and an empty key name.
                if (mKeyCount == 1) {
                    jumpToDualControlActivity(0, "", panelInfoList);

                } else {
                    mDualControlDialog = showDualControlDialog(getContext(), panelInfoList);
                }
            }
        } else if (preference == mTimingPref) {
            TimingListActivity.Companion.start(getActivity(), mDeviceId);
            // Returns true to show the click was handled here.
            return true;
        } else {
            // Rows this class does not own, such as those the base class adds, are passed to the
            // base handler.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return true;
    }

    public Dialog showDualControlDialog(Context context, List<SwitchPanelInfo> panelInfoList) {
        final CharSequence[] items = getDualControlDialogItemsText();
        // Each list item's position is the key index passed to jumpToDualControlActivity, and its
        // label becomes the key name. With 2 keys, tapping the second item passes index 1 and the
        // right-key label.
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppAlertDialog)
                .setTitle(getString(R.string.dual_control_dialog_title))
                .setCancelable(true)
                // clicking an item opens the dual control page for that key
                .setItems(items, (dialog1, which) -> {
                    String keyName = items[which].toString();
                    LogUtil.d(TAG, "show dual control dialog keyIndex=" + which);
                    jumpToDualControlActivity(which, keyName, panelInfoList);
                },
                true, context.getColorStateList(com.meizu.common.R.color.mz_button_text_color_blue))
                .show();

        // 隐藏对话框的确认和取消按钮
        if (dialog != null) {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            positiveButton.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        }
        // The caller stores the returned dialog, both for the already-showing check and for
        // dismissal in onDestroy.
        return dialog;
    }
}
