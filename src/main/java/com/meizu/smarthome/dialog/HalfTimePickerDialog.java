/*
 * Shows a bottom sheet where the user picks a delay and either starts or cancels a timed power
 * switch for one device. The constructor takes the initial picker values, the mode flags and the
 * callback, and onSaveInstanceState/onCreateView carry all but the callback and context across
 * recreation. initView builds the description text either from the stored timing string or from
 * updateTime, then wires the picker, whose changes re-run updateTime. On confirm, startOrEndTiming
 * reports the picked values to the callback and writes or clears the per-device timing string that
 * initView reads next time.
 */
package com.meizu.smarthome.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.view.BaseBottomSheetDialogFragment;
import com.meizu.smarthome.view.HalfTimePicker;

import flyme.support.v7.appcompat.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 选择时间dialog
 */
public class HalfTimePickerDialog extends BaseBottomSheetDialogFragment implements View.OnClickListener, HalfTimePicker.OnTimeChangedListener {

    public static final String TAG = "SM_HalfTimePickerDialog";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_HOUR_OF_DAY = "hour_of_day";
    private static final String KEY_MINUTE = "minute";
    private static final String KEY_IS_24_HOUR_VIEW = "is24HourView";
    private static final String KEY_HAS_TIME = "hatTime";
    private static final String KEY_IS_POWER = "isPower";
    /**
     * Set by the constructor; after recreation it is replaced by the application context, which is
     * only used for resource lookups in initTimePicker.
     */
    private Context context;
    private TextView mDesTv;
    private HalfTimePicker mTimePicker;
    private TextView mBackTv;
    private TextView mOperationTv;
    /**
     * True when the device is currently on, so the timer will switch it off; selects the
     * close/open wording in the description and button.
     */
    private boolean isPower;
    private int mInitialHourOfDay;
    private int mInitialMinute;
    private boolean mIs24HourView = false;
    /**
     * True when a timer already exists, which turns the operation button into a cancel action and
     * makes startOrEndTiming clear the stored timing.
     */
    private boolean mHasTime = false;
    private OnTimeSetListener mCallback;
    /**
     * Label and clock text of the computed end moment, filled by updateTime and joined as "day
     * time" when saved; day is empty when the end falls on the same calendar day.
     */
    private String day, time;
    private String mDeviceId; // 设备 id

    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat mdDateFormat = new SimpleDateFormat("MM-dd");
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat hmDateFormat = new SimpleDateFormat("HH:mm");
    private Date date;

    public HalfTimePickerDialog() {}

