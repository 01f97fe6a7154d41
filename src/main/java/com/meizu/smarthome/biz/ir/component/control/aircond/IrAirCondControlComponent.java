/*
 * Shows an infrared air-conditioner remote panel and turns its buttons, temperature seek bar and
 * timer dialog into listener callbacks. onCreate must run first: it inflates the layout and wires
 * every button to onClick and the seek bar to the temperature listener. Clicks map to integer key
 * codes sent to the OnViewListener, and the caller pushes device state back through the setters.
 * setKeyEnable marks a control as supported through its activated flag, which setEnable and
 * setTempEnable then combine with the power state. The timer remembers its last interval per
 * device in SharedUtil, under keys built from mDeviceId.
 */
package com.meizu.smarthome.biz.ir.component.control.aircond;

import android.annotation.SuppressLint;
import android.content.Context;
import android.icu.util.Calendar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.auto.service.AutoService;
import com.meizu.smarthome.R;
import com.meizu.smarthome.biz.ir.base.control.BaseIrControlComponent;
import com.meizu.smarthome.biz.ir.base.control.IIrControlComponent;
import com.meizu.smarthome.biz.ir.bean.RemoteKey;
import com.meizu.smarthome.biz.ir.ui.CircleSeekBar;
import com.meizu.smarthome.dialog.HalfTimePickerDialog;
import com.meizu.smarthome.util.DateUtil;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.view.HalfTimePicker;

/**
 * Each control stays usable only while it is both activated (supported, via setKeyEnable) and
 * permitted by the latest setEnable call; unusable controls are dimmed to alpha 0.5, and the
 * temperature controls to 0.3.
 */
@AutoService(IIrAirCondControlComponent.class)
public class IrAirCondControlComponent extends BaseIrControlComponent implements IIrAirCondControlComponent, View.OnClickListener {
    private View mModeView;
    private View mWindVerView;
    private ImageView mUpAndDownWindIv;
    private View mWindHorView;
    private ImageView mLeftAndRightIv;
    private View mMuteView;
    private ImageView mMuteIv;
    private View mPowerSavingView;
    private ImageView mPowerSavingIv;
    private View mTimeView;
    private ImageView mTimeIv;
    private View mWindSpeed;
    private View mMoreView;
    private View mTempUpView;
    private TextView mTvTemp;
    private View mTempDownView;
    private View mTempControlView;
    private ImageView mWindAmountIv;
    private TextView mWindAmountTv;
    private IIrControlComponent.OnViewListener mListener;
    private TextView mModeTv;
    private ImageView mModeIv;
    private OnTempChangeListener mProgressChangeListener;
    private CircleSeekBar mSeekBar;
    private View mPowerView;
    private ImageView mPowerIv;
    private View mTempContainer;
    /**
     * Key prefix for the last chosen timer interval, stored as "h:mm" text; mDeviceId is appended,
     * so an unset id yields the suffix "null".
     */
    private static final String PKEY_TIMING_DEVICE = "sp_key_timing_interval_";
    /**
     * Key prefix for the wall-clock milliseconds when a timer was last started, also suffixed with
     * mDeviceId.
     */
    private static final String PKEY_TIMING_TIME = "start_timing_time_";
    /**
     * Fallback interval that getTime passes to SharedUtil when no interval has been stored for
     * this device.
     */
    public static final String DEFAULT_TIME = "1:00";
    private String mDeviceId;
    /**
     * The single timer dialog this component holds; replaced on each open and cleared by
     * dismissTimingDialog or when the picker reports a choice.
     */
    private DialogFragment mDialog;

    public IrAirCondControlComponent() {
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // With no listener nothing is forwarded, so no key is sent and no haptic feedback plays.
        if (mListener == null) {
            return;
        }
        int id = v.getId();
        // The "more" and timer buttons are handled before the key-code switch because they do not
        // send a plain key; the timer opens a dialog whose result goes through onTimingClick
        // instead.
        if (id == R.id.v_more) {
            mListener.onExtraButtonClick();
            return;
        }
        if (id == R.id.time_cls) {
            showTimingDialog(v);
            return;
        }

        // Map the clicked view to its IR key code
        int keyCode;
        // These are the same codes that setKeyEnable uses to find the view to activate, so a
        // change here must be mirrored there.
        switch (id) {
            case R.id.v_wind_ver:
                keyCode = 835;
                break;
            case R.id.v_wind_hor:
                keyCode = 834;
                break;
            case R.id.mute_csl:
                keyCode = 804;
                break;
            case R.id.power_saving_csl:
                keyCode = 879;
                break;
            case R.id.v_wind_speed:
                keyCode = 833;
                break;
            case R.id.v_mode:
                keyCode = 832;
                break;
            case R.id.v_temp_up:
                keyCode = 811;
                break;
            case R.id.v_temp_down:
                keyCode = 812;
                break;
            case R.id.v_power:
                keyCode = 800;
                break;
            // Any other id still reaches onBaseKeyClick, with -1 as the code.
            default:
                keyCode = -1;
        }
        // Feedback comes before the listener call, so it plays even if the listener's handling
        // takes time.
        performHapticFeedback(v);
        mListener.onBaseKeyClick(keyCode);
    }

