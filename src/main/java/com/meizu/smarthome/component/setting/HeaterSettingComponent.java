/*
 * Builds the heater's settings screen: four switches that write device settings, four navigation
 * entries, and a remote-control entry placed in the read-only group. onGetDeviceInfo enables
 * entries by connection state and per-feature flags, syncs the switch states, and removes entries
 * the model does not support. A switch toggle is shown at once and sent to the device; its result
 * callback reverts the switch and shows an error when the returned code is non-zero. The
 * temperature entry opens by click, so it can pass the current auto temperature.
 */
package com.meizu.smarthome.component.setting;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.SparseArray;

import com.meizu.common.preference.SwitchPreference;
import com.meizu.smarthome.R;
import com.meizu.smarthome.RemoteControlListActivity;
import com.meizu.smarthome.activity.heater.HeaterLightSettingActivity;
import com.meizu.smarthome.activity.heater.HeaterRoomSizeActivity;
import com.meizu.smarthome.activity.heater.HeaterTempSettingActivity;
import com.meizu.smarthome.activity.heater.HeaterWindDirectionSetActivity;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.status.HeaterDeviceStatus;
import com.meizu.smarthome.component.base.BaseDeviceSettingComponent;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.HeaterDeviceManager;
import com.meizu.smarthome.manager.device.LightDeviceManager;
import com.meizu.smarthome.util.ActivityJumpUtils;

import java.util.ArrayList;
import java.util.List;