    /**
     * Used when the caller opens the dialog; the no-argument constructor is what the framework
     * uses on recreation, which is why the values are also saved to the Bundle.
     */
    public HalfTimePickerDialog(Context context, int hourOfDay, int minute, boolean is24HourView,
                                boolean hasTime, boolean isPower, String deviceId, HalfTimePickerDialog.OnTimeSetListener callback) {
        mCallback = callback;
        mInitialHourOfDay = hourOfDay;
        mInitialMinute = minute;
        mIs24HourView = is24HourView;
        mHasTime = hasTime;
        this.isPower = isPower;

        this.context = context;
        this.mDeviceId = deviceId;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only a recreated fragment has saved state; the callback is not part of it, so after
        // recreation mCallback stays null and the confirm button just dismisses.
        if (savedInstanceState != null) {
            try {
                context = SmartHomeApp.getApp();
                mDeviceId = savedInstanceState.getString(KEY_DEVICE_ID);
                mInitialHourOfDay = savedInstanceState.getInt(KEY_HOUR_OF_DAY);
                mInitialMinute = savedInstanceState.getInt(KEY_MINUTE);
                mIs24HourView = savedInstanceState.getBoolean(KEY_IS_24_HOUR_VIEW, false);
                mHasTime = savedInstanceState.getBoolean(KEY_HAS_TIME, false);
                isPower = savedInstanceState.getBoolean(KEY_IS_POWER, false);
            } catch (Exception e) {
                LogUtil.e(TAG, "restore saved state error");
            }
        }
        return inflater.inflate(com.meizu.smarthome.R.layout.layout_half_time_picker_dialog, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_DEVICE_ID, mDeviceId);
        outState.putInt(KEY_HOUR_OF_DAY, mInitialHourOfDay);
        outState.putInt(KEY_MINUTE, mInitialMinute);
        outState.putBoolean(KEY_IS_24_HOUR_VIEW, mIs24HourView);
        outState.putBoolean(KEY_HAS_TIME, mHasTime);
        outState.putBoolean(KEY_IS_POWER, isPower);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    /**
     * Views must be looked up before updateTime runs, since it writes into mDesTv.
     */
    private void initView(View view) {
        mDesTv = view.findViewById(com.meizu.smarthome.R.id.des_tv);
        mTimePicker = view.findViewById(com.meizu.smarthome.R.id.half_timePicker);
        mBackTv = view.findViewById(com.meizu.smarthome.R.id.back_tv);
        mOperationTv = view.findViewById(com.meizu.smarthome.R.id.operation_tv);
        // The same per-device key is written by startOrEndTiming, so a running timer keeps showing
        // its saved end time instead of one recomputed from now.
        String timing = SharedUtil.getString("sp_key_timing_" + mDeviceId, "");
        LogUtil.i(TAG, "dialog " + timing);
        if (TextUtils.isEmpty(timing)) {
            updateTime(mInitialHourOfDay, mInitialMinute);
        } else {
            mDesTv.setText(String.format(getString(com.meizu.smarthome.R.string.txt_timing_dialog_des), timing, getString(isPower? com.meizu.smarthome.R.string.txt_close:com.meizu.smarthome.R.string.open)));
        }
        // Three wordings: cancel when a timer exists, otherwise timed-close when the device is on
        // or timed-open when it is off.
        mOperationTv.setText(getString(mHasTime ? com.meizu.smarthome.R.string.txt_cancel_timing : (isPower? com.meizu.smarthome.R.string.txt_timing_close:com.meizu.smarthome.R.string.txt_timing_open)));
        initListener();
        initTimePicker(context);
    }

    private void initListener() {
        mBackTv.setOnClickListener(this);
        mOperationTv.setOnClickListener(this);
    }

    /**
     * Initial hour and minute come from the constructor or restored state, so the picker starts
     * where the caller or previous instance left it.
     */
    private void initTimePicker(Context context) {
        mTimePicker.setIs24HourView(mIs24HourView);
        mTimePicker.setCurrentHour(mInitialHourOfDay);
        mTimePicker.setCurrentMinute(mInitialMinute);
        mTimePicker.setOnTimeChangedListener(this);
        mTimePicker.setIsDrawLine(false);
        mTimePicker.setLineHeight(context.getResources().getDimensionPixelSize(R.dimen.mc_time_picker_line_one_height),
                context.getResources().getDimensionPixelSize(R.dimen.mc_time_picker_line_two_height));
    }


    /**
     * The callback and store update run before dismissal so they still see the picker's final
     * values.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.meizu.smarthome.R.id.back_tv:
                dismissAllowingStateLoss();
                break;
            case com.meizu.smarthome.R.id.operation_tv:
                startOrEndTiming();
                dismissAllowingStateLoss();
                break;
        }
    }

    /**
     * Without a callback nothing is reported and nothing is stored.
     */
    private void startOrEndTiming() {
        if (mCallback == null) return;
        mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), mHasTime);
        // If the picker was never moved and no initial description was computed, time is still
        // null, so it is computed here from the picker before being saved.
        if (!mHasTime && time == null) updateTime(mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
        // Cancelling writes null to clear the entry; starting stores the text shown to the user,
        // for example "tomorrow 00:30".
        SharedUtil.editor().putString("sp_key_timing_" + mDeviceId, mHasTime ? null : day+" "+time).commit();
    }

    @Override
    public void onTimeChanged(HalfTimePicker timePicker, int hourOfDay, int minute) {
        updateTime(hourOfDay, minute);

    }

    /**
     * The minute argument is applied as half-hour steps: hour 1, minute 1 adds 90 minutes. At
     * 23:00 that gives 00:30; the MM-dd of now and of the end differ, so day becomes the tomorrow
     * string, while at 10:00 the end 11:30 keeps day empty.
     */
    private void updateTime(int hour, int minute) {
        date = new Date(System.currentTimeMillis());
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date);
        calendar1.add(Calendar.MINUTE, hour * 60 + 30 * minute);
        Date endDate = calendar1.getTime();
        day = mdDateFormat.format(date).equals(mdDateFormat.format(endDate)) ? "" : getString(com.meizu.smarthome.R.string.txt_tomorrow);
        time = hmDateFormat.format(endDate);
        mDesTv.setText(String.format(getString(com.meizu.smarthome.R.string.txt_timing_dialog_des), day + " " + time, getString(isPower? com.meizu.smarthome.R.string.txt_close:com.meizu.smarthome.R.string.open)));
    }

    /**
     * Receives the picked values plus whether a timer already existed, so the caller can tell a
     * start from a cancel.
     */
    public interface OnTimeSetListener {

        /**
         * @param view The view associated with this listener.
         * @param hourOfDay The hour that was set.
         * @param minute The minute that was set.
         */
        void onTimeSet(HalfTimePicker view, int hourOfDay, int minute, boolean ishasTime);
    }


}
