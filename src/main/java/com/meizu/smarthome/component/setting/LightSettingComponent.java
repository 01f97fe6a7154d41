/*
 * Builds and drives the settings screen for a light device, deciding from the loaded device status
 * which switches and entry rows appear and whether they are enabled. getPrefItem creates every
 * preference once and hands two groups back to the base component. Each onGetDeviceInfo pass then
 * adds, removes, checks and enables them per model and capability. Switch toggles go through
 * onPreferenceChange to a device manager, and the async result flips the switch back on failure.
 * Row taps go through onPreferenceTreeClick to other screens or the group-merge dialog. A
 * Bluetooth-state observer is registered at most once for devices that need a direct connection.
 */
package com.meizu.smarthome.component.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.common.preference.SwitchPreference;
import com.meizu.smarthome.R;
import com.meizu.smarthome.RemoteControlListActivity;
import com.meizu.smarthome.activity.LightRhythmActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.event.BluetoothStateChangeEvent;
import com.meizu.smarthome.bean.status.BedsideLightDeviceStatus;
import com.meizu.smarthome.bean.status.GatewayDeviceStatus;
import com.meizu.smarthome.bean.status.NaturalLightDeviceStatus;
import com.meizu.smarthome.component.base.BaseDeviceSettingComponent;
import com.meizu.smarthome.compose.ComposeActivity;
import com.meizu.smarthome.compose.ComposePageType;
import com.meizu.smarthome.compose.biz.timing.TimingListActivity;
import com.meizu.smarthome.device.DeviceCategoryManager;
import com.meizu.smarthome.dialog.MergeGroupDialog;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.device.LightDeviceManager;
import com.meizu.smarthome.manager.device.NaturalLightDeviceManager;
import com.meizu.smarthome.manager.mesh.BaseMeshMerger;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;

import flyme.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Settings component for lights. Preference fields are created together in getPrefItem, and the
 * device-info and click handlers compare against them by identity, so each field must keep
 * pointing at the instance that was added to the screen.
 */
public class LightSettingComponent extends BaseDeviceSettingComponent {
    private static final String TAG = "SM_LightSettingComponent";
    private PreferenceScreen mAiSleepAid;
    private SwitchPreference mAirGesturePref;
    private SwitchPreference mBeepSwitchPref;
    /**
     * Set the first time the Bluetooth observer is registered, so later device-info refreshes do
     * not register it again.
     */
    private boolean mBluetoothObserved;
    private SwitchPreference mChargingLightPref;
    /**
     * Uptime in milliseconds of the last accepted create-group tap; it starts at 0, so the first
     * tap after boot is accepted once uptime exceeds one second.
     */
    private long mClickCreateGroupTime;
    /**
     * The only row here that opens the group-merge dialog. Its title switches between creating a
     * group and adding a device to a group, depending on the mesh node count.
     */
    private PreferenceScreen mCreateGroupPref;
    private SwitchPreference mDefaultPowerStatePref;
    private PreferenceScreen mFabricBindPref;
    private SwitchPreference mFadeStatePref;
    /**
     * Category (order 30 under the root) that holds the function-specific rows. These include
     * timing, rhythm, laboratory, wall-gear and sleep/wake entries, which onGetDeviceInfo adds or
     * removes.
     */
    private PreferenceCategory mFunctionalCategory;
    private PreferenceScreen mLaboratoryPref;
    private SwitchPreference mLdrAutoSwitchPref;
    private PreferenceScreen mLightSleepPref;
    /**
     * Last merge dialog shown; it is kept so a later create-group tap can remove it before showing
     * a new one.
     */
    private MergeGroupDialog mMergeMeshGroupFragment;
    private PreferenceScreen mNightLightPref;
    private PreferenceScreen mRhythmPref;
    private SwitchPreference mSeatSwitchPref;
    private PreferenceScreen mSleepAidPref;
    private PreferenceScreen mSmartControlManagement;
    private PreferenceScreen mTimingOpenLightPref;
    private SwitchPreference mUpperLedPref;
    private PreferenceScreen mWakeUpPref;
    private SwitchPreference mWallStatePref;
    private SwitchPreference mWallTemperaturePref;