public class HeaterSettingComponent extends BaseDeviceSettingComponent
        implements Preference.OnPreferenceClickListener {
    private static final String TAG = "SM_HeaterSettingComponent";

    /**
     * Auto temperature passed to the temperature screen when no heater status is available.
     */
    private static final int HOT_TEMP_DEFAULT = 37;

    private SwitchPreference mFadeStatePref;
    private SwitchPreference mDefaultPowerStatePref;
    private SwitchPreference mBeepSwitchPref;
    private SwitchPreference mPrvContractPref;
    private PreferenceScreen mTempSettingPref;
    private PreferenceScreen mLightSettingPref;
    private PreferenceScreen mWindDirectionPerf;
    private PreferenceScreen mRoomSizePerf;
    private PreferenceScreen mSmartControlManagement;

    @Override
    public SparseArray<List<Preference>> getPrefItem() {
        // Switch entries route through onPreferenceChange, while most screen entries carry a fixed
        // intent; only the temperature entry uses onPreferenceClick.
        SparseArray<List<Preference>> prefs = new SparseArray<>();
        List<Preference> normal = new ArrayList<>();
        List<Preference> readOnly = new ArrayList<>();

        //渐亮渐灭
        mFadeStatePref = new SwitchPreference(getContext());
        mFadeStatePref.setKey("fade_on_off");
        mFadeStatePref.setTitle(getString(R.string.fade_power_on_off));
        mFadeStatePref.setOrder(3);
        mFadeStatePref.setOnPreferenceChangeListener(this);
        normal.add(mFadeStatePref);

        //默认开关状态
        mDefaultPowerStatePref = new SwitchPreference(getContext());
        mDefaultPowerStatePref.setKey("default_power_state");
        mDefaultPowerStatePref.setTitle(getString(R.string.txt_default_power_state));
        mDefaultPowerStatePref.setOrder(4);
        mDefaultPowerStatePref.setOnPreferenceChangeListener(this);
        normal.add(mDefaultPowerStatePref);

        //蜂鸣器开关
        mBeepSwitchPref = new SwitchPreference(getContext());
        mBeepSwitchPref.setKey("beep_switch");
        mBeepSwitchPref.setTitle(getString(R.string.txt_beep));
        mBeepSwitchPref.setOrder(5);
        mBeepSwitchPref.setOnPreferenceChangeListener(this);
        normal.add(mBeepSwitchPref);

        //prv contract 开关
        mPrvContractPref = new SwitchPreference(getContext());
        mPrvContractPref.setKey("prv_contract");
        mPrvContractPref.setTitle(getString(R.string.txt_prv_contract));
        mPrvContractPref.setSummary(getString(R.string.txt_prv_contract_tip));
        mPrvContractPref.setOrder(6);
        mPrvContractPref.setOnPreferenceChangeListener(this);
        normal.add(mPrvContractPref);

        //显示屏设置
        mLightSettingPref = getPreferenceManager().createPreferenceScreen(getContext());
        mLightSettingPref.setKey("light_setting");
        mLightSettingPref.setTitle(getString(R.string.txt_light_setting));
        mLightSettingPref.setOrder(7);
        // The intent is built here, so it carries the mDeviceId value held when getPrefItem runs;
        // the same holds for the wind, room size and remote-control intents.
        mLightSettingPref.setIntent(HeaterLightSettingActivity.makeIntent(getContext(), mDeviceId));
        normal.add(mLightSettingPref);

        //自动温度设定
        mTempSettingPref = getPreferenceManager().createPreferenceScreen(getContext());
        mTempSettingPref.setKey("temp_setting");
        mTempSettingPref.setTitle(getString(R.string.txt_temperature_setting));
        mTempSettingPref.setOrder(8);
        // A click listener rather than a fixed intent, because the target needs the auto
        // temperature read at click time.
        mTempSettingPref.setOnPreferenceClickListener(this);
        normal.add(mTempSettingPref);

        //风向设置
        mWindDirectionPerf = getPreferenceManager().createPreferenceScreen(getContext());
        mWindDirectionPerf.setKey("wind_direction");
        mWindDirectionPerf.setTitle(getString(R.string.wind_direction_setting));
        mWindDirectionPerf.setOrder(9);
        mWindDirectionPerf.setIntent(HeaterWindDirectionSetActivity.makeIntent(getContext(),mDeviceId));
        normal.add(mWindDirectionPerf);

        //房间大小设置
        mRoomSizePerf = getPreferenceManager().createPreferenceScreen(getContext());
        mRoomSizePerf.setKey("room_size");
        mRoomSizePerf.setTitle(getString(R.string.room_size_setting));
        mRoomSizePerf.setOrder(10);
        mRoomSizePerf.setIntent(HeaterRoomSizeActivity.makeIntent(getContext(), mDeviceId));
        normal.add(mRoomSizePerf);

        //智能遥控管理
        mSmartControlManagement = getPreferenceManager().createPreferenceScreen(getContext());
        mSmartControlManagement.setKey("smart_control_management");
        mSmartControlManagement.setTitle(getString(R.string.smart_control_management));
        // Order 1 positions it within the read-only group (key 1), apart from the orders 3 to 10
        // used in the normal group.
        mSmartControlManagement.setOrder(1);
        mSmartControlManagement.setIntent(RemoteControlListActivity.makeIntent(getContext(),mDeviceId));
        readOnly.add(mSmartControlManagement);

        prefs.append(0, normal);
        prefs.append(1, readOnly);
        return prefs;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onGetDeviceInfo(DeviceInfo info) {
        super.onGetDeviceInfo(info);
        // No heater status: every entry is disabled, and the switches keep their previous checked
        // state.
        if(info == null || !(info.status instanceof HeaterDeviceStatus)) {
            setEnable(false);
            return;
        }
        HeaterDeviceStatus status = (HeaterDeviceStatus) info.status;
        boolean enable = !status.deviceReset && status.connectState;
        // Applies the base state first; the three lines below then narrow it per feature, so they
        // must come after this call.
        setEnable(enable);
        //屏显设置
        mLightSettingPref.setEnabled(enable && status.isLightSettingEnable());
        //自动温度设定
        mTempSettingPref.setEnabled(enable && status.isHotTempEnable());
        // 风向设置
        mWindDirectionPerf.setEnabled(enable && status.isWindStateEnable());

        // Switch states are overwritten from the device on each update, replacing any toggle whose
        // result has not arrived yet.
        mFadeStatePref.setChecked(status.fadeState);
        mDefaultPowerStatePref.setChecked(status.defaultPowerState);
        mBeepSwitchPref.setChecked(status.beepSwitch);
        mPrvContractPref.setChecked(status.prvContractOn);

        // Removal runs on every update; removing an entry already gone from mRootPref just returns
        // false, so repeats have no effect.
        if(!status.isSupportWindState()) {
            mRootPref.removePreference(mWindDirectionPerf);
        }
        if(!status.isSupportBeepSwitch()) {
            mRootPref.removePreference(mBeepSwitchPref);
        }
        if(!status.isSupportPrvContract) {
            mRootPref.removePreference(mPrvContractPref);
        }
        if(!status.isSupportDefaultPowerState) {
            mRootPref.removePreference(mDefaultPowerStatePref);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // Each branch reads a non-Boolean value as off, sends it to the device, and returns true
        // so the switch shows the new state at once; onSetSwitchStateResult undoes it if the
        // device reports failure.
        if(preference == mFadeStatePref) {
            boolean fadeOn = o instanceof Boolean && (boolean)o;
            HeaterDeviceManager.setHeaterFadeState(TAG, mDeviceId, fadeOn,
                    mLivedRef.createOneshotAction1((r,s) -> onSetSwitchStateResult((SwitchPreference)preference, s, fadeOn)));
            return true;
        } else if(preference == mDefaultPowerStatePref) {
            boolean defaultOn = o instanceof Boolean && (boolean)o;
            // Default power state goes through the light-device manager with its own log tag,
            // passing DeviceManager.isNeedConnect for the current device info.
            LightDeviceManager.setDefaultPowerState("SM_DeviceSettingComponent", mDeviceId, defaultOn,
                    DeviceManager.isNeedConnect(mDeviceInfo), mLivedRef.createOneshotAction1((r,s) ->
                            onSetSwitchStateResult((SwitchPreference)preference, s, defaultOn)));
            return true;
        } else if(preference == mBeepSwitchPref) {
            boolean beepOn = o instanceof Boolean && (boolean)o;
            DeviceManager.setDeviceBeepSwitch(TAG, mDeviceId, beepOn,
                    mLivedRef.createOneshotAction1((r, s) ->
                            onSetSwitchStateResult((SwitchPreference)preference, s, beepOn)));
            return true;
        } else if(preference == mPrvContractPref) {
            boolean contractOn = o instanceof Boolean && (boolean)o;
            HeaterDeviceManager.setPrvContract(TAG, mDeviceId, contractOn,
                    mLivedRef.createOneshotAction1((r, s) ->
                            onSetSwitchStateResult((SwitchPreference)preference, s, contractOn)));
            return true;
        }
        // Any other preference's change is rejected.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if(preference == mTempSettingPref) {
            //自动温度设定
            Intent intent = HeaterTempSettingActivity.makeIntent(getContext(), mDeviceId, getHotTemp());
            ActivityJumpUtils.startActivitySafely(getContext(), intent);
            return true;
        }
        return false;
    }

    /**
     * Reads autoTemperature from the latest heater status; falls back to HOT_TEMP_DEFAULT when the
     * info is missing or of another type.
     */
    private int getHotTemp() {
        if(mDeviceInfo != null) {
            DeviceStatus d = mDeviceInfo.status;
            if(d instanceof HeaterDeviceStatus) {
                return ((HeaterDeviceStatus)d).autoTemperature;
            }
        }
        return HOT_TEMP_DEFAULT;
    }

    /**
     * Example: turning the beep on sends state true; a code of 0 leaves the switch checked, while
     * any other code unchecks it (!state) and shows the error for that code.
     */
    private void onSetSwitchStateResult(SwitchPreference preference, Integer code, boolean state) {
        if(code != 0) {
            preference.setChecked(!state);
            showErrorTip(code);
        }
    }

    /**
     * Covers all nine entries, including the read-only remote-control one; onGetDeviceInfo may
     * then narrow three of them.
     */
    private void setEnable(boolean enable) {
        mFadeStatePref.setEnabled(enable);
        mDefaultPowerStatePref.setEnabled(enable);
        mBeepSwitchPref.setEnabled(enable);
        mPrvContractPref.setEnabled(enable);
        mLightSettingPref.setEnabled(enable);
        mTempSettingPref.setEnabled(enable);
        mWindDirectionPerf.setEnabled(enable);
        mRoomSizePerf.setEnabled(enable);
        mSmartControlManagement.setEnabled(enable);
    }
}
