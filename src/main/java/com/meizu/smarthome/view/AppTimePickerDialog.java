/*
 * Wraps a TimePicker in an AlertDialog. The constructor sets the picker's mode and start time and
 * wires both buttons to this dialog's onClick, which reports the time only for the positive
 * button. The hour and minute are also saved to and restored from the instance state, so a
 * recreated dialog keeps what the user picked.
 */
package com.meizu.smarthome.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.meizu.common.widget.TimePicker;

/**
 * A dialog with a time picker and OK / Cancel buttons, in the given theme. OK reports the picked
 * hour (0..23) and minute to the listener.
 */
public class AppTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private static final String KEY_HOUR = "hour";
    private static final String KEY_MINUTE = "minute";

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

    private final TimePicker mTimePicker;
    private final OnTimeSetListener mListener;

    public AppTimePickerDialog(Context context, int themeResId, OnTimeSetListener listener,
                               int hourOfDay, int minute, boolean is24HourView) {
        super(context, themeResId);
        mListener = listener;
        // Built from the dialog's own context, so the picker takes the dialog theme.
        mTimePicker = new TimePicker(getContext());
        mTimePicker.setIs24HourView(is24HourView);
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minute);
        setView(mTimePicker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        // Both buttons route to onClick, and the dialog still closes on either one after onClick
        // returns.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && mListener != null) {
            // Clearing focus first lets a value still being edited in the picker be committed
            // before it is read.
            mTimePicker.clearFocus();
            mListener.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
        }
    }

    @NonNull
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Stored on top of the state the superclass saves, under keys used only by this dialog.
        state.putInt(KEY_HOUR, mTimePicker.getCurrentHour());
        state.putInt(KEY_MINUTE, mTimePicker.getCurrentMinute());
        return state;
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key reads as 0, so a bundle without these keys sets the picker to 00:00.
        mTimePicker.setCurrentHour(savedInstanceState.getInt(KEY_HOUR));
        mTimePicker.setCurrentMinute(savedInstanceState.getInt(KEY_MINUTE));
    }
}