    @Override
    public void onCreate(Context context, ViewGroup parent) {
        super.onCreate(context, parent);
        // With attachToRoot true, inflate returns the parent itself, so each lookup below searches
        // the whole parent.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_component_ir_air_cond_control, parent, true);
        mTempControlView = view.findViewById(R.id.v_temp_control);
        mPowerView = view.findViewById(R.id.v_power);
        mWindVerView = view.findViewById(R.id.v_wind_ver);
        mWindHorView = view.findViewById(R.id.v_wind_hor);
        mMuteView = view.findViewById(R.id.mute_csl);
        mPowerSavingView = view.findViewById(R.id.power_saving_csl);
        mTimeView = view.findViewById(R.id.time_cls);
        mWindSpeed = view.findViewById(R.id.v_wind_speed);
        mMoreView = view.findViewById(R.id.v_more);
        mModeView = view.findViewById(R.id.v_mode);
        mTempUpView = view.findViewById(R.id.v_temp_up);
        mTempDownView = view.findViewById(R.id.v_temp_down);
        mTvTemp = view.findViewById(R.id.tv_temp);
        mModeTv = view.findViewById(R.id.mode_tv);
        mModeIv = view.findViewById(R.id.mode_iv);
        mUpAndDownWindIv = view.findViewById(R.id.up_and_down_wind_iv);
        mPowerIv = view.
                findViewById(R.id.power_iv);
        mLeftAndRightIv = view.findViewById(R.id.left_and_right_wind_iv);
        mMuteIv = view.findViewById(R.id.mute_iv);
        mPowerSavingIv = view.findViewById(R.id.power_saving_iv);
        mTimeIv = view.findViewById(R.id.time_iv);
        mWindAmountIv = view.findViewById(R.id.wind_amount_iv);
        mWindAmountTv = view.findViewById(R.id.wind_amount_tv);
        mSeekBar = view.findViewById(R.id.sk_temp);
        mTempContainer = view.findViewById(R.id.v_temp);

        // Temperature up and down are wired through fresh lookups below, although the same views
        // are also kept in fields.
        mWindVerView.setOnClickListener(this);
        mWindHorView.setOnClickListener(this);
        mMuteView.setOnClickListener(this);
        mPowerSavingView.setOnClickListener(this);
        mTimeView.setOnClickListener(this);
        mWindSpeed.setOnClickListener(this);
        mMoreView.setOnClickListener(this);
        mModeView.setOnClickListener(this);
        mPowerView.setOnClickListener(this);
        view.findViewById(R.id.v_temp_up).setOnClickListener(this);
        view.findViewById(R.id.v_temp_down).setOnClickListener(this);
        // The raw seek-bar progress is forwarded, not converted back to a temperature; nothing is
        // forwarded, and no feedback plays, while no temperature listener is set.
        mSeekBar.setOnProgressListener(progress -> {
            if (mProgressChangeListener != null) {
                performHapticFeedback(mTempContainer);
                mProgressChangeListener.onTempChange(progress);
            }
        });
        // Progress 1 is the position that setTemp uses for 16, the lowest temperature.
        mSeekBar.setCurrProgress(1);
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before the base class tears down, while this component can still
        // reach it.
        dismissTimingDialog();
        super.onDestroy();
    }

    @Override
    protected void onExtraKeyClick(RemoteKey key) {
        if (mListener != null) {
            mListener.onExtraKeyClick(key);
        }
    }

