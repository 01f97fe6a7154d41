/*
 * Builds the curtain motor's settings list and keeps it in step with the device status.
 * getPrefItem creates five entries and stores them in fields: open style in the base group (key
 * 0), and timing, manual start, reverse direction and trip clearing in the control group (key 1).
 * onGetDeviceInfo relies on those fields to set enabled states by online status and to fill in the
 * switch. Clicks open the style picker with request code 1000, the timing list, the direction
 * page, or a bottom dialog that clears the trip. The manual-start switch is sent through
 * CurtainDeviceManager and rolled back on a non-zero result code.
 */
package com.meizu.smarthome.component.setting;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.meizu.common.preference.SwitchPreference;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.CurtainChangeDirectionActivity;
import com.meizu.smarthome.activity.CurtainPickStyleActivity;
import com.meizu.smarthome.activity.TimingListActivity;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.status.CurtainDeviceStatus;
import com.meizu.smarthome.component.base.BaseDeviceSettingComponent;
import com.meizu.smarthome.manager.CurtainDeviceManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.StringUtil;

import flyme.support.v7.app.ShowAtBottomAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 窗帘电机设置项
 */

public class CurtainSettingComponent extends BaseDeviceSettingComponent {
    /**
     * Passed as the caller tag to every CurtainDeviceManager call in this class.
     */
    private static final String TAG = "SM_CurtainSettingComponent";

    /**
     * Fields are created in getPrefItem and are null until then, which is why most handlers check
     * them before use.
     */
    private PreferenceScreen mCurtainOpenStylePref;
    private PreferenceScreen mTimingOpenCurtainPref;
    private SwitchPreference mManualStartEnablePref;
    private PreferenceScreen mCurtainReversePref;
    private PreferenceScreen mDeleteTripPref;


    /**
     * Shows the style name returned by the picker as the summary; a null or empty name keeps the
     * current summary.
     */
    private void onCurtainStyleChange(String curtainStyle) {
        if (Objects.nonNull(mCurtainOpenStylePref) && !TextUtils.isEmpty(curtainStyle)) {
            mCurtainOpenStylePref.setSummary(curtainStyle);
        }
    }

    /**
     * Result of clearing the trip: code 0 shows a toast and disables the clear entry, matching
     * onGetDeviceInfo, which enables it only when a trip exists; any other code goes to
     * showErrorTip.
     */
    private void onSampleResult(Integer code) {
        if (code == 0) {
            Toast.makeText(getContext(), "操作成功！", Toast.LENGTH_SHORT).show();
            if (Objects.nonNull(mDeleteTripPref)) {
                mDeleteTripPref.setEnabled(false);
            }
        } else {
            showErrorTip(code);
        }
    }

    /**
     * onPreferenceChange returned true, so the switch already shows targetState; a non-zero code
     * flips it back, e.g. target true with code 1 leaves it unchecked, while code 0 changes
     * nothing.
     */
    private void onSetSwitchStateResult(SwitchPreference switchPreference, int code, boolean targetState) {
        if (code != 0) {
            // 设置失败
            switchPreference.setChecked(!targetState);
            showErrorTip(code);
        }
    }

    @Override
    public SparseArray<List<Preference>> getPrefItem() {
        // Key 0 holds the base items, here only the open-style entry, and key 1 holds the control
        // items.
        SparseArray<List<Preference>> prefList = new SparseArray<>();
        List<Preference> basePrefs = new ArrayList<>();
        List<Preference> controlPrefs = new ArrayList<>();

        mCurtainOpenStylePref = getPreferenceManager().createPreferenceScreen(getContext());
        mCurtainOpenStylePref.setKey("curtain_open_style");
        mCurtainOpenStylePref.setTitle(R.string.curtain_open_style);
        // The summary starts from the style CurtainDeviceManager returns for this device and is
        // replaced when the picker returns a result.
        mCurtainOpenStylePref.setSummary(CurtainDeviceManager.getCurtainStyle(mDeviceId));
        mCurtainOpenStylePref.setOrder(3);
        basePrefs.add(mCurtainOpenStylePref);

        mTimingOpenCurtainPref = getPreferenceManager().createPreferenceScreen(getContext());
        mTimingOpenCurtainPref.setKey("timing_open_curtain");
        mTimingOpenCurtainPref.setTitle(getContext().getString(R.string.txt_timing_open_or_close));
        // Orders 0 to 3 place timing, manual start, reverse and trip clearing in that sequence
        // within the control group.
        mTimingOpenCurtainPref.setOrder(0);

        mManualStartEnablePref = new SwitchPreference(getContext());
        mManualStartEnablePref.setKey("manual_start_enable");
        mManualStartEnablePref.setTitle(getContext().getString(R.string.txt_manual_start));
        mManualStartEnablePref.setSummary(R.string.setting_curtain_munual_start_summary);
        mManualStartEnablePref.setOrder(1);
        // Only this entry registers a change listener; the screen entries are handled as clicks in
        // onPreferenceTreeClick.
        mManualStartEnablePref.setOnPreferenceChangeListener(this);

        mCurtainReversePref = getPreferenceManager().createPreferenceScreen(getContext());
        mCurtainReversePref.setKey("curtain_reverse");
        mCurtainReversePref.setTitle(getContext().getString(R.string.txt_curtain_reverse));
        mCurtainReversePref.setOrder(2);

        mDeleteTripPref = getPreferenceManager().createPreferenceScreen(getContext());
        mDeleteTripPref.setKey("delete_trip");
        mDeleteTripPref.setTitle(getString(R.string.txt_clear_curtain_trip_1));
        mDeleteTripPref.setOrder(3);

        controlPrefs.add(mTimingOpenCurtainPref);
        controlPrefs.add(mManualStartEnablePref);
        controlPrefs.add(mCurtainReversePref);
        controlPrefs.add(mDeleteTripPref);
        prefList.append(0, basePrefs);
        prefList.append(1, controlPrefs);
        return prefList;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code used when opening the style picker; a null result intent leaves
        // the summary unchanged.
        if (requestCode == 1000 && Objects.nonNull(data)) {
            onCurtainStyleChange(data.getStringExtra("curtain_open_style"));
        }
    }

