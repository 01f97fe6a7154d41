/*
 * Builds the fan light's settings and updates them from device and gateway status. getPrefItem
 * adds a divider category to the root and puts the wall-temperature switch in it, returns the fade
 * switch as the base group (key 0) and fabric bind plus smart control as the control group (key
 * 1), and only creates the default-power, rhythm and timing entries. onGetDeviceInfo then attaches
 * or detaches those optional entries on each update according to what the status supports, and
 * enables entries only while online. Switch changes go through LightDeviceManager only when the
 * network is up and are reverted on a failure code. Clicks open the fabric-bind, remote-control,
 * rhythm or timing pages, or a network tip when offline.
 */
package com.meizu.smarthome.component.setting;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.SparseArray;

import com.meizu.common.preference.SwitchPreference;
import com.meizu.smarthome.R;
import com.meizu.smarthome.RemoteControlListActivity;
import com.meizu.smarthome.activity.LightRhythmActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.status.GatewayDeviceStatus;
import com.meizu.smarthome.component.base.BaseDeviceSettingComponent;
import com.meizu.smarthome.compose.ComposeActivity;
import com.meizu.smarthome.compose.ComposePageType;
import com.meizu.smarthome.compose.biz.timing.TimingListActivity;
import com.meizu.smarthome.device.DeviceCategoryManager;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.device.LightDeviceManager;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 风扇灯设置Component
 */
public class FanLightSettingComponent extends BaseDeviceSettingComponent {
    /**
     * Used for logging here; the LightDeviceManager calls pass their own tag string instead.
     */
    private static final String TAG = "SM_FanLightSettingComponent";

    /**
     * Created in getPrefItem and reused by onGetDeviceInfo and the handlers, which match
     * preferences by identity.
     */
    private SwitchPreference mFadeStatePref;
    private SwitchPreference mWallTemperaturePref;
    private SwitchPreference mDefaultPowerStatePref;
    private PreferenceScreen mRhythmPref;
    private PreferenceScreen mTimingOpenLightPref;
    private PreferenceScreen mFabricBindPref;
    private PreferenceScreen mSmartControlManagement;
    /**
     * Divider category that holds the optional entries; onGetDeviceInfo adds and removes them here
     * as support changes.
     */
    private PreferenceCategory mCustomCategory;

    /**
     * Non-zero code restores !targetState and shows the error, e.g. turning fade on with code 1
     * leaves it off; code 0 keeps the new state.
     */
    private void onSetSwitchStateResult(SwitchPreference switchPreference, Integer code, boolean targetState) {
        if (code != 0) {
            // 设置失败
            switchPreference.setChecked(!targetState);
            showErrorTip(code);
        }
    }

    @Override
    public SparseArray<List<Preference>> getPrefItem() {
        mCustomCategory = new PreferenceCategory(getContext()); // 加一个分割线
        mCustomCategory.setOrder(30);
        // The category goes straight into the root rather than into prefList, so the entries
        // placed in it are not part of the returned groups.
        mRootPref.addPreference(mCustomCategory);
        SparseArray<List<Preference>> prefList = new SparseArray<>();

        List<Preference> basePrefs = new ArrayList<>();
        mFadeStatePref = new SwitchPreference(getContext());
        mFadeStatePref.setKey("fade_on_off");
        mFadeStatePref.setTitle(getString(R.string.fade_power_on_off));
        mFadeStatePref.setOrder(2);
        mFadeStatePref.setOnPreferenceChangeListener(this);
        basePrefs.add(mFadeStatePref);

        mWallTemperaturePref = new SwitchPreference(getContext());
        mWallTemperaturePref.setKey("wall_gear_temperature_switch");
        mWallTemperaturePref.setTitle(getResources().getString(R.string.wall_gear_temperature_switch));
        mWallTemperaturePref.setSummary(R.string.wall_gear_temperature_switch_tips);
        mWallTemperaturePref.setOrder(1);
        mWallTemperaturePref.setOnPreferenceChangeListener(this);
        // Only the wall-temperature switch joins the category here; onGetDeviceInfo later looks it
        // up by key to decide whether to remove it.
        mCustomCategory.addPreference(mWallTemperaturePref);

        mDefaultPowerStatePref = new SwitchPreference(getContext());
        mDefaultPowerStatePref.setKey("default_power_state");
        mDefaultPowerStatePref.setTitle(getString(R.string.txt_default_power_state));
        mDefaultPowerStatePref.setOrder(3);
        // Not attached yet; onGetDeviceInfo adds it to mCustomCategory only when the status
        // reports default-power support.
        mDefaultPowerStatePref.setOnPreferenceChangeListener(this);

        mRhythmPref = getPreferenceManager().createPreferenceScreen(getContext());
        mRhythmPref.setKey("light_rhythm");
        mRhythmPref.setTitle(getString(R.string.txt_light_rhythm));
        mRhythmPref.setOrder(5);
        // The rhythm entry is opened by click; onPreferenceChange has no branch for it, nor for
        // the fabric and smart-control entries.
        mRhythmPref.setOnPreferenceChangeListener(this);

        mTimingOpenLightPref = getPreferenceManager().createPreferenceScreen(getContext());
        mTimingOpenLightPref.setKey("timing_switch_light");
        mTimingOpenLightPref.setTitle(getContext().getString(R.string.txt_timing_open_or_close));
        // Left unattached like the default-power switch until onGetDeviceInfo decides timing is
        // available.
        mTimingOpenLightPref.setOrder(7);

        List<Preference> controlPrefs = new ArrayList<>();
        mFabricBindPref = getPreferenceManager().createPreferenceScreen(getContext());
        mFabricBindPref.setKey("fabric_bind");
        mFabricBindPref.setTitle(getString(R.string.txt_fabric_bind));
        mFabricBindPref.setOrder(8);
        mFabricBindPref.setOnPreferenceChangeListener(this);
        controlPrefs.add(mFabricBindPref);

        mSmartControlManagement = getPreferenceManager().createPreferenceScreen(getContext());
        mSmartControlManagement.setKey("smart_control_management");
        mSmartControlManagement.setTitle(getString(R.string.smart_control_management));
        mSmartControlManagement.setOrder(9);
        mSmartControlManagement.setOnPreferenceChangeListener(this);
        controlPrefs.add(mSmartControlManagement);

        // Key 0 holds only the fade switch; key 1 holds fabric bind and smart control.
        prefList.append(0, basePrefs);
        prefList.append(1, controlPrefs);
        return prefList;
    }