    /**
     * Opens the group-merge flow. It debounces taps, drops any earlier dialog, then asynchronously
     * reloads the device info before deciding how to show the picker.
     */
    private void onCreateGroupPrefClick() {
        // Ignore repeated clicks within one second
        if (SystemClock.uptimeMillis() - this.mClickCreateGroupTime < 1000) {
            LogUtil.w(TAG, "onCreateGroupPrefClick too quick");
            return;
        }
        // Records the time only after the debounce check passes, so rejected taps do not extend
        // the one-second window.
        this.mClickCreateGroupTime = SystemClock.uptimeMillis();
        // Assumes the hosting context is an AppCompatActivity; the fragment manager is captured
        // here and reused in the async callback.
        FragmentManager fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        MergeGroupDialog mergeGroupDialog = this.mMergeMeshGroupFragment;
        // Removing the previous dialog first keeps at most one merge dialog attached when the user
        // comes back to this row.
        if (mergeGroupDialog != null) {
            fragmentManager.beginTransaction().remove(mergeGroupDialog).commit();
        }
        // The one-shot action is bound through mLivedRef and passes the live component into the
        // callback, which then reads and writes state through that component rather than a
        // captured one.
        DeviceManager.getDeviceInfo(this.mDeviceId, this.mLivedRef.createOneshotAction1(
                (component, info) -> onGroupDeviceInfoLoaded(fragmentManager, component, info)));
    }

    /**
     * Shows the pick-and-merge dialog only when the refreshed info reports at least one mesh node.
     * For example, meshNodeCount 1 opens it in single-merge mode, and 3 opens it in normal mode.
     * Null info, null status or a count of 0 only logs a warning.
     */
    private void onGroupDeviceInfoLoaded(FragmentManager fragmentManager, BaseDeviceSettingComponent component, DeviceInfo info2) {
        if (info2 != null && info2.status != null && info2.status.meshNodeCount > 0) {
            boolean oneMerge = false;
            if (info2.status.meshNodeCount == 1) {
                oneMerge = true;
            }
            ((LightSettingComponent) component).mMergeMeshGroupFragment = MergeGroupDialog.showPickAndMerge(fragmentManager, this.mDeviceId, oneMerge);
            return;
        }
        LogUtil.w(TAG, "DeviceInfo for " + this.mDeviceId + " is null!");
    }

    /**
     * Shared result handler for every switch toggle. An error code of 0 leaves the switch as the
     * user set it. Any other code sets it back to the opposite of the requested state and shows
     * the error tip. For example, turning a switch on and getting code 5 unchecks it again.
     */
    private void onSetSwitchStateResult(SwitchPreference pref, Integer errCode, boolean onState) {
        if (errCode.intValue() != 0) {
            pref.setChecked(!onState);
            showErrorTip(errCode);
        }
    }

