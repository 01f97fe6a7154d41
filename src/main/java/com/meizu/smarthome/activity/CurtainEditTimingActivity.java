/*
 * Edits one curtain timing entry, or creates one, and returns it to the caller through setResult.
 * A caller builds the Intent with makeIntent: an id, an optional existing timing, and the day keys
 * that other timings already use. onCreate runs initView to bind the views, click handlers and
 * slide-in animation, then initData to fill the open and close times, the seven day chips and the
 * two mode checkboxes. Each day chip keeps its checked state in its view tag and its selectability
 * in its enabled flag, and getCheckedDay reads these back when saving. Cancel, back, save and
 * delete all leave through bottomOutCardView, which slides the card down and then finishes.
 */
package com.meizu.smarthome.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.icu.util.Calendar;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.meizu.common.widget.TimePicker;
import com.meizu.common.widget.TimePickerDialog;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.CurtainTimingBean;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.DateUtil;
import com.meizu.smarthome.util.ViewUtil;
import com.meizu.smarthome.view.CardFlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 窗帘定时编辑界面
 */

public class CurtainEditTimingActivity extends BaseActivity implements View.OnClickListener {
    public static final int RE_CODE = 100;
    /**
     * saveTiming passes RESULT_SAVE and deleteItem passes RESULT_DELETE to setResult; each is set
     * before the exit animation, so the caller receives it when finish runs.
     */
    public static final int RESULT_SAVE = 200;
    public static final int RESULT_DELETE = 300;

    public final static String KEY_TIMING_ID = "key_timing_id";
    public final static String KEY_TIMING_BEAN = "key_timing_bean";
    public final static String KEY_UNAVAILABLE_DAYS = "key_unavailable_days";

    private final static String TAG = "SM_CurtainEditTimingActivity";
    /**
     * Day keys match the keys of mViewArrayMap ("1" to "7"). WORK_DAYS is the default for a new
     * timing unless those five days are all taken.
     */
    public static final String[] WORK_DAYS = new String[]{"1", "2", "3", "4", "5"};
    public static final String[] WEEK_DAYS = new String[]{"1", "2", "3", "4", "5", "6", "7"};