    @Override
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    @Override
    public void setEnable(boolean enable) {
        // When powered off, the mode label is reset to the off text, and the temperature controls
        // are disabled through setTempEnable, which also honours their activated flag.
        if (!enable) {
            mModeTv.setText(getString(R.string.device_is_off));
            mModeIv.setImageResource(com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_mode);
            setTempEnable(false);
        }
        // A control is usable only if the device is on and setKeyEnable has marked it activated;
        // for example, enable true with a deactivated mute view leaves mute disabled at alpha 0.5.
        boolean verWindEnable = enable && mWindVerView.isActivated();
        boolean horWindEnable = enable && mWindHorView.isActivated();
        boolean muteEnable = enable && mMuteView.isActivated();
        boolean powerSavingEnable = enable && mPowerSavingView.isActivated();
        // The timer button ignores the power flag and depends only on its activated state, so it
        // stays usable while the device is off.
        boolean timingEnable = mTimeView.isActivated();
        boolean windSpeedEnable = enable && mWindSpeed.isActivated();
        boolean modeEnable = enable && mModeView.isActivated();
        mWindVerView.setEnabled(verWindEnable);
        mWindHorView.setEnabled(horWindEnable);
        mMuteView.setEnabled(muteEnable);
        mPowerSavingView.setEnabled(powerSavingEnable);
        mTimeView.setEnabled(timingEnable);
        mWindSpeed.setEnabled(windSpeedEnable);
        mModeView.setEnabled(modeEnable);
        mMoreView.setEnabled(enable);

        mWindVerView.setAlpha(verWindEnable
                ? 1.0f
                : 0.5f);
        mWindHorView.setAlpha(horWindEnable
                ? 1.0f
                : 0.5f);
        mMuteView.setAlpha(muteEnable
                ? 1.0f
                : 0.5f);
        mPowerSavingView.setAlpha(powerSavingEnable
                ? 1.0f
                : 0.5f);
        mTimeView.setAlpha(timingEnable
                ? 1.0f
                : 0.5f);
        mWindSpeed.setAlpha(windSpeedEnable
                ? 1.0f
                : 0.5f);
        mMoreView.setAlpha(enable
                ? 1.0f
                : 0.5f);

        mModeView.setAlpha(modeEnable
                ? 1.0f
                : 0.5f);

        // Each status indicator except power is cleared and the wind display is reset to its auto
        // image and default text, so the caller must push the current state again after each
        // setEnable call.
        mPowerIv.setSelected(enable);
        mUpAndDownWindIv.setSelected(false);
        mLeftAndRightIv.setSelected(false);
        mMuteIv.setSelected(false);
        mPowerSavingIv.setSelected(false);
        mTimeIv.setSelected(false);
        mWindAmountIv.setImageResource(com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_state_wind_mode_auto_dis);
        mWindAmountTv.setText(getString(com.meizu.smarthome.ir.R.string.ir_wind_amount));
    }

    @Override
    public void setKeyEnable(int keyCode, boolean enable) {
        View v = null;
        // Codes without a matching view leave v null, and the method then returns without changing
        // anything.
        switch (keyCode) {
            case 835:
                v = mWindVerView;
                break;
            case 834:
                v = mWindHorView;
                break;
            case 804:
                v = mMuteView;
                break;
            case 879:
                v = mPowerSavingView;
                break;
            case 833:
                v = mWindSpeed;
                break;
            case 832:
                v = mModeView;
                break;
            // Both temperature codes map to the shared temperature container, so either one
            // activates or deactivates up, down and the seek bar together.
            case 811:
            case 812:
                v = mTempControlView;
                break;
            case 876:
                v = mTimeView;
                break;
            default:
                break;
        }
        if (v == null) {
            return;
        }
        // Activated records support so that later setEnable or setTempEnable calls can respect it,
        // while enabled and alpha apply the change at once.
        v.setActivated(enable);
        v.setEnabled(enable);
        v.setAlpha(enable ? 1.0f : 0.5f);
    }

    @Override
    public void setMute(boolean isMute) {
        mMuteIv.setSelected(isMute);
    }

    @Override
    public void setOnViewListener(IIrControlComponent.OnViewListener listener) {
        mListener = listener;
    }

    @Override
    public void setPowerSaving(boolean isPowerSaving) {
        mPowerSavingIv.setSelected(isPowerSaving);
    }

    @Override
    public void setState(String currMode, int drawable) {
        mModeTv.setText(currMode);
        mModeIv.setImageResource(drawable);
    }

    @Override
    public void setTemp(int temp) {
        mTvTemp.setText(String.valueOf(temp));
        // Map the temperature (16..30) onto the seek bar's progress range
        int progress;
        // Ends are pinned to the seek bar limits and the middle uses (temp - 15) * 6; for example,
        // 20 gives 30 and 29 gives 84, while 30 gives 100 instead of the 90 the formula would
        // give.
        if (temp == 16) {
            progress = 1;
        } else if (temp == 30) {
            progress = 100;
        } else {
            progress = (temp - 15) * 6;
        }
        mSeekBar.setCurrProgress(progress);
    }

    @Override
    public void setTempChangeListener(OnTempChangeListener listener) {
        mProgressChangeListener = listener;
    }

    @Override
    public void setTempEnable(boolean enable) {
        // Same rule as setEnable: enabling requires the container's activated flag, so
        // setTempEnable(true) has no effect on a temperature control that setKeyEnable
        // deactivated.
        boolean tempEnabled = enable && mTempControlView.isActivated();
        mSeekBar.setEnable(tempEnabled);
        mTempControlView.setEnabled(tempEnabled);
        mTempUpView.setEnabled(tempEnabled);
        mTempDownView.setEnabled(tempEnabled);
        mTempContainer.setAlpha(tempEnabled ? 1.0f : 0.3f);
        mTempControlView.setAlpha(tempEnabled ? 1.0f : 0.3f);
    }