    /**
     * Creates all preferences and returns them in two groups keyed 0 and 1 for the base component
     * to place. Charging light, wall temperature, wall state, default power, air gesture, rhythm
     * and the screen entries are not in those lists. They are attached directly here or later in
     * onGetDeviceInfo.
     */
    @Override
    public SparseArray<List<Preference>> getPrefItem() {
        // The functional category is attached to the root immediately, so onGetDeviceInfo can add
        // and remove rows in it without checking that it exists.
        this.mFunctionalCategory = new PreferenceCategory(getContext());
        this.mFunctionalCategory.setOrder(30);
        this.mRootPref.addPreference(this.mFunctionalCategory);
        SparseArray<List<Preference>> prefCategoryMap = new SparseArray<>();
        List<Preference> group1Items = new ArrayList<>();
        // Charging light is kept out of group1Items; onGetDeviceInfo attaches it to the root only
        // for the T25N model.
        this.mChargingLightPref = new SwitchPreference(getContext());
        this.mChargingLightPref.setKey("charging_light");
        this.mChargingLightPref.setTitle(getString(R.string.txt_charging_indicator_light));
        this.mChargingLightPref.setSummary(getString(R.string.txt_charging_indicator_light_tip));
        this.mChargingLightPref.setOrder(2);
        this.mChargingLightPref.setOnPreferenceChangeListener(this);
        this.mFadeStatePref = new SwitchPreference(getContext());
        this.mFadeStatePref.setKey("fade_on_off");
        this.mFadeStatePref.setTitle(getString(R.string.fade_power_on_off));
        this.mFadeStatePref.setOrder(2);
        this.mFadeStatePref.setOnPreferenceChangeListener(this);
        group1Items.add(this.mFadeStatePref);
        this.mUpperLedPref = new SwitchPreference(getContext());
        this.mUpperLedPref.setKey("upper_led");
        this.mUpperLedPref.setTitle(getString(R.string.upper_led));
        this.mUpperLedPref.setSummary(getString(R.string.txt_upper_led_tip));
        this.mUpperLedPref.setOrder(5);
        this.mUpperLedPref.setOnPreferenceChangeListener(this);
        group1Items.add(this.mUpperLedPref);
        this.mLdrAutoSwitchPref = new SwitchPreference(getContext());
        this.mLdrAutoSwitchPref.setKey("ldrAutoSwitch");
        this.mLdrAutoSwitchPref.setTitle(getString(R.string.txt_auto_adjust_brightness));
        this.mLdrAutoSwitchPref.setSummary(getString(R.string.txt_auto_adjust_brightness_tip));
        this.mLdrAutoSwitchPref.setOrder(6);
        this.mLdrAutoSwitchPref.setOnPreferenceChangeListener(this);
        group1Items.add(this.mLdrAutoSwitchPref);
        this.mSeatSwitchPref = new SwitchPreference(getContext());
        this.mSeatSwitchPref.setKey("seatSwitch");
        this.mSeatSwitchPref.setTitle(getString(R.string.txt_seat_induction));
        this.mSeatSwitchPref.setOrder(7);
        this.mSeatSwitchPref.setOnPreferenceChangeListener(this);
        group1Items.add(this.mSeatSwitchPref);
        this.mBeepSwitchPref = new SwitchPreference(getContext());
        this.mBeepSwitchPref.setKey("beepSwitch");
        this.mBeepSwitchPref.setTitle(getString(R.string.txt_touch_sound));
        this.mBeepSwitchPref.setOrder(8);
        this.mBeepSwitchPref.setOnPreferenceChangeListener(this);
        group1Items.add(this.mBeepSwitchPref);
        // The create-group row is a PreferenceScreen, so taps reach onPreferenceTreeClick rather
        // than the change listener.
        this.mCreateGroupPref = getPreferenceManager().createPreferenceScreen(getContext());
        this.mCreateGroupPref.setKey("create_group");
        this.mCreateGroupPref.setTitle(getString(R.string.create_group));
        this.mCreateGroupPref.setOrder(9);
        this.mCreateGroupPref.setOnPreferenceChangeListener(this);
        group1Items.add(this.mCreateGroupPref);
        List<Preference> group2Items = new ArrayList<>();
        // Wall temperature and default power are placed straight into the functional category.
        // onGetDeviceInfo removes them when the device does not support them.
        this.mWallTemperaturePref = new SwitchPreference(getContext());
        this.mWallTemperaturePref.setKey("wall_gear_temperature_switch");
        this.mWallTemperaturePref.setTitle(getResources().getString(R.string.wall_gear_temperature_switch));
        this.mWallTemperaturePref.setSummary(R.string.wall_gear_temperature_switch_tips);
        this.mWallTemperaturePref.setOrder(0);
        this.mWallTemperaturePref.setOnPreferenceChangeListener(this);
        this.mFunctionalCategory.addPreference(this.mWallTemperaturePref);
        // The wall-state switch is not attached here; only the 25b1 branch of onGetDeviceInfo adds
        // it to the functional category.
        this.mWallStatePref = new SwitchPreference(getContext());
        this.mWallStatePref.setKey("wall_state_switch");
        this.mWallStatePref.setTitle(R.string.txt_wall_state_switch);
        this.mWallStatePref.setSummary(R.string.txt_wall_state_switch_tip);
        this.mWallStatePref.setOrder(1);
        this.mWallStatePref.setOnPreferenceChangeListener(this);
        this.mDefaultPowerStatePref = new SwitchPreference(getContext());
        this.mDefaultPowerStatePref.setKey("default_power_state");
        this.mDefaultPowerStatePref.setTitle(getString(R.string.txt_default_power_state));
        this.mDefaultPowerStatePref.setOrder(2);
        this.mDefaultPowerStatePref.setOnPreferenceChangeListener(this);
        this.mFunctionalCategory.addPreference(this.mDefaultPowerStatePref);
        this.mAirGesturePref = new SwitchPreference(getContext());
        this.mAirGesturePref.setKey("air_gesture");
        this.mAirGesturePref.setTitle(getString(R.string.air_gesture));
        this.mAirGesturePref.setSummary(getString(R.string.txt_air_gesture_tip));
        this.mAirGesturePref.setOrder(3);
        this.mAirGesturePref.setOnPreferenceChangeListener(this);
        this.mRhythmPref = getPreferenceManager().createPreferenceScreen(getContext());
        this.mRhythmPref.setKey("light_rhythm");
        this.mRhythmPref.setTitle(getString(R.string.txt_light_rhythm));
        this.mRhythmPref.setOrder(5);
        this.mRhythmPref.setOnPreferenceChangeListener(this);
        this.mFunctionalCategory.addPreference(this.mRhythmPref);
        this.mAiSleepAid = getPreferenceManager().createPreferenceScreen(getContext());
        this.mAiSleepAid.setKey("ai_sleep_companion");
        this.mAiSleepAid.setTitle(getString(R.string.txt_ai_sleep_companion));
        this.mAiSleepAid.setOrder(4);
        this.mAiSleepAid.setOnPreferenceChangeListener(this);
        // Timing and the sleep/wake screens are created detached; onGetDeviceInfo decides per
        // device whether to add them to the functional category.
        this.mTimingOpenLightPref = getPreferenceManager().createPreferenceScreen(getContext());
        this.mTimingOpenLightPref.setKey("timing_switch_light");
        this.mTimingOpenLightPref.setTitle(getContext().getString(R.string.txt_timing_open_or_close));
        this.mTimingOpenLightPref.setOrder(6);
        this.mLightSleepPref = getPreferenceManager().createPreferenceScreen(getContext());
        this.mLightSleepPref.setKey("smart_sleep");
        this.mLightSleepPref.setTitle(R.string.txt_sleep_aid);
        this.mLightSleepPref.setSummary(R.string.txt_sleep_aid_summary);
        this.mLightSleepPref.setOrder(8);
        this.mNightLightPref = getPreferenceManager().createPreferenceScreen(getContext());
        this.mNightLightPref.setKey("night_light");
        this.mNightLightPref.setTitle(R.string.txt_night_light);
        this.mNightLightPref.setOrder(10);
        this.mLaboratoryPref = getPreferenceManager().createPreferenceScreen(getContext());
        this.mLaboratoryPref.setKey("laboratory");
        this.mLaboratoryPref.setTitle(R.string.txt_laboratory);
        this.mLaboratoryPref.setOrder(12);
        this.mLaboratoryPref.setOnPreferenceChangeListener(this);
        this.mSleepAidPref = getPreferenceManager().createPreferenceScreen(getContext());
        this.mSleepAidPref.setKey("sleep_aid");
        this.mSleepAidPref.setTitle(R.string.txt_sleep_aid);
        this.mSleepAidPref.setOrder(14);
        this.mSleepAidPref.setOnPreferenceChangeListener(this);
        this.mWakeUpPref = getPreferenceManager().createPreferenceScreen(getContext());
        this.mWakeUpPref.setKey("wake_up");
        this.mWakeUpPref.setTitle(R.string.txt_wake_up);
        this.mWakeUpPref.setOrder(16);
        this.mWakeUpPref.setOnPreferenceChangeListener(this);
        // Smart control management and fabric bind go into group 1. onGetDeviceInfo later removes
        // them from mControlGroup when the model or status rules them out, so group 1 is expected
        // to land in mControlGroup.
        this.mSmartControlManagement = getPreferenceManager().createPreferenceScreen(getContext());
        this.mSmartControlManagement.setKey("smart_control_management");
        this.mSmartControlManagement.setTitle(getString(R.string.smart_control_management));
        this.mSmartControlManagement.setOrder(9);
        this.mSmartControlManagement.setOnPreferenceChangeListener(this);
        group2Items.add(this.mSmartControlManagement);
        this.mFabricBindPref = getPreferenceManager().createPreferenceScreen(getContext());
        this.mFabricBindPref.setKey("fabric_bind");
        this.mFabricBindPref.setTitle(getString(R.string.txt_fabric_bind));
        this.mFabricBindPref.setOrder(10);
        this.mFabricBindPref.setOnPreferenceChangeListener(this);
        group2Items.add(this.mFabricBindPref);
        // SparseArray keys 0 and 1 are the group indexes the base component reads; both lists are
        // returned even when a later refresh empties them.
        prefCategoryMap.append(0, group1Items);
        prefCategoryMap.append(1, group2Items);
        return prefCategoryMap;
    }

