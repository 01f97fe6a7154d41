/*
 * Lets the user create or edit one timing task (an open time, a close time and the weekdays it
 * repeats on) and returns the result to the caller through setResult. onCreate inflates the
 * layout. initView then wires the seven day views and the buttons and schedules a slide-in.
 * initData after it reads the intent extras, builds a default timing when none was passed, and
 * paints the times and days. Each day view keeps its checked state in its tag and its availability
 * in its enabled flag, and getCheckedDay reads both back at save time. Save, delete, cancel, back
 * and scrolling the card all leave through bottomOutCardView, which slides the card down and then
 * finishes.
 */
package com.meizu.smarthome.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.icu.util.Calendar;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.ArrayMap;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.meizu.common.widget.TimePicker;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.TimingTaskBean;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.manager.TimingTaskManager;
import com.meizu.smarthome.timing.strategy.EditTimingStrategy;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.DateUtil;
import com.meizu.smarthome.util.DisplayUtil;
import com.meizu.smarthome.view.AppTimePickerDialog;
import com.meizu.smarthome.view.CardFlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EditTimingActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "SM_EditTimingActivity";
    public static final String KEY_TIMING_BEAN = "key_timing_bean";
    public static final String KEY_UNAVAILABLE_DAYS = "key_unavailable_days";
    public static final String KEY_UNAVAILABLE_DAYS_TYPE_TWO = "key_unavailable_days_type_two";
    public static final String KEY_TIMING_ID = "key_timing_id";

    //1  星期一  2 星期二  3 星期三  4 星期四  5 星期五  6 星期六  7 星期日
    public static final ArrayList<Integer> WORK_DAYS = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5));
    /**
     * Default days for a new timing when all five workdays are already unavailable; WORK_DAYS is
     * the default otherwise.
     */
    public static final ArrayList<Integer> WEEK_DAYS = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
    /**
     * RESULT_SAVE returns the edited bean under KEY_TIMING_BEAN, while RESULT_DELETE returns only
     * the id under KEY_TIMING_ID.
     */
    public static final int RESULT_DELETE = 300;
    public static final int RESULT_SAVE = 200;
    public static final int RE_CODE = 100;
    /**
     * Entry i is the view for day i + 1, which is how initView keys mViewArrayMap.
     */
    private final int[] DAY_VIEW_ID = {R.id.tv_day1, R.id.tv_day2, R.id.tv_day3, R.id.tv_day4,
            R.id.tv_day5, R.id.tv_day6, R.id.tv_day7};
    /**
     * Maps day number 1..7 to its view; a value is null when the layout has no view with that id.
     */
    private final ArrayMap<Integer, TextView> mViewArrayMap = new ArrayMap<>(7);
    private View mBtnDeleteView;
    private View mCancelView;
    private TextView mSaveView;
    private long mTimingId;
    private CardFlowLayout mContainerView;
    private TimingTaskBean.Timing mTimingBean;
    /**
     * Stays true when the caller passes a bean; initData clears it when it builds a new timing,
     * which hides the delete button and flips the order of the two passes in setDayView.
     */
    private boolean mEditMode = true;
    /**
     * Days this timing may not use; they are shown checked but disabled. The second list is
     * consulted only for new fan_light timings whose select is not 1.
     */
    private ArrayList<Integer> mUnavailableDays;
    private ArrayList<Integer> mUnavailableDaysTypeTwo;
    private Dialog mDeleteDialog;
    private TextView mOpenTimeView;
    private TextView mCloseTimeView;
    private AppTimePickerDialog mOpenTimeDialog;
    private AppTimePickerDialog mCloseTimeDialog;
    /**
     * The pickers write these as hour:minute without zero padding, so 7:05 is stored as "7:5".
     */
    public String openTime;
    public String closeTime;
    private String from;

    private FrameLayout mBottomGroupFl;
    private FrameLayout mTopGroupFl;

    /**
     * Given the bean last in saveTiming, so it can add its own settings before the bean is
     * returned.
     */
    private EditTimingStrategy strategy;


    /**
     * Same as the fuller overload, but with no second unavailable-day list.
     */
    public static Intent makeIntent(Context context, long timingId, TimingTaskBean.Timing bean,
                                    ArrayList<Integer> unavailableDays, String from) {
        return makeIntent(context, timingId, bean, unavailableDays, null, from);
    }

    public static Intent makeIntent(Context context, long timingId, TimingTaskBean.Timing bean,
            ArrayList<Integer> unavailableDays, ArrayList<Integer> unavailableDays2,
                                    String from) {
        // A null bean makes initData treat the screen as creating a new timing with this id.
        return new Intent(context, EditTimingActivity.class)
                .putExtra(KEY_TIMING_ID, timingId)
                .putExtra(KEY_TIMING_BEAN, bean)
                .putIntegerArrayListExtra(KEY_UNAVAILABLE_DAYS, unavailableDays)
                .putIntegerArrayListExtra(KEY_UNAVAILABLE_DAYS_TYPE_TWO, unavailableDays2)
                .putExtra("from", from);
    }

    /**
     * Must run before initData, which writes into the views found here.
     */
    private void initView() {
        setActionBarVisible(false);
        mContainerView = findViewById(R.id.layout_content);
        mCancelView = findViewById(R.id.cancel);
        mSaveView = findViewById(R.id.save);
        mOpenTimeView = findViewById(R.id.tv_open_time);
        mCloseTimeView = findViewById(R.id.tv_close_time);
        mBtnDeleteView = findViewById(R.id.btn_delete);
        mBottomGroupFl = findViewById(R.id.bottom_group_fl);
        mTopGroupFl = findViewById(R.id.top_group_fl);

        // Any exception from creating the typeface is logged, and the views keep their default
        // typeface.
        try {
            Typeface customTypeface = Typeface.create("SFDIN-medium", Typeface.NORMAL);
            mOpenTimeView.setTypeface(customTypeface);
            mCloseTimeView.setTypeface(customTypeface);
        } catch (Exception e) {
            Log.w(TAG, "" + e.toString());
        }

        TextView dayView;
        for (int i = 0; i < DAY_VIEW_ID.length; i++) {
            dayView = findViewById(DAY_VIEW_ID[i]);
            if (dayView != null) {
                // Unavailable days are disabled by setDayChecked, so only available days reach
                // onDayViewClick.
                dayView.setOnClickListener(this::onDayViewClick);
            }
            mViewArrayMap.put(i + 1, dayView);
        }


        mCancelView.setOnClickListener(this);

        mSaveView.setOnClickListener(this);

        mOpenTimeView.setOnClickListener(this);
        mCloseTimeView.setOnClickListener(this);
        mBtnDeleteView.setOnClickListener(this);

        // The slide-in waits for the first pre-draw so the container already has its measured
        // height. The listener removes itself so it runs once, and returning false drops that
        // frame so the card is never drawn at rest before the animation starts.
        mContainerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mContainerView.getViewTreeObserver().removeOnPreDrawListener(this);
                startBottomInAnimation(mContainerView, mContainerView.getMeasuredHeight());
                return false;
            }
        });

        if (mContainerView != null) {
            // Scrolling the card closes the screen the same way cancel does.
            mContainerView.setOnScrollListener(this::bottomOutCardView);
        }

    }

    private void initData() {
        if (getIntent() != null) {
            mTimingBean = getIntent().getParcelableExtra(KEY_TIMING_BEAN);
            mUnavailableDays = getIntent().getIntegerArrayListExtra(KEY_UNAVAILABLE_DAYS);
            mUnavailableDaysTypeTwo = getIntent().getIntegerArrayListExtra(KEY_UNAVAILABLE_DAYS_TYPE_TWO);
            mTimingId = getIntent().getLongExtra(KEY_TIMING_ID, -1);
            from = getIntent().getStringExtra("from");
        }

        // No bean means a new timing: it takes the intent id (or -1), the default evt, and
        // WORK_DAYS, or WEEK_DAYS when every workday is unavailable.
        if (mTimingBean == null) {

            mTimingBean = new TimingTaskBean.Timing(mTimingId, createDefaultEvt());
            mTimingBean.schedule.days = isWorkDayUnavailable() ? WEEK_DAYS : WORK_DAYS;
            if("fan_light".equals(from)){
                mTimingBean.select = 1;
            }
            mEditMode = false;
        }

        // A passed bean without a schedule gets one with the default evt, so the code below can
        // read schedule fields directly.
        if(mTimingBean.schedule == null){
            mTimingBean.schedule = new TimingTaskBean.Schedule(createDefaultEvt());
        }

        // Both calls depend on mEditMode and mTimingBean being settled above.
        setTimePickerView();
        setDayView(mTimingBean.schedule.days);

       strategy =  EditTimingStrategy.init(mTopGroupFl,mBottomGroupFl,from,mTimingBean);

        if (mEditMode) {
            mBtnDeleteView.setVisibility(View.VISIBLE);
        } else {
            mBtnDeleteView.setVisibility(View.GONE);
        }

    }

    /**
     * Reads from, so it must run after initData has read the intent.
     */
    private List<Integer> createDefaultEvt(){
        //默认evt是0，1，窗帘默认是100，101
        if("curtain".equals(from)){
            return new ArrayList<>(Arrays.asList(100, 101));
        }else{
            return new ArrayList<>(Arrays.asList(0, 1));
        }
    }

    /**
     * For a day in both lists, whichever pass runs second wins. In edit mode the timing's own days
     * stay enabled even if listed as unavailable. For a new timing, unavailable days override the
     * defaults: WORK_DAYS with unavailable [3] leaves day 3 checked but disabled, so getCheckedDay
     * returns [1, 2, 4, 5].
     */
    private void setDayView(List<Integer> days) {

        if (mEditMode) {
            setUnavailableView();
            setCurCheckedView(days);
        } else {
            setCurCheckedView(days);
            setUnavailableView();
        }

        setViewDisableIfNeed();
    }

    /**
     * Save stays enabled while at least one day view is enabled, whether or not it is checked;
     * with all seven disabled it is greyed out.
     */
    private void setViewDisableIfNeed() {
        boolean hasAvailable = false;
        TextView v;
        outer:
        for (int i : mViewArrayMap.keySet()) {
            v = mViewArrayMap.get(i);
            if (v != null && v.isEnabled()) {
                hasAvailable = true;
                break outer;
            }
        }

        mSaveView.setEnabled(hasAvailable);
        mSaveView.setTextColor(!hasAvailable ? getResources().getColor(R.color.black_10) : getResources().getColor(R.color.color_themed));
    }


    private void setUnavailableView() {

        // For new fan_light timings, select chooses which of the two unavailable lists applies.
        if ( "fan_light".equals(from) && !mEditMode) {
            setUnavailableView(mTimingBean.select == 1 ? mUnavailableDays : mUnavailableDaysTypeTwo);
        } else {
            setUnavailableView(mUnavailableDays);
        }
    }

    /**
     * Null or empty input does nothing. Days outside 1..7 map to null, which setDayChecked
     * ignores.
     */
    private void setUnavailableView(List<Integer> days) {
        if (days == null || days.size() == 0) {
            return;
        }
        for (Integer unavailableDay : days) {
            setDayChecked(mViewArrayMap.get(unavailableDay), true, false);
        }

    }

    /**
     * Marks the timing's own days checked and enabled; null or empty input does nothing.
     */
    private void setCurCheckedView(List<Integer> days) {
        if (days == null || days.size() == 0) {
            return;
        }
        for (Integer day : days) {
            setDayChecked(mViewArrayMap.get(day), true, true);
        }
    }

    private boolean isWorkDayUnavailable() {
        return isWorkDayUnavailable(mUnavailableDays);
    }

    /**
     * Fewer than five days cannot hold all the workdays. The caller's list is sorted in place and
     * its string form is tested for that of WORK_DAYS, so [5, 4, 3, 2, 1] becomes [1, 2, 3, 4, 5]
     * and matches.
     */
    private boolean isWorkDayUnavailable(List<Integer> days) {
        if (days == null || days.size() < 5) {
            return false;
        }
        Collections.sort(days);
        return ArrayUtil.toString(days, null).contains(ArrayUtil.toString(WORK_DAYS, null));

    }

    private void setTimePickerView() {

        // Both strings are derived from the single schedule time together with evt, and they are
        // what the pickers and saveTiming use afterwards.
        openTime = TimingTaskManager.getOpenTime(mTimingBean.schedule.time
                , mTimingBean.schedule.evt);
        closeTime = TimingTaskManager.getCloseTime(mTimingBean.schedule.time
                , mTimingBean.schedule.evt);
        mOpenTimeView.setText(DateUtil.getTimeString(this, openTime));
        mCloseTimeView.setText(DateUtil.getTimeString(this, closeTime));

        // The 24-hour display has no AM/PM text, so it gets a larger 40dip size.
        if (DateFormat.is24HourFormat(this)) {
            mOpenTimeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
            mCloseTimeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
        }
    }


    private int[] getTime(String time) {

        final Calendar c = Calendar.getInstance();
        int[] hourMinute = DateUtil.getTimeOfDay(time);

        // A part that DateUtil could not read comes back as -1 and is replaced by the current
        // local time; at 14:10, [-1, 30] becomes [14, 30].
        hourMinute[0] = hourMinute[0] == -1 ? c.get(Calendar.HOUR_OF_DAY) : hourMinute[0];
        hourMinute[1] = hourMinute[1] == -1 ? c.get(Calendar.MINUTE) : hourMinute[1];

        return hourMinute;

    }

    /**
     * 打开时间
     */
    private void setOpenTime() {

        // The picker opens at the stored open time, and its choice arrives in OpenTimeListener.
        int[] curTime = getTime(openTime);

        mOpenTimeDialog = new AppTimePickerDialog(this, R.style.AppAlertDialog, new OpenTimeListener()
                , curTime[0], curTime[1], DateFormat.is24HourFormat(this));

        mOpenTimeDialog.show();
    }

    /**
     * 关闭时间
     */
    private void setCloseTime() {

        // The picker opens at the stored close time, and its choice arrives in CloseTimeListener.
        int[] curTime = getTime(closeTime);

        mCloseTimeDialog = new AppTimePickerDialog(this, R.style.AppAlertDialog, new EditTimingActivity.CloseTimeListener()
                , curTime[0], curTime[1], DateFormat.is24HourFormat(this));

        mCloseTimeDialog.show();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                bottomOutCardView();
                break;
            case R.id.save:
                saveTiming();
                break;
            case R.id.tv_open_time:
                setOpenTime();
                break;
            case R.id.tv_close_time:
                setCloseTime();
                break;
            case R.id.btn_delete:
                deleteItem();
                break;
        }
    }

    private void saveTiming() {
        List<Integer> checkedDays = getCheckedDay();
        // At least one enabled, checked day is needed; otherwise a toast is shown and the screen
        // stays open.
        if (checkedDays.size() == 0) {
            Toast.makeText(this, "保存失败，缺少每周时间", Toast.LENGTH_SHORT).show();
            return;
        }

        mTimingBean.schedule.days = checkedDays;
        // The two picker strings are merged back into the schedule's single time value.
        mTimingBean.schedule.time = TimingTaskManager.getCheckTime(openTime, closeTime);
        Intent intent = new Intent();

        if(strategy!=null){
            strategy.updateSettingData(mTimingBean);
        }

        intent.putExtra(KEY_TIMING_BEAN, mTimingBean);

        // The result must be set before bottomOutCardView finishes the activity.
        setResult(RESULT_SAVE, intent);
        bottomOutCardView();
    }

    private void deleteItem() {
        if (mTimingBean == null) {
            return;
        }

        // Only after the user confirms is the id sent back with RESULT_DELETE; for a new timing
        // the button is hidden.
        mDeleteDialog = ConfirmDialog.show(this,
                getString(R.string.delete_this_timing),
                "",
                getString(R.string.delete), confirmed -> {
                    if (confirmed) {
                        Intent intent = new Intent();
                        intent.putExtra(KEY_TIMING_ID, mTimingBean.id);
                        setResult(RESULT_DELETE, intent);
                        bottomOutCardView();
                    }
                });
    }

    /**
     * The tag holds the checked state that getChecked reads back. A disabled day is dimmed to 25%
     * alpha and is skipped by getCheckedDay.
     */
    private void setDayChecked(TextView checkedView, boolean checked, boolean enable) {
        if (checkedView == null) {
            return;
        }
        checkedView.setBackgroundResource(checked ? R.drawable.text_round_green_bg : R.drawable.text_round_white_bg);
        checkedView.setTextColor(getResources().getColor(checked ? android.R.color.white : R.color.black_45));
        checkedView.setTag(checked);
        checkedView.setEnabled(enable);
        checkedView.setAlpha(enable ? 1f : 0.25f);
    }

    /**
     * Views whose tag is not a Boolean count as unchecked.
     */
    private boolean getChecked(View view) {
        boolean select = false;
        Object tag = view.getTag();
        if (tag instanceof Boolean) {
            select = (boolean) tag;
        }
        return select;
    }

    public void onDayViewClick(View view) {
        if (!(view instanceof TextView)) {
            return;
        }
        TextView textView = (TextView) view;
        // Toggles the day but keeps it enabled, then recomputes whether Save is allowed.
        setDayChecked(textView, !getChecked(textView), true);
        setSaveBtnViewStatus();
    }

    private void setSaveBtnViewStatus() {
        final List<Integer> checkedDay = getCheckedDay();
        // Save is enabled while at least one available day is checked.
        final boolean enabled = checkedDay.size() > 0;

        mSaveView.setEnabled(enabled);
        mSaveView.setTextColor(enabled ? getResources().getColor(R.color.colorAccent) : getResources().getColor(R.color.black_20));
    }

    private List<Integer> getCheckedDay() {
        final List<Integer> checkedDay = new ArrayList<>();
        for (Integer key : mViewArrayMap.keySet()) {
            View view = mViewArrayMap.get(key);
            boolean checked = getChecked(view);
            // A day counts only if it is both enabled and checked, so checked but unavailable days
            // are never saved.
            if (view.isEnabled() && checked && !checkedDay.contains(key)) {
                checkedDay.add(key);
            }
        }
        return checkedDay;
    }


    // 白色到底部的动画
    private void bottomOutCardView() {
        // Slides the card down by its own height over 300 ms and finishes when the animation ends,
        // carrying any result set beforehand.
        ObjectAnimator translationA = ObjectAnimator.ofFloat(mContainerView, "translationY",
                0, mContainerView.getMeasuredHeight());
        translationA.setInterpolator(new PathInterpolator(0.25f, 0.10f, 0.25f, 1f));
        translationA.setDuration(300);
        translationA.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                finish();
            }
        });
        translationA.start();
    }

    private void startBottomInAnimation(View view, int translationY) {  // 白色到顶部的动画

        // The reverse of bottomOutCardView: from the given offset back to 0, with the same curve
        // and duration.
        ObjectAnimator translationA = ObjectAnimator.ofFloat(view, "translationY", translationY, 0);
        translationA.setInterpolator(new PathInterpolator(0.25f, 0.10f, 0.25f, 1f));
        translationA.setDuration(300);
        translationA.start();
    }

    private class OpenTimeListener implements AppTimePickerDialog.OnTimeSetListener {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            if (mTimingBean != null) {
                // Unpadded, so 9:05 is stored as "9:5".
                openTime = hourOfDay + ":" + minute;
            }

            final String timeVal = DateUtil.getTimeString(mOpenTimeView.getContext(), hourOfDay, minute);
            // The label is updated in a posted call rather than directly inside the callback.
            mOpenTimeView.post(() -> updateOpenTimeView(timeVal));

        }

        private void updateOpenTimeView(String timeVal) {
            mOpenTimeView.setText(timeVal);
        }
    }


    private class CloseTimeListener implements AppTimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (mTimingBean != null) {
                // Same unpadded hour:minute form as the open time.
                closeTime = hourOfDay + ":" + minute;
            }

            final String timeVal = DateUtil.getTimeString(mCloseTimeView.getContext(), hourOfDay, minute);
            mCloseTimeView.post(() -> updateCloseTimeView(timeVal));
        }

        private void updateCloseTimeView(String timeVal) {
            mCloseTimeView.setText(timeVal);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // No window transition, since the card slide has already animated the exit.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Back slides the card out instead of closing at once.
        bottomOutCardView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog still showing so none outlives the activity.
        dismissDeleteDialog();
        if (mOpenTimeDialog != null) mOpenTimeDialog.dismiss();
        if (mCloseTimeDialog != null) mCloseTimeDialog.dismiss();
    }

    private void dismissDeleteDialog() {
        if (mDeleteDialog != null) {
            mDeleteDialog.dismiss();
            mDeleteDialog = null;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(DisplayUtil.BuildContext(this, true, true));
        final View rootView = inflater.inflate(R.layout.layout_activity_set_timing, null, false);
        setContentView(rootView);
        // initView must run first, because initData fills the views it finds.
        initView();
        initData();

    }
}
