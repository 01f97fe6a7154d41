/*
 * Binds a list of timing tasks to rows that show the repeat days, the open and close times and an
 * active switch. setData stores the caller's list as is and refreshes, and getData guards every
 * position, so a row whose timing or schedule is null is left as it was. Toggling a row's switch
 * first writes the new state into that timing and then tells the registered ICallBack the bound
 * position. After setMultiType(true, titles), the first row of a select value shows titles[select
 * - 1]. The getUnAvailableDay methods gather the days already taken by the stored timings, either
 * from all of them or only from those with one select value.
 */
package com.meizu.smarthome.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.TimingTaskBean;
import com.meizu.smarthome.manager.TimingTaskManager;
import com.meizu.smarthome.util.DateUtil;
import com.meizu.smarthome.util.DisplayUtil;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.view.MzSwitch;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists timing tasks with day text, open and close times and an on/off switch. In multi-type mode
 * the first listed item of each select value also shows a title and a divider.
 */
public class TimingAdapter extends MzRecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "CurtainTimingAdapter";

    private List<TimingTaskBean.Timing> mTimings;
    //多布帘类型，adapter需要绑定收纳方式的type以加载不同的显示模式。
    private boolean isMultiType;
    private ArrayList<Integer> typeList;
    private String[] itemTypeTitle;
    private ICallBack callBack;

    /**
     * Clears the same list object that setData stored, which belongs to the caller, and sends no
     * change notification.
     */
    public void reset() {
        if (mTimings != null) {
            this.mTimings.clear();
        }
        clearTypeList();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<TimingTaskBean.Timing> timings) {
        this.mTimings = timings;

        clearTypeList();

        notifyDataSetChanged();
    }

    /**
     * Returns null both for an empty or missing list and for any position outside 0..size-1.
     */
    public TimingTaskBean.Timing getData(int pos) {

        if (mTimings == null || mTimings.size() == 0) {
            return null;
        }

        if (pos >= 0 && pos <= mTimings.size() - 1) {
            return mTimings.get(pos);
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return mTimings != null ? mTimings.size() : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parentView, int viewType) {
        Context context = parentView.getContext();
        context = DisplayUtil.BuildContext(context, true, true);
        // The view is inflated with no parent, so any layout params come from the inflater alone.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_item_timing, null, false);
        return new TimingHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {

        TimingHolder timingHolder = (TimingHolder) holder;
        final TimingTaskBean.Timing timing = getData(pos);
        if (timing == null || timing.schedule == null) {
            return;
        }

        String dayText = getDayTxt(timing.schedule.days);
        timingHolder.mDayTextView.setText(dayText);
        timingHolder.mOpenTimeTextView.setText(DateUtil.getTimeString(timingHolder.itemView.getContext(),
                TimingTaskManager.getOpenTime(timing.schedule.time, timing.schedule.evt)));
        timingHolder.mCloseTimeTextView.setText(DateUtil.getTimeString(timingHolder.itemView.getContext(),
                TimingTaskManager.getCloseTime(timing.schedule.time, timing.schedule.evt)));

        // The 33 dip size is set only in 24-hour format; in 12-hour format the layout's own text
        // size stays.
        if (DateFormat.is24HourFormat(timingHolder.itemView.getContext())) {
            timingHolder.mOpenTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 33);
            timingHolder.mCloseTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 33);
        }

        timingHolder.mTimingSwitch.setChecked(timing.active, false);
        // pos is captured at bind time, and active is updated before the callback, so getData(pos)
        // inside the callback already sees the new state.
        timingHolder.mTimingSwitch.setOnCheckedChangeListener((view, checked) -> {
            timing.active = checked;
            if (callBack != null) {
                callBack.onSwitchChange(checked, pos);
            }
        });

        //每种收纳方式只在第一条显示标题；select从1开始对应itemTypeTitle，越界时不显示标题。
        boolean showMulti = isMultiType && typeList != null && isFirstOfSelect(pos, timing.select);
        // The title goes on the first listed item with this select, whatever order items are
        // bound in.
        if (showMulti) {
            // Example: with titles {"A", "B"}, select 2 shows "B", while select 0 or 3 fails
            // checkData and hides both title and divider.
            boolean isContained = checkData(timing.select);
            timingHolder.mItemTitleTextView.setVisibility(isContained ? View.VISIBLE : View.GONE);
            timingHolder.mItemTitleTextView.setText(isContained ? itemTypeTitle[timing.select - 1] : "");
            timingHolder.mItemLineTextView.setVisibility(isContained ? View.VISIBLE : View.GONE);
        } else {
            timingHolder.mItemTitleTextView.setVisibility(View.GONE);
            timingHolder.mItemLineTextView.setVisibility(View.GONE);
        }
    }

    /**
     * This needs itemTypeTitle to be set, which setMultiType(true, ...) does before showMulti can
     * be true.
     */
    private boolean checkData(int select) {
        return select >= 1 && itemTypeTitle.length >= select;
    }

    /**
     * Scans every earlier row, so each bind costs O(pos). Rows with a null timing or schedule are
     * ignored. Example: selects [1, 2, 1] give true at 0, true at 1 and false at 2.
     */
    private boolean isFirstOfSelect(int pos, int select) {
        for (int i = 0; i < pos; i++) {
            TimingTaskBean.Timing t = mTimings.get(i);
            if (t != null && t.schedule != null && t.select == select) {
                return false;
            }
        }
        return true;
    }

    public void clearTypeList() {
        if (typeList != null) {
            typeList.clear();
        }
    }

    /**
     * Passing false keeps the old titles and typeList. Since typeList is only created here,
     * multi-type titles need one call with true.
     */
    public void setMultiType(boolean multiType, String... typeStr) {
        this.isMultiType = multiType;
        if (isMultiType) {
            this.itemTypeTitle = typeStr;
            typeList = new ArrayList<>();
        }
    }

    @Nullable
    public ArrayList<Integer> getUnAvailableDay() {
        if (mTimings == null || mTimings.size() == 0) {
            return null;
        } else {
            ArrayList<Integer> ret = new ArrayList<>();
            for (TimingTaskBean.Timing timing : mTimings) {
                if (timing == null || timing.schedule == null) {
                    continue;
                }

                List<Integer> singleList = timing.schedule.days;
                if (singleList != null && singleList.size() > 0) {
                    ret.addAll(singleList);
                }

            }

            return ret;
        }

    }

    @Nullable
    public ArrayList<Integer> getUnAvailableDayByFlag(int flag) {
        if (mTimings == null || mTimings.size() == 0) {
            return null;
        } else {
            ArrayList<Integer> ret = new ArrayList<>();
            for (TimingTaskBean.Timing timing : mTimings) {
                if (timing == null || timing.schedule == null) {
                    continue;
                }

                List<Integer> singleList = timing.schedule.days;
                if (singleList != null && singleList.size() > 0 && timing.select == flag) {
                    ret.addAll(singleList);
                }

            }

            return ret;
        }
    }


    public interface ICallBack {
        void onSwitchChange(boolean checked, int position);
    }

    public void setCallBack(ICallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Picks a label by count and content after sorting. Example: [7,6] gives the weekend label,
     * [1,3] gives Monday and Wednesday joined by "、", and an empty or null list gives the weekdays
     * label.
     */
    private String getDayTxt(List<Integer> days) {
        //收纳数据为空,默认工作日
        if (days == null || days.size() == 0) {
            return StringUtil.getString(R.string.txt_weekdays);
        }
        int size = days.size();
        StringBuilder sBuilder = new StringBuilder();
        // Sorts the schedule's own list in place, so the bound timing's day order is changed.
        Collections.sort(days);
        if (size == 1) {
            return getSpecifiedDay(days.get(0));
        } else if (size >= 7) {
            return StringUtil.getString(R.string.txt_everyday);
        } else if (size == 2 && days.contains(6) && days.contains(7)) {
            return StringUtil.getString(R.string.txt_weekend);
        } else if (size == 5 && !days.contains(6) && !days.contains(7)) {
            return StringUtil.getString(R.string.txt_weekdays);
        } else {
            // Values outside 1..7 map to an empty string and are skipped, so they add no
            // separator.
            for (int item : days) {
                String eachDay = getSpecifiedDay(item);
                if (!TextUtils.isEmpty(eachDay)) {
                    sBuilder.append(sBuilder.length() > 0 ? "、" : "").append(eachDay);
                }
            }
            return sBuilder.toString();
        }

    }

    /**
     * Maps 1 to Monday through 7 to Sunday. Any other value gives an empty string.
     */
    private String getSpecifiedDay(int day) {
        String ret = "";
        switch (day) {
            case 1:
                ret = StringUtil.getString(R.string.txt_monday);
                break;
            case 2:
                ret = StringUtil.getString(R.string.txt_Tuesday);
                break;
            case 3:
                ret = StringUtil.getString(R.string.txt_Wendnesday);
                break;
            case 4:
                ret = StringUtil.getString(R.string.txt_Thursday);
                break;
            case 5:
                ret = StringUtil.getString(R.string.txt_Friday);
                break;
            case 6:
                ret = StringUtil.getString(R.string.txt_Saturday);
                break;
            case 7:
                ret = StringUtil.getString(R.string.txt_Sunday);
                break;
            default:
                break;
        }
        return ret;
    }

    public static final class TimingHolder extends RecyclerView.ViewHolder {

        public TextView mDayTextView;
        public TextView mOpenTimeTextView;
        public TextView mCloseTimeTextView;
        public View mItemLineTextView;
        public TextView mItemTitleTextView;
        public MzSwitch mTimingSwitch;

        public TimingHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View view) {
            mDayTextView = view.findViewById(R.id.tv_day);
            mOpenTimeTextView = view.findViewById(R.id.tv_open_time);
            mCloseTimeTextView = view.findViewById(R.id.tv_close_time);
            mItemTitleTextView = view.findViewById(R.id.item_timing_title_tv);
            mItemLineTextView = view.findViewById(R.id.item_timing_line_view);
            mTimingSwitch = view.findViewById(R.id.timing_sw);
            // If creating or applying the typeface throws, a warning is logged and the time views
            // keep their current typeface.
            try {
                Typeface typeface = Typeface.create("SFDIN-medium", Typeface.NORMAL);
                mOpenTimeTextView.setTypeface(typeface);
                mCloseTimeTextView.setTypeface(typeface);
            } catch (Exception e) {
                Log.w(TAG, "" + e.toString());
            }
            // Posted so it runs after layout, when getLeft values are known. It caps the day text
            // at the gap between its own left edge and the switch's left edge, so long day lists
            // do not run under the switch.
            mDayTextView.post(() -> mDayTextView.setMaxWidth(mTimingSwitch.getLeft() - mDayTextView.getLeft()));
        }
    }
}