    @Override protected void onGetDeviceInfo(DeviceInfo deviceInfo, List<DeviceInfo> gatewayList) {
        super.onGetDeviceInfo(deviceInfo, gatewayList);
        if (Objects.isNull(deviceInfo) || Objects.isNull(deviceInfo.status)) {
            return;
        }
        // Computed once per update; it later decides whether the gateway's timing flag applies.
        boolean isNeedConnect = DeviceManager.isNeedConnect(deviceInfo);
        // A device counts as online only when connected and not reset, e.g. connected but reset
        // gives false, and each entry's enabled state follows this value.
        boolean isOnline = (!deviceInfo.status.deviceReset) && deviceInfo.status.connectState; // 在线
        mSmartControlManagement.setEnabled(isOnline);
        if (deviceInfo != null && deviceInfo.status != null) {
            boolean fadeState = deviceInfo.status.fadeState;
            mFadeStatePref.setChecked(fadeState);
            mFadeStatePref.setEnabled(isOnline);

            DeviceStatus status = deviceInfo.status;
            // Attached or detached on every update, so support may change between calls without
            // leaving a stale entry.
            if (status.isSupportDefaultPowerState) {
                mCustomCategory.addPreference(mDefaultPowerStatePref);
                mDefaultPowerStatePref.setEnabled(isOnline);
                boolean defaultPowerState = status.defaultPowerState;
                mDefaultPowerStatePref.setChecked(defaultPowerState);
            } else {
                mCustomCategory.removePreference(mDefaultPowerStatePref);
            }
            //有定时功能
            boolean hasTimingFunction;
            DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            // Timing support is decided in order: model T25N always has it; a Bluetooth-controlled
            // device bound to a gateway and not needing a direct connection takes isTimingEnable
            // from the first gateway in gatewayList whose device id matches its gatewayDeviceId,
            // and false when none matches; any other device has it when schId is non-empty.
            if (TextUtils.equals(deviceInfo.iotName, "T25N")) {
                hasTimingFunction = true;
            } else if (status.hasBindGateway && deviceConfigBean != null && deviceConfigBean.isBleControl()
                    && !isNeedConnect) {
                // 蓝牙控制且已绑定网关时，取所绑定网关的定时开关状态
                hasTimingFunction = gatewayList.stream()
                        .filter(deviceInfo1 -> DeviceCategoryManager.isGateway(deviceInfo1.deviceModel)
                                && TextUtils.equals(deviceInfo1.status.deviceId, deviceInfo.status.gatewayDeviceId))
                        .map(deviceInfo1 -> (GatewayDeviceStatus) deviceInfo1.status)
                        .findFirst()
                        .map(gatewayStatus -> gatewayStatus.isTimingEnable)
                        .orElse(false);
            } else {
                hasTimingFunction = !TextUtils.isEmpty(status.schId);
            }
            LogUtil.i(TAG, "onGetDeviceInfo: hasTimingFunction = " + hasTimingFunction + "  , online = " + isOnline);
            // The timing entry is attached or detached on each update and enabled only while
            // online.
            if (hasTimingFunction) {
                mCustomCategory.addPreference(mTimingOpenLightPref);
                mTimingOpenLightPref.setEnabled(isOnline);
            } else {
                mCustomCategory.removePreference(mTimingOpenLightPref);
            }

            boolean wallGearTemp = DeviceManager.supportWallTempGear(deviceInfo);
            // The switch reads on only when wall gear is supported and the state string equals
            // "1", e.g. supported with "0" shows off.
            boolean isWallTemOpen = wallGearTemp && (deviceInfo.status != null)
                    && ("1".equals(deviceInfo.status.wallGearTempSwitchState));
            Preference isExits = mCustomCategory.findPreference("wall_gear_temperature_switch");
            boolean isWallTemAdd = isExits != null;
            // The switch is removed only when it is unsupported and mCustomCategory can still find
            // it by key. Otherwise it is updated, and an unsupported switch then shows as off.
            if (!wallGearTemp && isWallTemAdd) {
                mCustomCategory.removePreference(mWallTemperaturePref);
            } else {
                mWallTemperaturePref.setChecked(isWallTemOpen);
                mWallTemperaturePref.setEnabled(isOnline);
            }

            // The rhythm entry follows isSupportRhythm on each update and is enabled only while
            // online.
            if (status.isSupportRhythm) {
                mRhythmPref.setEnabled(isOnline);
                mCustomCategory.addPreference(mRhythmPref);
            } else {
               mCustomCategory.removePreference(mRhythmPref);
            }

            // 支持Fabric时显示绑定入口
            if (status.fabricInfo.getEcoEnable()) {
                mFabricBindPref.setEnabled(isOnline);
            } else {
                // Fabric bind sits in the control group, so it is removed from mControlGroup
                // rather than from the category.
                mControlGroup.removePreference(mFabricBindPref);
            }
        }
    }

