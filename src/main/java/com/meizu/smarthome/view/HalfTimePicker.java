/*
 * Provides a time picker that moves in half-hour steps, with an hour wheel, a minute wheel that
 * holds only 00 and 30, and an AM/PM wheel in 12-hour mode. Its state is kept in mCurrentHour (0
 * to 23, or 0 to 11 plus mIsAm), in mCurrentMinute as an index of 0 or 1, and in mIs24HourView.
 * inflateLayout builds the wheels from that state, and each wheel has a ColumnAdapter that
 * supplies its labels and writes scroll changes back. Programmatic changes go through update,
 * which re-inflates only when the 12/24-hour mode flips. Every wheel change notifies the listener
 * and, if accessibility was on at construction, refreshes the spoken descriptions.
 */
package com.meizu.smarthome.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meizu.common.widget.ScrollTextView;

import flyme.support.v7.appcompat.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HalfTimePicker extends FrameLayout {
    private ScrollTextView mAmPmPicker;
    /**
     * Hour of the selected row. It is 0 to 23 in 24-hour mode and 0 to 11 in 12-hour mode, where 0
     * is shown as 12 and mIsAm holds the half of the day.
     */
    private int mCurrentHour;
    /**
     * Half-hour index rather than minutes: 0 means :00 and 1 means :30, since getTimeText
     * multiplies it by 30.
     */
    private int mCurrentMinute;
    private TextView mHourUnit;
    private Boolean mIs24HourView;
    private boolean mIsAm;
    /**
     * Read once in the constructor, so later changes to the system accessibility state are not
     * picked up.
     */
    private boolean mIsAccessibilityEnable;
    public interface OnTimeChangedListener {

        /**
         * Called upon a time change.
         *
         * @param view The view associated with this listener.
         * @param hourOfDay The current hour.
         * @param minute The current minute.
         */
        void onTimeChanged(HalfTimePicker view, int hourOfDay, int minute);
    }


    private LinearLayout mPickerHolder;
    /**
     * Row count passed to every wheel's setData.
     */
    private int mOneScreenCount;
    private TextView mMinuteUnit;
    private ScrollTextView mHourPicker;
    private ScrollTextView mMinutePicker;

    /**
     * Labels indexed by hour number; entries 0 to 9 get a leading zero, so index 5 reads as two
     * digits.
     */
    String[] mHourTexts;
    String[] mMinTexts;
    private String mAmText;
    private String mPmText;
    /**
     * Y positions of the two lines that onDraw draws, set through setLineHeight.
     */
    private int mLineOneHeight;
    private int mLineTwoHeight;
    private int mWidthPadding;
    private Paint mLinePaint;
    private boolean mIsDrawLine;
    private OnTimeChangedListener mOnTimeChangedListener;

    public HalfTimePicker(Context context) {
        this(context, null);
    }

    public HalfTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HalfTimePicker(
            Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mIsAm = true;
        mOneScreenCount = 5;

        // A locale-formatted zero serves as the padding digit, so padded labels use the same
        // digits as the rest.
        String zeroString = String.format(Locale.getDefault(), "%d", 0);
        // The 100 entries cover every index up to 99, more than the 24 hours needed.
        mHourTexts = new String[100];
        for (int i = 0; i < 100; i++) {
            mHourTexts[i] = String.format(Locale.getDefault(), "%d", i);
            if (i <= 9) {
                mHourTexts[i] = zeroString + mHourTexts[i];
            }
        }

        mMinTexts = new String[2];
        // The two minute labels are a zero-padded 00 and 30.
        mMinTexts[0] = zeroString + String.format(Locale.getDefault(), "%d", 0);
        mMinTexts[1] = String.format(Locale.getDefault(), "%d", 30);


        final Calendar cal = Calendar.getInstance();
        try {
            mCurrentHour = cal.get(Calendar.HOUR_OF_DAY);
            // Rounds down to the half hour: 14:45 gives index 1 and 14:10 gives index 0.
            mCurrentMinute = cal.get(Calendar.MINUTE) >= 30 ? 1 : 0;
            mIs24HourView = DateFormat.is24HourFormat(context);
        } catch (Exception e) {
            mCurrentHour = 12;
            mCurrentMinute = 1;
            mIs24HourView = true;
        }
        // Converts to 12-hour storage: 15 becomes 3 with mIsAm false, and 9 stays 9 with mIsAm
        // true.
        if (!mIs24HourView) {
            if (mCurrentHour >= 12) {
                mCurrentHour -= 12;
                mIsAm = false;
            } else {
                mIsAm = true;
            }
        }
        // Default-locale AM/PM names. onWindowFocusChanged may later replace them with "AM" and
        // "PM" if they do not fit.
        final String[] amPmStrings = new DateFormatSymbols().getAmPmStrings();
        mAmText = amPmStrings[0];
        mPmText = amPmStrings[1];
        // Needs mCurrentHour, mCurrentMinute, mIsAm and mIs24HourView set above, because the
        // wheels take their starting rows from them.
        inflateLayout();

        mLineOneHeight = 0;
        mLineTwoHeight = 0;
        mWidthPadding = context.getResources().getDimensionPixelSize(R.dimen.mc_custom_time_picker_line_width_padding);
        mLinePaint = new Paint();
        // Theme color for the divider lines, with a resource color as fallback when the theme does
        // not define one. The array is recycled right after reading.
        TypedArray a = context.obtainStyledAttributes(com.meizu.common.R.styleable.MZTheme);
        int themeColor = a.getInt(com.meizu.common.R.styleable.MZTheme_mzThemeColor, context.getResources().getColor(R.color.mc_custom_date_picker_selected_gregorian_color));
        a.recycle();
        mLinePaint.setColor(themeColor);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.mc_custom_time_picker_line_stroke_width));
        mIsDrawLine = false;
        // FrameLayout skips onDraw by default, so clearing this flag lets the divider lines be
        // drawn.
        setWillNotDraw(false);
        mPickerHolder = (LinearLayout) findViewById(R.id.mc_column_parent);

        final AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager != null) {
            mIsAccessibilityEnable = accessibilityManager.isEnabled();
        }
        // Runs after inflation because it reads the unit views and the column layouts.
        setContentDescription();
    }
    /**
     * Builds the spoken value of one column. Column 1 gives the hour (0 reads as 12 in 12-hour
     * mode), 2 gives 0 or 30, 3 gives the AM or PM text, and any other value gives an empty
     * string.
     */
    private String getTimeText(int column){
        int theHour;
        switch (column) {
            case 1:
                theHour = mCurrentHour;
                if (is24HourView()) {
                    return String.valueOf(theHour);
                } else {
                    return String.valueOf(theHour==0?12:theHour);
                }
            case 2:
                return String.valueOf(mCurrentMinute * 30);
            case 3:
                boolean isAM = mIsAm;
                if (isAM) {
                    return mAmText;
                } else if (!isAM) {
                    return mPmText;
                }
            default:
                return "";

        }
    }

    /**
     * Rebuilds the child views for the current mode. It runs at construction and again whenever
     * update switches between 12-hour and 24-hour display.
     */
    private void inflateLayout(){
        // Clears the old layout first so that a mode switch does not stack a second set of wheels.
        if(getChildCount() > 0) {
            removeAllViews();
        }
        if (mIs24HourView) {
            init24HourView();
        } else {
            init12HourView();
        }

        // The hour and minute wheels get a two-step list of unselected colors, while the AM/PM
        // wheel gets the single unit color.
        final int selectedTextColor = getContext().getResources().getColor(R.color.mc_picker_selected_color);
        final List<Integer> otherColor = new ArrayList<>();
        otherColor.add(getContext().getResources().getColor(R.color.mc_picker_unselected_color_one));
        otherColor.add(getContext().getResources().getColor(R.color.mc_picker_unselected_color_two));
        final int unitColor = getContext().getResources().getColor(R.color.mc_picker_unselected_color);
        mHourPicker.setTextColor(selectedTextColor, otherColor);
        mMinutePicker.setTextColor(selectedTextColor, otherColor);
        if (mAmPmPicker != null) {
            mAmPmPicker.setTextColor(selectedTextColor, unitColor);
        }
        mHourUnit.setTextColor(selectedTextColor);
        mMinuteUnit.setTextColor(selectedTextColor);
        int padding = mHourUnit.getPaddingTop();
        DisplayMetrics dm = new DisplayMetrics();
        dm.setToDefaults();
        float density1 = dm.scaledDensity;
        DisplayMetrics screenMetrics = getResources().getDisplayMetrics();
        float density2 = screenMetrics.scaledDensity;
        float textSize = mHourUnit.getTextSize();
        // Shifts the unit labels up in proportion to how far the current scaled density exceeds
        // the default one. For example, textSize 48, density2 3.3 and density1 3.0 give 48 / 3.3 ×
        // 0.3 / 1.3 ≈ 3.36, so after the int cast a top padding of 10 becomes 6.
        float fantPadding = ((textSize / density2) * (density2 - density1)) / 1.3f;
        mHourUnit.setPadding(mHourUnit.getPaddingLeft(), (int) (padding - fantPadding), mHourUnit.getPaddingRight(), mHourUnit.getPaddingBottom());
        mMinuteUnit.setPadding(mMinuteUnit.getPaddingLeft(), (int) (padding - fantPadding), mMinuteUnit.getPaddingRight(), mMinuteUnit.getPaddingBottom());
        // New wheels start enabled, so a disabled picker has to push its state onto them again
        // after each re-inflation.
        if (!isEnabled()) {
            setPickerEnable(false);
        }
    }

    /**
     * Guarded so it inflates only in 12-hour mode; inflateLayout calls exactly one of the two
     * builders.
     */
    private void init12HourView() {
        if (mIs24HourView) {
            return;
        }

        inflate(getContext(), R.layout.mc_time_picker_column_12, this);

        mHourUnit = (TextView) findViewById(R.id.mc_scroll1_text);
        if (mHourUnit != null) {
            mHourUnit.setText(R.string.mc_date_time_hour);
        }
        mMinuteUnit = (TextView) findViewById(R.id.mc_scroll2_text);
        if (mMinuteUnit != null) {
            mMinuteUnit.setText(R.string.mc_date_time_min);
        }
        mHourPicker = (ScrollTextView) findViewById(R.id.mc_scroll1);
        // Twelve hour rows with bounds 0 and 11. ColumnAdapter maps row 0 to the label 12.
        mHourPicker.setData(
                new ColumnAdapter(1), -1, mCurrentHour, 12, mOneScreenCount, 0, 11, true);

        mMinutePicker = (ScrollTextView) findViewById(R.id.mc_scroll2);
        mMinutePicker.setData(
                new ColumnAdapter(2), -1, mCurrentMinute, 2, mOneScreenCount, 0, 1, false);

        mAmPmPicker = (ScrollTextView) findViewById(R.id.mc_scroll3);
        // The AM/PM row is 0 for AM and 1 for PM, matching ColumnAdapter column 3.
        mAmPmPicker.setData(
                new ColumnAdapter(3), -1, mIsAm ? 0 : 1, 2, mOneScreenCount, 0, 1, false);

        final List<Float> textSize = new ArrayList<>();
        textSize.add(getContext().getResources().getDimension(R.dimen.mc_picker_normal_number_size_one));
        textSize.add(getContext().getResources().getDimension(R.dimen.mc_picker_normal_number_size_two));
        // Uses the smaller of the two selected-size dimensions as the selected number size.
        final float selectTextSize = Math.min(getContext().getResources().getDimensionPixelOffset(R.dimen.mc_picker_selected_number_max_size),
                getContext().getResources().getDimensionPixelOffset(R.dimen.mc_picker_selected_number_size));
        mHourPicker.setTextSize(selectTextSize, textSize);
        mMinutePicker.setTextSize(selectTextSize, textSize);
        final float unitSelectTextSize = getContext().getResources().getDimension(R.dimen.mc_picker_selected_word_size);
        final float unitTextSize = getContext().getResources().getDimension(R.dimen.mc_picker_normal_word_size_two);
        // The AM/PM wheel uses word sizes rather than the number sizes of the other two wheels.
        mAmPmPicker.setTextSize(unitSelectTextSize, unitTextSize);
    }

    private void init24HourView() {
        if (!mIs24HourView) {
            return;
        }

        inflate(getContext(), R.layout.mc_time_picker_column_24, this);

        mHourUnit = (TextView) findViewById(R.id.mc_scroll1_text);
        if (mHourUnit != null) {
            mHourUnit.setText(R.string.mc_date_time_hour);
        }
        mMinuteUnit = (TextView) findViewById(R.id.mc_scroll2_text);
        if (mMinuteUnit != null) {
            mMinuteUnit.setText(R.string.mc_date_time_min);
        }
        mHourPicker = (ScrollTextView) findViewById(R.id.mc_scroll1);
        // Twenty-four hour rows with bounds 0 and 23, with labels taken directly from mHourTexts.
        mHourPicker.setData(
                new ColumnAdapter(1), -1, mCurrentHour, 24, mOneScreenCount, 0, 23, true);

        mMinutePicker = (ScrollTextView) findViewById(R.id.mc_scroll2);
        mMinutePicker.setData(
                new ColumnAdapter(2), -1, mCurrentMinute, 2, mOneScreenCount, 0, 1, false);

        // There is no third wheel in 24-hour mode, and every other method checks for null before
        // touching it.
        mAmPmPicker = null;
        final List<Float> textSize = new ArrayList<>();
        textSize.add(getContext().getResources().getDimension(R.dimen.mc_picker_normal_number_size_one));
        textSize.add(getContext().getResources().getDimension(R.dimen.mc_picker_normal_number_size_two));
        final float selectTextSize = Math.min(getContext().getResources().getDimensionPixelOffset(R.dimen.mc_picker_selected_number_max_size),
                getContext().getResources().getDimensionPixelOffset(R.dimen.mc_picker_selected_number_size));
        mHourPicker.setTextSize(selectTextSize, textSize);
        mMinutePicker.setTextSize(selectTextSize, textSize);
    }
    /**
     * Updates every description first, then sends a selection event only from the layout of the
     * column that changed: 1 for hour, 2 for minute, 3 for AM/PM.
     */
    private void sendAccessibilityEvents(int column) {
        if (mIsAccessibilityEnable) {
            setContentDescription();
            if (column == 3) {
                View columnView = findViewById(R.id.mc_column3Layout);
                if (columnView != null ) {
                    columnView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                }
            } else  if (column == 1) {
                View columnView = findViewById(R.id.mc_column1Layout);
                if (columnView != null ) {
                    columnView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                }
            } else  if (column == 2) {
                View columnView = findViewById(R.id.mc_column2Layout);
                if (columnView != null ) {
                    columnView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                }
            }
        }
    }

    /**
     * Gives each column layout the same full time text after a fixed per-column prefix. It also
     * makes the layouts focusable so they can be read out one by one.
     */
    private void setContentDescription() {
        if (mIsAccessibilityEnable) {
            View column3Layout = findViewById(R.id.mc_column3Layout);
            View column2Layout = findViewById(R.id.mc_column2Layout);
            View column1Layout = findViewById(R.id.mc_column1Layout);
            String amTime = mIs24HourView ? "" : getTimeText(3);
            String hourTime = getTimeText(1);
            String minTime = getTimeText(2);
            // In 12-hour mode with PM, hour 3 and index 1, this joins the PM text, "3", the hour
            // unit, "30" and the minute unit.
            String totalTime = amTime + hourTime + mHourUnit.getText() + minTime + mMinuteUnit.getText();
            if (column3Layout != null) {
                column3Layout.setFocusable(true);
                column3Layout.setContentDescription("\u4e0a\u4e0b\u6eda\u52a8\u8bbe\u7f6e\u4e0a\u4e0b\u5348\uff0c\u5f53\u524d\u65f6\u95f4\u662f" + totalTime);
            }
            if (column1Layout != null) {
                column1Layout.setFocusable(true);
                column1Layout.setContentDescription("\u4e0a\u4e0b\u6eda\u52a8\u8bbe\u7f6e\u65f6\uff0c\u5f53\u524d\u65f6\u95f4\u662f" + totalTime);
            }
            if (column2Layout != null) {
                column2Layout.setFocusable(true);
                column2Layout.setContentDescription("\u4e0a\u4e0b\u6eda\u52a8\u8bbe\u7f6e\u5206\uff0c\u5f53\u524d\u65f6\u95f4\u662f"+ totalTime);
            }
        }
    }
    private void setPickerEnable(boolean enabled) {
        mMinutePicker.setEnabled(enabled);
        mHourPicker.setEnabled(enabled);
        if (mAmPmPicker != null) {
            mAmPmPicker.setEnabled(enabled);
        }
    }

    /**
     * For window state changes, the spoken time replaces the default content. Returning false
     * without calling super means child views add no text of their own.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        if (mIsAccessibilityEnable) {
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                String amTime = mIs24HourView ? "" : getTimeText(3);
                String hourTime = getTimeText(1);
                String minTime = getTimeText(2);
                String totalTime = amTime + hourTime + mHourUnit.getText() + minTime + mMinuteUnit.getText();
                event.getText().add(totalTime);
                return false;
            }
        }
        return super.dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * Converts back to 0 to 23: PM with stored hour 3 returns 15, and AM with stored 0 returns 0.
     */
    public int getCurrentHour() {
        if (mIs24HourView) {
            return mCurrentHour;
        } else {
            if (mIsAm) {
                return mCurrentHour;
            } else {
                return mCurrentHour + 12;
            }
        }
    }

    /**
     * @return The current minute.
     */
    public Integer getCurrentMinute() {
        // Returns the index 0 or 1, not minutes; multiply by 30 to get the minute value.
        return mCurrentMinute;
    }

    public boolean is24HourView() {
        return mIs24HourView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIsDrawLine) {
            int width = getWidth();
            // The lines span the wheel holder minus mWidthPadding on each side and are centered in
            // this view. For example, width 1080, holder 900 and padding 50 give a line from x 140
            // to x 940.
            int len = mPickerHolder.getWidth() - 2 * mWidthPadding;
            int startX = (width - len) / 2;
            int stopX = startX + len;
            int handY = mLineOneHeight;
            canvas.drawLine(startX, handY, stopX, handY, mLinePaint);
            handY = mLineTwoHeight;
            canvas.drawLine(startX, handY, stopX, handY, mLinePaint);
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo host) {
        super.onInitializeAccessibilityNodeInfo(host);
        host.setClassName(HalfTimePicker.class.getName());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Casts unconditionally, so the state given here must have come from onSaveInstanceState.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // The hour was saved in 0 to 23 form by getCurrentHour, which is the form update expects
        // in either mode.
        update(ss.hour, ss.minute, mIs24HourView);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, getCurrentHour(), mCurrentMinute);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {
            return;
        }

        // Checked once the window has focus, when the wheel has a measured width. A label wider
        // than the wheel is swapped for the plain Latin form.
        if (mAmPmPicker != null && mAmPmPicker.measureTextWidth(mAmText) > mAmPmPicker.getWidth()) {
            mAmText = "AM";
        }

        if (mAmPmPicker != null && mAmPmPicker.measureTextWidth(mPmText) > mAmPmPicker.getWidth()) {
            mPmText = "PM";
        }
    }

    public void setCurrentHour(Integer hour) {
        // Compares against the 0 to 23 value, so passing the current hour does nothing.
        if (hour == null || hour == getCurrentHour()) {
            return;
        }
        update(hour, mCurrentMinute, mIs24HourView);
    }

    public void setCurrentMinute(Integer currentMinute) {
        // Takes the half-hour index 0 or 1, the same form getCurrentMinute returns.
        update(getCurrentHour(), currentMinute, mIs24HourView);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Propagates to the wheels, which are separate child views.
        setPickerEnable(enabled);
    }

    public void setIs24HourView(Boolean is24HourView) {
        // Passing the current hour keeps the same time across the switch; update then re-inflates
        // if the mode changed.
        update(getCurrentHour(), mCurrentMinute, is24HourView);
    }

    /**
     * Takes effect on the next draw, since this method does not invalidate the view.
     */
    public void setIsDrawLine(boolean isDrawLine) {
        mIsDrawLine = isDrawLine;
    }

    public void setLineHeight(int height1, int height2) {
        mLineOneHeight = height1;
        mLineTwoHeight = height2;
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mOnTimeChangedListener = listener;
    }

    public void setTextColor(int selectedTextColor, int unselectedTextColor, int unitTextColor) {
        // The AM/PM wheel receives the unselected number color here, not unitTextColor.
        mHourPicker.setTextColor(selectedTextColor, unselectedTextColor);
        mMinutePicker.setTextColor(selectedTextColor, unselectedTextColor);
        if (mAmPmPicker != null) {
            mAmPmPicker.setTextColor(selectedTextColor, unselectedTextColor);
        }
        mHourUnit.setTextColor(unitTextColor);
        mMinuteUnit.setTextColor(unitTextColor);
    }

    /**
     * Expects hour in 0 to 23 and minute as index 0 or 1. In 12-hour mode the stored value is
     * compared before folding. So going from 3 PM (stored 3) to hour 15 counts as an hour change,
     * and the wheel is refreshed with 3.
     */
    public void update(int hour, int minute, boolean is24Hour) {
        boolean isHourChange = false;
        boolean isMinuteChange = false;
        if (is24Hour) {
            if (mCurrentHour != hour) {
                mCurrentHour = hour;
                isHourChange = true;
            }
        } else {
            // mIsAm is recomputed from the incoming hour on every 12-hour update.
            mIsAm = true;
            if (mCurrentHour != hour) {
                mCurrentHour = hour;
                isHourChange = true;
            }
            if (mCurrentHour >= 12) {
                mCurrentHour -= 12;
                mIsAm = false;
            }
        }
        if (mCurrentMinute != minute) {
            mCurrentMinute = minute;
            isMinuteChange = true;
        }
        // Re-inflation happens before the refreshes so that they reach the new wheels, which
        // already start at the updated values.
        if (is24Hour != mIs24HourView) {
            mIs24HourView = is24Hour;
            inflateLayout();
        }
        if (isHourChange) {
            mHourPicker.refreshCurrent(mCurrentHour);
        }
        if (isMinuteChange) {
            mMinutePicker.refreshCurrent(mCurrentMinute);
        }
        // Refreshed every time, because the half of the day can change while the folded hour stays
        // the same, as when going from 3 to 15.
        if (mAmPmPicker != null) {
            mAmPmPicker.refreshCurrent(mIsAm ? 0 : 1);
        }
    }

    /**
     * Data source and change callback for one wheel. Column 1 is hour, 2 is minute and 3 is AM/PM,
     * the same numbering as getTimeText and sendAccessibilityEvents.
     */
    private class ColumnAdapter implements ScrollTextView.IDataAdapter {
        int column;

        ColumnAdapter(int column) {
            this.column = column;
        }

        @Override
        public String getItemText(int position) {
            switch (column) {
                case 1:
                    if (is24HourView()) {
                        return mHourTexts[position];
                    } else {
                        // In 12-hour mode, row 0 reads as 12 and rows 1 to 11 read as themselves.
                        int hour = position == 0 ? 12 : position;
                        return mHourTexts[hour];
                    }
                case 2:
                    return mMinTexts[position];
                case 3:
                    if (position == 0) return mAmText;
                    if (position == 1) return mPmText;
                    return null;
                default:
                    return null;
            }
        }

        @Override
        public void onChanged(View host, int position, int newPosition) {
            switch (column) {
                case 1:
                    // The row index is stored directly, so in 12-hour mode it stays in 0 to 11 and
                    // mIsAm keeps the half of the day.
                    mCurrentHour = newPosition;
                    break;
                case 2:
                    mCurrentMinute = newPosition;
                    break;
                case 3:
                    mIsAm = newPosition == 0;
                    break;
                default:
                    return;
            }
            // The listener gets the 0 to 23 hour and the minute index, after the new state has
            // been written.
            if (mOnTimeChangedListener != null) {
                mOnTimeChangedListener.onTimeChanged(HalfTimePicker.this,
                        getCurrentHour(), getCurrentMinute());
            }
            // Runs after the state change so that descriptions reflect the new time.
            sendAccessibilityEvents(column);
        }
    }

    /**
     * The saved hour is in 0 to 23 form, and the minute is the half-hour index.
     */
    private static class SavedState extends BaseSavedState {


        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private final int hour;
        private final int minute;

        private SavedState(Parcelable superState, int hour, int minute) {
            super(superState);
            this.hour = hour;
            this.minute = minute;
        }

        private SavedState(Parcel in) {
            super(in);
            // Reads in the same order writeToParcel writes, after the superclass fields.
            hour = in.readInt();
            minute = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(hour);
            dest.writeInt(minute);
        }
    }
}
