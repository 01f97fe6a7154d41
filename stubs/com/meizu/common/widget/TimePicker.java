// Stand-in for the Flyme time picker (com.meizu.common.widget.TimePicker), a vendor library that no
// registry serves: hour and minute wheels (NumberPicker), plus an AM/PM wheel in 12-hour mode.
package com.meizu.common.widget;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class TimePicker extends FrameLayout {

    private final NumberPicker mHour;
    private final NumberPicker mMinute;
    private final NumberPicker mAmPm;
    private boolean mIs24Hour = true;

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        mHour = new NumberPicker(context);
        mMinute = new NumberPicker(context);
        mMinute.setMinValue(0);
        mMinute.setMaxValue(59);
        mMinute.setFormatter(value -> String.format("%02d", value));
        mAmPm = new NumberPicker(context);
        mAmPm.setMinValue(0);
        mAmPm.setMaxValue(1);
        mAmPm.setDisplayedValues(new String[]{DateUtils.getAMPMString(0), DateUtils.getAMPMString(1)});
        row.addView(mHour);
        row.addView(mMinute);
        row.addView(mAmPm);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setIs24HourView(true);
    }

    public void setIs24HourView(boolean is24Hour) {
        int hour = getCurrentHour();
        mIs24Hour = is24Hour;
        mHour.setMinValue(is24Hour ? 0 : 1);
        mHour.setMaxValue(is24Hour ? 23 : 12);
        mAmPm.setVisibility(is24Hour ? GONE : VISIBLE);
        setCurrentHour(hour);
    }

    /** Hour of day, 0..23. */
    public int getCurrentHour() {
        int value = mHour.getValue();
        if (mIs24Hour) {
            return value;
        }
        return value % 12 + (mAmPm.getValue() == 1 ? 12 : 0);
    }

    public void setCurrentHour(int hourOfDay) {
        if (mIs24Hour) {
            mHour.setValue(hourOfDay);
        } else {
            mAmPm.setValue(hourOfDay >= 12 ? 1 : 0);
            int h = hourOfDay % 12;
            mHour.setValue(h == 0 ? 12 : h);
        }
    }

    public int getCurrentMinute() {
        return mMinute.getValue();
    }

    public void setCurrentMinute(int minute) {
        mMinute.setValue(minute);
    }
}