    /**
     * Used only to build a new bean when no timing was passed in; deleteItem reports the bean's
     * own id instead.
     */
    private int mTimingId;
    /**
     * Stays true unless no timing came in the Intent. It shows or hides the delete button and sets
     * the order in which setDayView paints the chips.
     */
    private boolean mEditMode = true;
    private CurtainTimingBean.Timing mTimingBean;
    /**
     * Day keys held by other timings; their chips are shown checked but disabled.
     * isWorkDayUnavailable sorts this array in place.
     */
    private String[] mUnavailableDays;
    private CardFlowLayout mContainerView;
    private View mCancelView, mBtnDeleteView;
    private TextView mSaveView, mOpenTimeView, mCloseTimeView;
    private TimePickerDialog mOpenTimeDialog, mCloseTimeDialog;
    /**
     * The view at index i is stored under key String.valueOf(i + 1), so tv_day1 maps to "1".
     */
    private final int[] DAY_VIEW_ID = {
            R.id.tv_day1,
            R.id.tv_day2,
            R.id.tv_day3,
            R.id.tv_day4,
            R.id.tv_day5,
            R.id.tv_day6,
            R.id.tv_day7
    };
    /**
     * ArrayMap orders keys by hash code, and a one-character string hashes to its char code, so
     * iteration runs from "1" to "7" and saved day lists come out in that order.
     */
    private final ArrayMap<String, TextView> mViewArrayMap = new ArrayMap<>(7);
    /**
     * mCheck1View stands for mode 1 and mCheck2View for mode 2; setCheckboxChecked keeps exactly
     * one of them checked.
     */
    private CheckedTextView mCheck1View, mCheck2View;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_curtain_timing);
        // initView must run first because initData writes into the views that initView looks up.
        initView();
        initData();
    }

    private void initData() {
        if (getIntent() != null) {
            // A missing extra leaves the bean null, which selects create mode below; a missing id
            // defaults to 0.
            mTimingBean = getIntent().getParcelableExtra(KEY_TIMING_BEAN);
            mUnavailableDays = getIntent().getStringArrayExtra(KEY_UNAVAILABLE_DAYS);
            mTimingId = getIntent().getIntExtra(KEY_TIMING_ID, 0);
        }

        // 新增加
        if (mTimingBean == null) {
            mTimingBean = new CurtainTimingBean.Timing(mTimingId);
            // 如果工作日已不可选，则默认展示整周
            mTimingBean.days = isWorkDayUnavailable() ? WEEK_DAYS : WORK_DAYS;

            // In create mode the delete button is hidden and unavailable days are painted after
            // the default days, so taken days override them.
            mEditMode = false;
        }

        // 初始化时间
        setTimePickerView();
        // 初始化周时间
        setDayView(mTimingBean.days);
        // 根据模式，初始化触发器
        setCheckboxChecked(mTimingBean.mode == 1);

        if (mEditMode) mBtnDeleteView.setVisibility(View.VISIBLE);
        else mBtnDeleteView.setVisibility(View.GONE);
    }

    /**
     * 检查工作日是否是不可选状态
     */
    private boolean isWorkDayUnavailable() {
        // Fewer than five entries cannot cover all five work days.
        if (mUnavailableDays == null || mUnavailableDays.length < 5)
            return false;
        // Sorting puts "1" to "5" next to each other when all are present, so the joined string
        // contains the joined WORK_DAYS. For example, {"6","3","1","5","2","4"} sorts to 1..6,
        // which matches; a set with "4" missing does not.
        Arrays.sort(mUnavailableDays);
        String fromString = ArrayUtil.toString(mUnavailableDays, null);
        String toString = ArrayUtil.toString(WORK_DAYS, null);
        return fromString.contains(toString);
    }

    private void initView() {
        setActionBarVisible(false);

        mContainerView = findViewById(R.id.layout_content);
        mCancelView = findViewById(R.id.cancel);
        mSaveView = findViewById(R.id.save);

        mOpenTimeView = findViewById(R.id.tv_open_time);
        mCloseTimeView = findViewById(R.id.tv_close_time);
        mBtnDeleteView = findViewById(R.id.btn_delete);
        // The try keeps a font-creation failure from stopping view setup; the error is only logged
        // and the default font stays.
        try {
            Typeface tf = Typeface.create("SFDIN-medium", Typeface.NORMAL);
            mOpenTimeView.setTypeface(tf);
            mCloseTimeView.setTypeface(tf);
        } catch (Exception e) {
            Log.w(TAG, "" + e.toString());
        }

        mCheck1View = findViewById(R.id.check_box1);
        mCheck2View = findViewById(R.id.check_box2);

        for (int i = 0; i < DAY_VIEW_ID.length; i++) {
            TextView view = findViewById(DAY_VIEW_ID[i]);
            mViewArrayMap.put(String.valueOf(i + 1), view);
        }

        mCancelView.setOnClickListener(this);
        mSaveView.setOnClickListener(this);

        mOpenTimeView.setOnClickListener(this);
        mCloseTimeView.setOnClickListener(this);
        mBtnDeleteView.setOnClickListener(this);

        // 单选框
        setTriggerContent(mCheck1View, getResources().getString(R.string.txt_timing_checked_1));
        setTriggerContent(mCheck2View, getResources().getString(R.string.txt_timing_checked_2));
        // The whole row, not only the check view, takes the click; onClick maps row 1 to mode 1
        // and row 2 to mode 2.
        View layout1 = findViewById(R.id.layout_check_box1);
        View layout2 = findViewById(R.id.layout_check_box2);
        layout1.setOnClickListener(this);
        layout2.setOnClickListener(this);

        // 从底向上
        mContainerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the slide-in runs once, on the first frame after
                // layout, when the measured height is known. Returning false skips that frame, so
                // the card is not drawn at its resting place before it slides.
                mContainerView.getViewTreeObserver().removeOnPreDrawListener(this);
                startBottomInAnimation(mContainerView, mContainerView.getMeasuredHeight());
                return false;
            }
        });
        // A scroll reported by the card layout closes the card in the same way as cancel.
        if (mContainerView != null)
            mContainerView.setOnScrollListener(this::bottomOutCardView);
    }

    /**
     * 设置时间显示
     */
    private void setTimePickerView() {
        String openTime = mTimingBean.openTime;
        String closeTime = mTimingBean.closeTime;

        // Stored times are strings in "hour:minute" form; DateUtil turns them into display text.
        mOpenTimeView.setText(DateUtil.getTimeString(this, openTime));
        mCloseTimeView.setText(DateUtil.getTimeString(this, closeTime));
    }

    /**
     * 设置节点数据
     */
    private void setDayView(String[] days) {
        // 编辑状态下，当前选中的天数覆盖不可用状态
        if (mEditMode) {
            // setDayChecked overwrites the enabled state, so the later call wins. When editing,
            // the timing's own days stay selectable even if they are also listed as unavailable.
            // When creating, a default day that is already taken ends up disabled. For example,
            // with defaults 1 to 5 and day 3 taken, saving gives 1, 2, 4, 5.
            setUnavailableView();
            setCurCheckedView(days);
        } else {
            setCurCheckedView(days);
            setUnavailableView();
        }
        // Runs after the chips are painted, because it checks whether any chip is still enabled.
        setViewDisableIfNeed();
    }

    private void setOpenTime() {
        // The dialog is kept in a field so onDestroy can dismiss it.
        int[] time = getTime(mTimingBean.openTime);
        mOpenTimeDialog = new TimePickerDialog(this, new OpenTimeSetListener(), time[0], time[1],
                DateFormat.is24HourFormat(this));
        mOpenTimeDialog.show();
    }

    private void setCloseTime() {
        int[] time = getTime(mTimingBean.closeTime);
        mCloseTimeDialog = new TimePickerDialog(this, new CloseTimeSetListener(), time[0], time[1],
                DateFormat.is24HourFormat(this));
        mCloseTimeDialog.show();
    }

    /**
     * @param str String 时间 [9:38]
     */
    private int[] getTime(String str) {
        Calendar calendar = Calendar.getInstance();

        int[] time = DateUtil.getTimeOfDay(str);
        // DateUtil.getTimeOfDay marks a part it cannot supply as -1, and that part falls back to
        // the current clock. "9:38" gives {9, 38}; a -1 hour becomes the current hour.
        time[0] = (time[0] == -1) ? calendar.get(Calendar.HOUR_OF_DAY) : time[0];
        time[1] = (time[1] == -1) ? calendar.get(Calendar.MINUTE) : time[1];

        return time;
    }

    /**
     * 当前被选中的天数
     */
    private void setCurCheckedView(String[] days) {
        if (days == null || days.length <= 0) return;

        for (String day : days) {
            // A key with no matching chip yields null, which setDayChecked ignores.
            TextView curTextView = mViewArrayMap.get(day);
            setDayChecked(curTextView, true, true);
        }
    }

    /**
     * 已使用的不可触碰的日期
     */
    private void setUnavailableView() {
        if (mUnavailableDays == null || mUnavailableDays.length <= 0) return;

        for (String day : mUnavailableDays) {
            TextView ta = mViewArrayMap.get(day);
            setDayChecked(ta, true, false);
        }
    }

    /**
     * 设置节点显示
     */
    private void setDayChecked(final TextView ta, boolean isChecked, boolean isEnable) {
        if (ta == null) return;

        ta.setBackgroundResource(isChecked ? R.drawable.text_round_green_bg : R.drawable.text_round_gray_bg);
        ta.setTextColor(getResources().getColor(isChecked ? R.color.white : R.color.black_45));
        // The Boolean tag is the only record of checked state; onDayViewClick and getCheckedDay
        // both read it. A disabled chip is also faded to 25% alpha.
        ta.setTag(isChecked);
        ta.setEnabled(isEnable);
        ta.setAlpha(isEnable ? 1f : 0.25f);
    }

    /**
     * Flips the chip's tag and leaves it enabled, then updates the save button to match the new
     * selection. Disabled chips receive no clicks, so taken days cannot be toggled.
     */
    public void onDayViewClick(View view) {
        if (!(view instanceof TextView)) return;
        TextView ta = (TextView) view;
        Object tag = ta.getTag();
        boolean isChecked = tag instanceof Boolean && (Boolean) tag;
        setDayChecked(ta, !isChecked, true);
        setSaveBtnViewStatus();
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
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
            case R.id.layout_check_box1:
                setCheckboxChecked(true);
                break;
            case R.id.layout_check_box2:
                setCheckboxChecked(false);
                break;
            default:
                break;
        }
    }

    /**
     * The result carries the bean's id rather than mTimingId, so an edited timing is deleted by
     * the id it already has.
     */
    private void deleteItem() {
        if (mTimingBean == null) return;

        Intent intent = new Intent();
        intent.putExtra(KEY_TIMING_ID, mTimingBean.id);
        setResult(RESULT_DELETE, intent);

        bottomOutCardView();
    }

    private void setCheckboxChecked(boolean check) {
        mCheck1View.setChecked(check);
        mCheck2View.setChecked(!check);

        // initData passes mode == 1, so any other stored mode selects the second box and is
        // rewritten as 2. A stored 0, for example, becomes 2.
        int curMode = check ? 1 : 2;
        if (mTimingBean != null) mTimingBean.mode = curMode;
    }

    private class OpenTimeSetListener implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Minutes are not zero-padded, so 9:05 is stored as "9:5". The label is updated
            // through post on the view.
            if (mTimingBean != null) mTimingBean.openTime = hourOfDay + ":" + minute;

            String time = DateUtil.getTimeString(mOpenTimeView.getContext(), hourOfDay, minute);
            mOpenTimeView.post(() -> mOpenTimeView.setText(time));
        }
    }

    private class CloseTimeSetListener implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (mTimingBean != null) mTimingBean.closeTime = hourOfDay + ":" + minute;

            String time = DateUtil.getTimeString(mCloseTimeView.getContext(), hourOfDay, minute);
            mCloseTimeView.post(() -> mCloseTimeView.setText(time));
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing zero animations removes the window exit transition, because the card has already
        // slid out.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back plays the slide-out before finish. If no result was set,
        // the caller gets the default result.
        bottomOutCardView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps an open picker from outliving the activity's window.
        if (mOpenTimeDialog != null) mOpenTimeDialog.dismiss();
        if (mCloseTimeDialog != null) mCloseTimeDialog.dismiss();
    }

    private void startBottomInAnimation(View view, int height) {
        // Starts one card height below and moves up to its resting offset of 0.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", height, 0);
        objectAnimator.setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.25f, 1));
        objectAnimator.setDuration(300).start();
    }

    private void bottomOutCardView() {
        // 由上往下退出
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mContainerView, "translationY",
                0, mContainerView.getMeasuredHeight());
        objectAnimator.setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.25f, 1));
        // finish runs only when the slide-down ends, so any result set earlier goes back to the
        // caller at that point.
        objectAnimator.setDuration(300).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                finish();
            }
        });
        objectAnimator.start();
    }

    private void saveTiming() {
        List<String> checkedDay = getCheckedDay();
        // With no selectable checked day, a toast is shown and the activity stays open with no
        // result set.
        if (checkedDay.size() <= 0) {
            Toast.makeText(this, "保存失败，缺少每周时间", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only chips that are both enabled and checked are saved, so days held by other timings
        // are never written into this one.
        mTimingBean.days = ArrayUtil.toArray(checkedDay);
        Intent intent = new Intent();
        intent.putExtra(KEY_TIMING_BEAN, mTimingBean);
        setResult(RESULT_SAVE, intent);

        bottomOutCardView();
    }

    /**
     * 设置文字含数值颜色和尺寸
     */
    private void setTriggerContent(CheckedTextView text, String content) {
        // Splits the text on "|" into a title and a subtitle on two lines. For "Open|Desc", the
        // title is 4 characters long: span [0,5), which includes the newline, gets 15dp and
        // black_90, and span [4, end) gets 12dp and black_45. A string with no "|" leaves the
        // view's text unchanged.
        if (TextUtils.isEmpty(content)) return;

        String[] strings = content.split("\\|");
        if (strings.length >= 2) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

            spannableStringBuilder.append(strings[0]).append("\n").append(strings[1]);
            int mainSize = ViewUtil.dpToPx(this, 15);
            spannableStringBuilder.setSpan(new AbsoluteSizeSpan(mainSize, false),
                    0, strings[0].length() + "\n".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_90)),
                    0, strings[0].length() + "\n".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int startIndex = strings[0].length();
            int endIndex = spannableStringBuilder.length();
            int childSize = ViewUtil.dpToPx(this, 12);
            spannableStringBuilder.setSpan(new AbsoluteSizeSpan(childSize, false),
                    startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_45)),
                    startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setText(spannableStringBuilder);
        }
    }

    /**
     * 获取选中的天数，可选且被选中的为选中
     */
    private List<String> getCheckedDay() {
        List<String> checkedDay = new ArrayList<>();

        for (String key : mViewArrayMap.keySet()) {
            TextView textView = mViewArrayMap.get(key);

            Object tag = textView.getTag();
            boolean checked = tag instanceof Boolean && (Boolean) tag;
            // Unavailable chips are checked but disabled, so the enabled test drops them. The
            // contains test keeps each key only once.
            if (textView.isEnabled() && checked && !checkedDay.contains(key))
                checkedDay.add(key);
        }

        return checkedDay;
    }

    /**
     * 没有可选的天数时，禁用保存按钮
     */
    private void setViewDisableIfNeed() {
        // Save stays enabled while any chip can be selected, checked or not. Only when every day
        // is taken is it disabled and greyed with black_10.
        boolean enabled = false;
        for (String key : mViewArrayMap.keySet()) {
            TextView textView = mViewArrayMap.get(key);
            if (textView.isEnabled()) {
                enabled = true;
                break;
            }
        }
        mSaveView.setEnabled(enabled);
        mSaveView.setTextColor(enabled ? getResources().getColor(R.color.colorAccent) :
                getResources().getColor(R.color.black_10));
    }

    /**
     * 根据选中的天数，决定保存按钮是否可用
     */
    private void setSaveBtnViewStatus() {
        // Unlike setViewDisableIfNeed, this counts checked days and greys with black_20 when there
        // are none.
        boolean enabled = getCheckedDay().size() > 0;
        mSaveView.setEnabled(enabled);
        mSaveView.setTextColor(enabled ? getResources().getColor(R.color.colorAccent) :
                getResources().getColor(R.color.black_20));
    }

    /**
     * The id is used only when timingBean is null, to build the new timing.
     */
    public static Intent makeIntent(Context context, int id, CurtainTimingBean.Timing timingBean,
                                    String[] unavailableDays) {
        return new Intent(context, CurtainEditTimingActivity.class)
                .putExtra(KEY_TIMING_ID, id)
                .putExtra(KEY_TIMING_BEAN, timingBean)
                .putExtra(KEY_UNAVAILABLE_DAYS, unavailableDays);
    }
}