    @Override protected void onGetDeviceInfo(DeviceInfo result) {
        super.onGetDeviceInfo(result);
        if (Objects.isNull(result)) {
            return;
        }
        // Defaults apply when the status is not a CurtainDeviceStatus: every entry ends up
        // disabled, the switch checked, and the timing entry removed.
        boolean isOpenManualStart = true;
        boolean online = false;
        boolean hasTrip = false;
        boolean hasTimingFunction = false;

        if (result.status instanceof CurtainDeviceStatus) {
            CurtainDeviceStatus status = (CurtainDeviceStatus) result.status;
            // Manual start is reported as an int, and only 1 counts as on.
            isOpenManualStart = status.munualStartEnable == 1;
            online = status.connectState;
            hasTrip = status.hasTrip;
            // A non-empty schedule string is what marks timing support.
            hasTimingFunction = !TextUtils.isEmpty(status.schedule);
        }

        if (Objects.nonNull(mCurtainOpenStylePref)) {
            mCurtainOpenStylePref.setEnabled(online);
        }

        // The timing entry stays only when the status carries a schedule; otherwise it is taken
        // out of mControlGroup instead of being disabled.
        if (hasTimingFunction) {
            mTimingOpenCurtainPref.setEnabled(online);
        } else {
            mControlGroup.removePreference(mTimingOpenCurtainPref);
        }
        if (Objects.nonNull(mManualStartEnablePref)) {
            mManualStartEnablePref.setChecked(isOpenManualStart);
            mManualStartEnablePref.setEnabled(online);
        }

        if (Objects.nonNull(mCurtainReversePref)) {
            mCurtainReversePref.setEnabled(online);
        }

        if (Objects.nonNull(mDeleteTripPref)) {
            // Trip clearing needs both a connection and an existing trip, e.g. online with hasTrip
            // false keeps it disabled.
            mDeleteTripPref.setEnabled(online && hasTrip);
        }

    }

    @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (mManualStartEnablePref == preference) {
            // Any value that is not a Boolean is treated as false.
            boolean targetState = (newValue instanceof Boolean) && (Boolean) newValue;
            // The one-shot action from mLivedRef hands the status code to onSetSwitchStateResult;
            // returning true lets the switch show the new state before the device confirms it.
            CurtainDeviceManager.setDeviceManualStartEnable(TAG, mDeviceId, targetState,
                    mLivedRef.createOneshotAction1((component, status) ->
                            onSetSwitchStateResult((SwitchPreference) preference, status, targetState)));
            return true;
        }

        return false;
    }

    @Override public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == mCurtainOpenStylePref) {
            startActivityForResult(CurtainPickStyleActivity.makeIntent(getContext(), mDeviceId), 1000);
            return true;
        }

        if (preference == mTimingOpenCurtainPref) {
            Intent intent = TimingListActivity.makeIntent(getActivity(), mDeviceId, "curtain");
            ActivityJumpUtils.startActivitySafely(getActivity(), intent);
            return true;
        }

        if (preference == mCurtainReversePref) {
            // The direction page gets the current direction from the last loaded device info;
            // without a curtain status the click is still consumed and nothing opens.
            if (Objects.nonNull(mDeviceInfo) && mDeviceInfo.status instanceof CurtainDeviceStatus) {
                CurtainDeviceStatus status = (CurtainDeviceStatus) mDeviceInfo.status;
                Intent intent = CurtainChangeDirectionActivity.makeIntent(getContext(), mDeviceId, status.direction);
                ActivityJumpUtils.startActivitySafely(getContext(), intent);
            }
            return true;
        }

        if (preference == mDeleteTripPref) {
            // Builds a one-item bottom dialog tinted with the red alert color; only index 0
            // triggers the delete, and its result goes to onSampleResult.
            ColorStateList[] colorList = {
                    ContextCompat.getColorStateList(getContext(), com.meizu.common.R.color.mz_alert_showat_bottom_red)
            };

            CharSequence[] items = {StringUtil.getString(R.string.txt_clear_curtain_trip)};
            ShowAtBottomAlertDialog.Builder builder = new ShowAtBottomAlertDialog.Builder(getContext());
            builder.setItems(items, (dialogInterface, index) -> {
                if (index == 0) {
                    CurtainDeviceManager.deleteDeviceTrip(TAG, mDeviceId,
                            mLivedRef.createOneshotAction1((component, code) -> onSampleResult(code)));
                }
            }, true, colorList)
                    .setTitle("")
                    .show();
            return true;
        }
        // Clicks on any other preference fall through to the base class.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