    /**
     * Runs on each device-info load after the base class handles it. One enable flag is derived
     * and applied to every visible control, and rows are shown, hidden or checked from the status
     * fields. Null info or null status leaves the screen untouched.
     */
    @Override
    protected void onGetDeviceInfo(DeviceInfo deviceInfo, List<DeviceInfo> children) {
        super.onGetDeviceInfo(deviceInfo, children);
        if (deviceInfo != null && deviceInfo.status != null) {
            // The enable flag has two rules. A device that needs a direct connection is enabled
            // only while MzIot reports a connection. Any other device must be connected and not
            // reset. For example, connectState true with deviceReset true gives false.
            boolean needConnect = DeviceManager.isNeedConnect(deviceInfo);
            boolean enable = false;
            if (needConnect) {
                enable = MzIot.isConnected();
            } else if (!deviceInfo.status.deviceReset && deviceInfo.status.connectState) {
                enable = true;
            }
            this.mSmartControlManagement.setEnabled(enable);
            if (BaseMeshMerger.canCreateMerge(deviceInfo, children)) {
                // Checks by key before adding because this method runs on every refresh, and
                // adding the same row twice must be avoided.
                if (this.mRootPref.findPreference(this.mCreateGroupPref.getKey()) == null) {
                    this.mRootPref.addPreference(this.mCreateGroupPref);
                }
                this.mCreateGroupPref.setEnabled(enable);
                // With 0 or 1 mesh nodes the row reads as creating a group; with 2 or more it
                // reads as adding a device to the group.
                this.mCreateGroupPref.setTitle(getString(deviceInfo.status.meshNodeCount <= 1 ? R.string.create_group : R.string.group_add_device));
            } else {
                this.mRootPref.removePreference(this.mCreateGroupPref);
            }
            // The T25N model shows the charging light and AI sleep companion, and drops the fade
            // switch and smart control management. Other models only refresh the fade switch.
            if ("T25N".equals(deviceInfo.iotName)) {
                this.mRootPref.addPreference(this.mChargingLightPref);
                this.mRootPref.removePreference(this.mFadeStatePref);
                this.mControlGroup.removePreference(this.mSmartControlManagement);
                this.mFunctionalCategory.addPreference(this.mAiSleepAid);
                this.mAiSleepAid.setEnabled(enable);
                this.mChargingLightPref.setEnabled(enable);
                // When the status is not a bedside-light status there is no charge-indicator field
                // to read, so the switch is shown as on.
                if (deviceInfo.status instanceof BedsideLightDeviceStatus) {
                    this.mChargingLightPref.setChecked(((BedsideLightDeviceStatus) deviceInfo.status).chargeIndicator);
                    LogUtil.i(TAG, "onGetDeviceInfo set chargeIndicator=" + ((BedsideLightDeviceStatus) deviceInfo.status).chargeIndicator);
                } else {
                    LogUtil.i(TAG, "onGetDeviceInfo set chargeIndicator force true!");
                    this.mChargingLightPref.setChecked(true);
                }
            } else {
                boolean fadeOnoff = deviceInfo.status.fadeState;
                this.mFadeStatePref.setChecked(fadeOnoff);
                this.mFadeStatePref.setEnabled(enable);
            }
            if (!deviceInfo.status.isSupportDefaultPowerState) {
                this.mFunctionalCategory.removePreference(this.mDefaultPowerStatePref);
            } else {
                this.mDefaultPowerStatePref.setEnabled(enable);
                this.mDefaultPowerStatePref.setChecked(deviceInfo.status.defaultPowerState);
            }
            // Only these models show the air gesture switch
            boolean isVlc = "21A1".equals(deviceInfo.iotName) || "24a2".equals(deviceInfo.iotName) || "25A1".equals(deviceInfo.iotName);
            if (deviceInfo.status.isSupportIrSwitch && isVlc) {
                boolean airGesture = deviceInfo.status.irSwitch;
                this.mAirGesturePref.setChecked(airGesture);
                this.mAirGesturePref.setEnabled(enable);
                this.mFunctionalCategory.addPreference(this.mAirGesturePref);
            }
            if (deviceInfo.status.isSupportUpperLed) {
                boolean upperLed = deviceInfo.status.upperLed;
                this.mUpperLedPref.setChecked(upperLed);
                this.mUpperLedPref.setEnabled(enable);
            } else {
                this.mRootPref.removePreference(this.mUpperLedPref);
            }
            if (deviceInfo.status.isSupportLdrAutoSwitch) {
                boolean lightDimmer = deviceInfo.status.ldrAutoSwitch;
                this.mLdrAutoSwitchPref.setChecked(lightDimmer);
                this.mLdrAutoSwitchPref.setEnabled(enable);
            } else {
                this.mRootPref.removePreference(this.mLdrAutoSwitchPref);
            }
            if (deviceInfo.status.isSupportSeatSwitch) {
                boolean seatSwitch = deviceInfo.status.seatSwitch;
                this.mSeatSwitchPref.setChecked(seatSwitch);
                this.mSeatSwitchPref.setEnabled(enable);
            } else {
                this.mRootPref.removePreference(this.mSeatSwitchPref);
            }
            // Fan lights lose the touch-sound switch even when the status reports beep support.
            if (!deviceInfo.status.isSupportBeepSwitch || DeviceCategoryManager.isFanLight(deviceInfo.deviceModel)) {
                this.mRootPref.removePreference(this.mBeepSwitchPref);
            } else {
                boolean beepSwitch = deviceInfo.status.beepSwitch;
                this.mBeepSwitchPref.setChecked(beepSwitch);
                this.mBeepSwitchPref.setEnabled(enable);
            }
            // Decides whether the timing entry is shown. T25N never shows it. Devices that are not
            // bound to a gateway, have no config, are not BLE-controlled, or need a direct
            // connection show it when the status has a non-empty schedule id.
            boolean hasTimingFunction = false;
            DeviceConfigBean configBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            if (Objects.equals(deviceInfo.iotName, "T25N")) {
                hasTimingFunction = false;
            } else if (!deviceInfo.status.hasBindGateway || configBean == null || !configBean.isBleControl() || needConnect) {
                hasTimingFunction = !TextUtils.isEmpty(deviceInfo.status.schId);
            } else {
                // BLE device bound to a gateway: timing depends on the bound gateway
                Iterator<DeviceInfo> it = children.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        hasTimingFunction = false;
                        break;
                    }
                    DeviceInfo info = it.next();
                    if (DeviceCategoryManager.isGateway(info.deviceModel) && Objects.equals(info.status.deviceId, deviceInfo.status.gatewayDeviceId)) {
                        // The cast relies on isGateway having confirmed that this child carries a
                        // GatewayDeviceStatus.
                        hasTimingFunction = ((GatewayDeviceStatus) info.status).isTimingEnable;
                        break;
                    }
                }
            }
            LogUtil.i(TAG, "onGetDeviceInfo: hasTimingFunction = " + hasTimingFunction + "  , online = " + enable);
            if (hasTimingFunction) {
                this.mFunctionalCategory.addPreference(this.mTimingOpenLightPref);
                this.mTimingOpenLightPref.setEnabled(enable);
            } else {
                this.mFunctionalCategory.removePreference(this.mTimingOpenLightPref);
            }
            if (deviceInfo.status.isSupportLabFunc) {
                this.mFunctionalCategory.addPreference(this.mLaboratoryPref);
                this.mLaboratoryPref.setEnabled(enable);
            } else {
                this.mFunctionalCategory.removePreference(this.mLaboratoryPref);
            }
            // 25b1 never shows the wall-gear temperature switch; it gets the wall-state, sleep-aid
            // and wake-up rows instead.
            boolean is25b1 = Objects.equals(deviceInfo.iotName, "25b1");
            boolean supportWallTemperature = DeviceManager.supportWallTempGear(deviceInfo);
            // The switch is checked only when wall-gear is supported and the status string equals
            // "1"; any other value, including null, leaves it unchecked.
            boolean checkWallGear = supportWallTemperature && deviceInfo.status != null && "1".equals(deviceInfo.status.wallGearTempSwitchState);
            // Whether the wall-gear row is still in the category decides the branch below. On the
            // first pass it is present from getPrefItem, so an unsupported device removes it. On
            // later passes it is absent, so the first branch only updates the detached row's
            // checked and enabled state.
            boolean isHasWall = this.mFunctionalCategory.findPreference("wall_gear_temperature_switch") != null;
            if ((supportWallTemperature || !isHasWall) && !is25b1) {
                this.mWallTemperaturePref.setChecked(checkWallGear);
                this.mWallTemperaturePref.setEnabled(enable);
            } else {
                this.mFunctionalCategory.removePreference(this.mWallTemperaturePref);
            }
            if (is25b1) {
                this.mFunctionalCategory.addPreference(this.mWallStatePref);
                this.mFunctionalCategory.addPreference(this.mSleepAidPref);
                this.mFunctionalCategory.addPreference(this.mWakeUpPref);
                this.mWakeUpPref.setEnabled(enable);
                this.mSleepAidPref.setEnabled(enable);
                this.mWallStatePref.setEnabled(enable);
                // The wall-state value is read only from a natural-light status; any other status
                // type leaves the switch at its current checked state.
                if (deviceInfo.status instanceof NaturalLightDeviceStatus) {
                    this.mWallStatePref.setChecked(((NaturalLightDeviceStatus) deviceInfo.status).wallStateSwitch);
                }
            }
            if (deviceInfo.status.isSupportRhythm) {
                this.mRhythmPref.setEnabled(enable);
            } else {
                this.mFunctionalCategory.removePreference(this.mRhythmPref);
            }
            // Fabric bind stays only when the status's fabric info reports eco enabled; this
            // dereferences fabricInfo without a null check.
            if (deviceInfo.status.fabricInfo.getEcoEnable()) {
                this.mFabricBindPref.setEnabled(enable);
            } else {
                this.mControlGroup.removePreference(this.mFabricBindPref);
            }
            // Registers the Bluetooth observer once, on the first refresh that finds a
            // connect-required device. It observes with the activity as LifecycleOwner, so
            // delivery follows the activity's lifecycle.
            if (needConnect && !this.mBluetoothObserved) {
                this.mBluetoothObserved = true;
                LifecycleOwner value = (LifecycleOwner) getActivity();
                LiveEventBus.get("bluetooth_state_change", BluetoothStateChangeEvent.class)
                        .observe(value, event -> onBluetoothStateChanged(event));
            }
        }
    }

    /**
     * Applies the Bluetooth connection flag to five rows only: fade, update check, create group,
     * wall temperature and smart control. Other rows keep the enable state from the last
     * device-info refresh.
     */
    private void onBluetoothStateChanged(BluetoothStateChangeEvent bluetoothStateChangeEvent) {
        this.mFadeStatePref.setEnabled(bluetoothStateChangeEvent.isConnected);
        this.mCheckUpdatePref.setEnabled(bluetoothStateChangeEvent.isConnected);
        this.mCreateGroupPref.setEnabled(bluetoothStateChangeEvent.isConnected);
        this.mWallTemperaturePref.setEnabled(bluetoothStateChangeEvent.isConnected);
        this.mSmartControlManagement.setEnabled(bluetoothStateChangeEvent.isConnected);
    }

    /**
     * Sends a switch change to the device. Returning true lets the switch show the new state at
     * once, and onSetSwitchStateResult reverts it if the device reports an error. With no network,
     * or for a preference not listed here, it returns false and the switch does not change.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (!NetWorkUtil.isNetworkAvailable(getContext())) {
            return false;
        }
        if (preference == this.mFadeStatePref) {
            // A non-Boolean value is treated as off; the same conversion is used in every branch
            // below.
            boolean onState = (newValue instanceof Boolean) && ((Boolean) newValue).booleanValue();
            // The light-manager setters also receive whether the device needs a direct connection.
            // The DeviceManager setters for IR, upper LED, light sensor, seat and beep do not take
            // that flag.
            LightDeviceManager.setDeviceFadeState("SM_DeviceSettingComponent", this.mDeviceId, onState, DeviceManager.isNeedConnect(this.mDeviceInfo), this.mLivedRef.createOneshotAction1(
                    (component, errCode) -> onSetSwitchStateResult((SwitchPreference) preference, errCode, onState)));
            return true;
        } else if (preference == this.mChargingLightPref) {
            boolean onState = (newValue instanceof Boolean) && ((Boolean) newValue).booleanValue();
            LightDeviceManager.setChargingLight("SM_DeviceSettingComponent", this.mDeviceId, onState, DeviceManager.isNeedConnect(this.mDeviceInfo), this.mLivedRef.createOneshotAction1(
                    (component, errCode) -> onSetSwitchStateResult((SwitchPreference) preference, errCode, onState)));
            return true;
        } else if (preference == this.mDefaultPowerStatePref) {
            boolean onState = (newValue instanceof Boolean) && ((Boolean) newValue).booleanValue();
            LightDeviceManager.setDefaultPowerState("SM_DeviceSettingComponent", this.mDeviceId, onState, DeviceManager.isNeedConnect(this.mDeviceInfo), this.mLivedRef.createOneshotAction1(
                    (component, errCode) -> onSetSwitchStateResult((SwitchPreference) preference, errCode, onState)));
            return true;
        } else if (preference == this.mAirGesturePref) {
            boolean onState = (newValue instanceof Boolean) && ((Boolean) newValue).booleanValue();
            DeviceManager.setDeviceIrSwitch("SM_DeviceSettingComponent", this.mDeviceId, onState, this.mLivedRef.createOneshotAction1(
                    (component, errCode) -> onSetSwitchStateResult((SwitchPreference) preference, errCode, onState)));
            return true;
        } else if (preference == this.mUpperLedPref) {
            boolean onState = (newValue instanceof Boolean) && ((Boolean) newValue).booleanValue();
            DeviceManager.setDeviceUpperLed("SM_DeviceSettingComponent", this.mDeviceId, onState, this.mLivedRef.createOneshotAction1(
                    (component, errCode) -> onSetSwitchStateResult((SwitchPreference) preference, errCode, onState)));
            return true;
        } else if (preference == this.mLdrAutoSwitchPref) {
            boolean onState = (newValue instanceof Boolean) && ((Boolean) newValue).booleanValue();
            DeviceManager.setDeviceLdrAutoSwitch("SM_DeviceSettingComponent", this.mDeviceId, onState, this.mLivedRef.createOneshotAction1(
                    (component, errCode) -> onSetSwitchStateResult((SwitchPreference) preference, errCode, onState)));
            return true;
        } else if (preference == this.mSeatSwitchPref) {
            boolean onState = (newValue instanceof Boolean) && ((Boolean) newValue).booleanValue();
            DeviceManager.setDeviceSeatSwitch("SM_DeviceSettingComponent", this.mDeviceId, onState, this.mLivedRef.createOneshotAction1(
                    (component, errCode) -> onSetSwitchStateResult((SwitchPreference) preference, errCode, onState)));
            return true;
        } else if (preference == this.mBeepSwitchPref) {
            boolean onState = (newValue instanceof Boolean) && ((Boolean) newValue).booleanValue();
            DeviceManager.setDeviceBeepSwitch("SM_DeviceSettingComponent", this.mDeviceId, onState, this.mLivedRef.createOneshotAction1(
                    (component, errCode) -> onSetSwitchStateResult((SwitchPreference) preference, errCode, onState)));
            return true;
        } else if (preference == this.mWallTemperaturePref) {
            boolean onState = (newValue instanceof Boolean) && ((Boolean) newValue).booleanValue();
            LightDeviceManager.setDeviceWallGearTemperatureSwitch("SM_DeviceSettingComponent", this.mDeviceId, onState, DeviceManager.isNeedConnect(this.mDeviceInfo), this.mLivedRef.createOneshotAction1(
                    (component, errCode) -> onSetSwitchStateResult((SwitchPreference) preference, errCode, onState)));
            return true;
        } else if (preference != this.mWallStatePref) {
            return false;
        } else {
            boolean onState = (newValue instanceof Boolean) && ((Boolean) newValue).booleanValue();
            // Wall state goes through the natural-light manager with no log tag and no connection
            // flag, unlike the other switches.
            NaturalLightDeviceManager.setWallStateSwitch(this.mDeviceId, onState, this.mLivedRef.createOneshotAction1(
                    (component, errCode) -> onSetSwitchStateResult((SwitchPreference) preference, errCode, onState)));
            return true;
        }
    }

    /**
     * Handles taps on entry rows. With no network it shows the network tip and consumes the tap,
     * so no row opens. Recognised rows open their screen or the merge flow and return true.
     * Anything else is passed to the base component.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference pref) {
        if (!NetWorkUtil.isNetworkAvailable(getContext())) {
            showNetworkTipDialog();
            return true;
        } else if (pref == this.mFabricBindPref) {
            Bundle bundle = new Bundle();
            bundle.putString("device_id", this.mDeviceId);
            ComposeActivity.Companion.start(getContext(), ComposePageType.FABRIC_BIND, bundle);
            return true;
        } else if (pref == this.mSmartControlManagement) {
            startActivity(RemoteControlListActivity.makeIntent(getContext(), this.mDeviceId));
            return true;
        } else if (pref == this.mRhythmPref) {
            // Rhythm state defaults to 0 when device info or status is missing; the opened screen
            // receives the boolean from isOpenRhythm, not the raw state.
            int rhythmState = 0;
            if (!(this.mDeviceInfo == null || this.mDeviceInfo.status == null)) {
                rhythmState = this.mDeviceInfo.status.rhythmState;
            }
            Intent intent = new Intent(getActivity(), LightRhythmActivity.class);
            intent.putExtra("device_id", this.mDeviceId);
            intent.putExtra("rhythm_state", LightDeviceManager.isOpenRhythm(rhythmState));
            startActivity(intent);
            return true;
        } else if (pref == this.mLaboratoryPref) {
            ComposeActivity.Companion.startWithDeviceId(getActivity(), ComposePageType.LABORATORY, this.mDeviceId);
            return true;
        } else if (pref == this.mTimingOpenLightPref) {
            TimingListActivity.Companion.start(getActivity(), this.mDeviceId);
            return true;
        } else if (pref == this.mAiSleepAid) {
            ComposeActivity.Companion.startWithDeviceId(getActivity(), ComposePageType.AI_SLEEP_COMPANION, this.mDeviceId);
            return true;
        } else if (pref == this.mLightSleepPref) {
            ComposeActivity.Companion.startWithDeviceId(getActivity(), ComposePageType.LIGHT_SLEEP, this.mDeviceId);
            return true;
        } else if (pref == this.mNightLightPref) {
            ComposeActivity.Companion.startWithDeviceId(getActivity(), ComposePageType.NIGHT_LIGHT, this.mDeviceId);
            return true;
        } else if (pref == this.mCreateGroupPref) {
            onCreateGroupPrefClick();
            return true;
        } else if (pref == this.mSleepAidPref) {
            Bundle bundle = new Bundle();
            bundle.putString("device_id", this.mDeviceId);
            ComposeActivity.Companion.start(getActivity(), ComposePageType.LIGHT_SLEEP_AID, bundle);
            return true;
        } else if (pref != this.mWakeUpPref) {
            return super.onPreferenceTreeClick(preferenceScreen, pref);
        } else {
            Bundle wakeUpBundle = new Bundle();
            wakeUpBundle.putString("device_id", this.mDeviceId);
            ComposeActivity.Companion.start(getActivity(), ComposePageType.LIGHT_WAKE_UP, wakeUpBundle);
            return true;
        }
    }
}
