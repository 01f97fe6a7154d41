/*
 * Builds the settings section for a smart outlet, made of a single timing row that opens the
 * timing list for the device. When device info with a status arrives, the row is kept when the
 * status has a schedule id and is enabled only while the device is connected and not reset.
 * Without a schedule id, the row is removed from the root preference. The switch-result helpers
 * put a switch back to its previous state and show an error tip when the error code is non-zero.
 */
package com.meizu.smarthome.component.setting;

import android.annotation.SuppressLint;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.SparseArray;

import com.meizu.common.preference.SwitchPreference;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.component.base.BaseDeviceSettingComponent;
import com.meizu.smarthome.compose.biz.timing.TimingListActivity;
import com.meizu.smarthome.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 智能插座设置.
 */
@SuppressLint("ValidFragment")
public class OutletSettingComponent extends BaseDeviceSettingComponent
        {
  private static final String TAG = "SM_OutletSettingComponent";

  private static final boolean MEMORY_ENABLED = false;

  private PreferenceScreen mTimingPref;
  private SwitchPreference mMemoryPref;


  /**
   * Unboxes errorCode into the int overload below, which does the actual revert.
   */
  private void onPreferenceChangeResult(Preference preference, boolean newValue,
      BaseDeviceSettingComponent component, Integer errorCode) {
    onSetSwitchStateResult((SwitchPreference) preference, errorCode, newValue);
  }

  private void onSetSwitchStateResult(SwitchPreference preference, int errorCode, boolean newState) {
    if (errorCode != 0) {
      // A non-zero code undoes the toggle: for example, switching on (newState true) and getting
      // error 1 calls setChecked(false).
      preference.setChecked(!newState);
      showErrorTip(errorCode);
    }
  }

  @Override public SparseArray<List<Preference>> getPrefItem() {
    SparseArray<List<Preference>> array = new SparseArray<>();

    List<Preference> group0 = new ArrayList<>();
    mTimingPref = getPreferenceManager().createPreferenceScreen(getContext());
    mTimingPref.setKey("timing");
    mTimingPref.setTitle(R.string.txt_timing_open_or_close);
    mTimingPref.setOrder(4);
    group0.add(mTimingPref);

    array.append(0, group0);

    return array;
  }

  @Override protected void onGetDeviceInfo(DeviceInfo device) {
    super.onGetDeviceInfo(device);
    if (device != null) {
      final DeviceStatus status = device.status;
      if (status != null) {
        // Online needs both a live connection and no reset, so a reset device that reports
        // connectState true still counts as offline.
        boolean online = !status.deviceReset && status.connectState;
        // A null or empty schId means the outlet has no timing feature.
        boolean hasTimingFunction = !TextUtils.isEmpty(status.schId);
        LogUtil.i(TAG, "onGetDeviceInfo: hasTimingFunction = " + hasTimingFunction
                + "  , online = " + online );
        if (hasTimingFunction) {
          mTimingPref.setEnabled(online);
        } else {
          // This relies on getPrefItem having already created mTimingPref.
          mRootPref.removePreference(mTimingPref);
        }
      }

    }
  }

  @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
    return false;
  }

  @Override
  public boolean onPreferenceTreeClick(android.preference.PreferenceScreen preferenceScreen, Preference preference) {
    if (preference == mTimingPref) {
      // Opens the timing list for mDeviceId and consumes the click; all other rows go to the base
      // handler.
      TimingListActivity.Companion.start(getActivity(), mDeviceId);
      return true;
    }
    return super.onPreferenceTreeClick(preferenceScreen, preference);
  }

}