    @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
        // With no network every change is rejected by returning false, so the switch keeps its
        // previous state and no tip is shown.
        boolean isNetworkAvailable = NetWorkUtil.isNetworkAvailable(getContext());
        if (!isNetworkAvailable) {
            return false;
        }
        if (mFadeStatePref == preference) {
            boolean targetState = (newValue instanceof Boolean) && (Boolean) newValue;
            // The connection flag is recomputed from the current mDeviceInfo at change time; the
            // one-shot callback reverts the switch if the device reports a failure code.
            LightDeviceManager.setDeviceFadeState("SM_DeviceSettingComponent",
                    mDeviceId,
                    targetState,
                    DeviceManager.isNeedConnect(mDeviceInfo),
                    mLivedRef.createOneshotAction1((component, code) -> onSetSwitchStateResult((SwitchPreference) preference, code, targetState)));
            return true;
        }else if (mDefaultPowerStatePref == preference) {
            boolean targetState = (newValue instanceof Boolean) && (Boolean) newValue;
            // Same flow as the fade switch, for the power state the light takes by default.
            LightDeviceManager.setDefaultPowerState("SM_DeviceSettingComponent",
                    mDeviceId,
                    targetState,
                    DeviceManager.isNeedConnect(mDeviceInfo),
                    mLivedRef.createOneshotAction1((component, code) -> onSetSwitchStateResult((SwitchPreference) preference, code, targetState)));
            return true;
        } else if (mWallTemperaturePref == preference) {
            boolean targetState = (newValue instanceof Boolean) && (Boolean) newValue;
            // Same flow again, for the wall-gear temperature switch.
            LightDeviceManager.setDeviceWallGearTemperatureSwitch("SM_DeviceSettingComponent",
                    mDeviceId,
                    targetState,
                    DeviceManager.isNeedConnect(mDeviceInfo),
                    mLivedRef.createOneshotAction1((component, code) -> onSetSwitchStateResult((SwitchPreference) preference, code, targetState)));
            return true;
        }
        // Any other preference, including the click-only screens, is not handled as a change.
        return false;
    }

    @Override public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (!NetWorkUtil.isNetworkAvailable(getContext())) { // 网络不通时候，给出提示
            showNetworkTipDialog();
            // Returning true consumes the click, so none of the pages below open while offline.
            return true;
        }
        if (preference == mFabricBindPref) {
            // 打开Fabric绑定页面
            Bundle params = new Bundle();
            // The fabric-bind page receives the device id in the bundle under "device_id".
            params.putString("device_id", mDeviceId);
            ComposeActivity.Companion.start(getContext(), ComposePageType.FABRIC_BIND, params);
            return true;
        } else if (preference == mSmartControlManagement) {
            startActivity(RemoteControlListActivity.makeIntent(getContext(), mDeviceId));
            return true;
        } else if (preference == mRhythmPref) {
            //光韵律
            int state = 0;
            // The rhythm state stays 0 when no device info is loaded;
            // LightDeviceManager.isOpenRhythm turns it into the boolean extra.
            if (Objects.nonNull(mDeviceInfo) && Objects.nonNull(mDeviceInfo.status)) {
                state = mDeviceInfo.status.rhythmState;
            }
            Intent intent = new Intent(getActivity(), LightRhythmActivity.class);
            intent.putExtra("device_id", mDeviceId);
            intent.putExtra("rhythm_state", LightDeviceManager.isOpenRhythm(state));
            startActivity(intent);
            return true;
        }else if (preference == mTimingOpenLightPref) {
            //定时开关电灯
            TimingListActivity.Companion.start(getActivity(), mDeviceId);
            return true;
        }

        // Clicks on any other preference fall through to the base class.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