    @Override
    public void setTempSeekEnable(boolean enable) {
        // Only the container is changed here, and its activated flag is not checked, unlike
        // setTempEnable.
        mTempContainer.setEnabled(enable);
        mTempContainer.setAlpha(enable ? 1.0f : 0.3f);
    }

    @Override
    public void setTiming(boolean isTiming) {
        mTimeIv.setSelected(isTiming);
    }

    @Override
    public void setWindAmount(int windAmountMode, int drawable) {
        // Modes 1 to 4 show a numbered level text, and any other value keeps the auto wind speed
        // text; the drawable is applied in every case.
        String windAmountStr = getString(R.string.auto_wind_speed);
        switch (windAmountMode) {
            case 1:
                windAmountStr = getString(R.string.txt_amount_level, "1");
                break;
            case 2:
                windAmountStr = getString(R.string.txt_amount_level, "2");
                break;
            case 3:
                windAmountStr = getString(R.string.txt_amount_level, "3");
                break;
            case 4:
                windAmountStr = getString(R.string.txt_amount_level, "4");
                break;
            default:
        }
        // The caller's drawable is applied unchanged, whatever the mode.
        mWindAmountIv.setImageResource(drawable);
        mWindAmountTv.setText(windAmountStr);
    }

    @Override
    public void setWindHor(boolean isHor) {
        mLeftAndRightIv.setSelected(isHor);
    }

    @Override
    public void setWindVer(boolean isVer) {
        mUpAndDownWindIv.setSelected(isVer);
    }

    private void dismissTimingDialog() {
        if (mDialog != null) {
            // dismissAllowingStateLoss lets this run even after the host has saved its state, for
            // example during onDestroy.
            mDialog.dismissAllowingStateLoss();
            mDialog = null;
        }
    }

    private int[] getTime() {
        // The stored interval is looked up for the current device; without a stored value
        // DEFAULT_TIME is passed as the fallback.
        String data = SharedUtil.getString(PKEY_TIMING_DEVICE + mDeviceId, DEFAULT_TIME);
        Calendar calendar = Calendar.getInstance();
        int[] time = DateUtil.getTimeOfDay(data);
        // Fall back to the current time for any part that could not be parsed
        time[0] = time[0] == -1 ? calendar.get(Calendar.HOUR_OF_DAY) : time[0];
        time[1] = time[1] == -1 ? calendar.get(Calendar.MINUTE) : time[1];
        return time;
    }

    @SuppressWarnings("all")
    private void showTimingDialog(View view) {
        // The initial time is read before the old dialog is dismissed, and dismissing leaves only
        // the new dialog in mDialog.
        int[] time = getTime();
        dismissTimingDialog();
        // The picker receives the 24-hour setting and whether a timer is running and whether power
        // is on, taken from the selected states of the timer and power icons.
        mDialog = new HalfTimePickerDialog(
                getContext(),
                time[0],
                time[1],
                DateFormat.is24HourFormat(getContext()),
                mTimeIv.isSelected(),
                mPowerIv.isSelected(),
                mDeviceId,
                (HalfTimePicker picker, int h, int m, boolean isStop) -> {
                    // Stopping sends a duration of 0; otherwise the start moment is saved first,
                    // so it is stored before the listener acts on the new timer.
                    if (isStop) {
                        mListener.onTimingClick(876, 0);
                    } else {
                        SharedUtil.editor().putLong(PKEY_TIMING_TIME + mDeviceId, System.currentTimeMillis())
                                .commit();
                        // The duration is h * 60 + m * 30, with m counted in half hours; for
                        // example, h 2 and m 1 send 150.
                        mListener.onTimingClick(876, h * 60 + m * 30);
                    }
                    // Only the reference is cleared here; the same callback then stores the chosen
                    // interval.
                    mDialog = null;

                    String minute = m == 1 ? "30" : "00";
                    // The interval is saved as "h:30" when m is 1 and "h:00" otherwise, so 2 and 1
                    // store "2:30"; a stop stores null instead.
                    SharedUtil.editor().putString(PKEY_TIMING_DEVICE + mDeviceId,
                            isStop ? null : h + ":" + minute)
                            .commit();
                });
        performHapticFeedback(view);
        // The dialog is shown only from a FragmentActivity; otherwise it is created and kept in
        // mDialog but never shown.
        if (getContext() instanceof FragmentActivity) {
            mDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "SM_HalfTimePickerDialog");
        }
    }
}
