/*
 * Feeds a RecyclerView with curtain timing entries; each row shows a day label, the open and close
 * times, and a checkbox that is visible only in multi-choice mode. Selection is kept in two places
 * that must stay in step: the checked flag on each Timing, and mCheckedArray keyed by timing id.
 * clickCheckedItem, selectAll, unSelectAll, setData and endMultiChoiceMode update both.
 * deleteItem() removes whatever mCheckedArray holds, and updateItem and deleteItem(int) edit
 * single entries. The removal and update paths set mDataChange, which hasDataChange reports.
 */
package com.meizu.smarthome.adapter;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.CurtainTimingBean;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.DateUtil;
import com.meizu.smarthome.util.StringUtil;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CurtainTimingAdapter extends MzRecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "CurtainTimingAdapter";

    /**
     * Keys "1" to "7" map to the localized names Monday through Sunday. getDayTxt uses them to
     * turn a timing's day codes into text.
     */
    private static final ArrayMap<String, String> ONE_WEEK_MAP = new ArrayMap<>();

    static {
        ONE_WEEK_MAP.put("1", StringUtil.getString(R.string.txt_monday));
        ONE_WEEK_MAP.put("2", StringUtil.getString(R.string.txt_Tuesday));
        ONE_WEEK_MAP.put("3", StringUtil.getString(R.string.txt_Wendnesday));
        ONE_WEEK_MAP.put("4", StringUtil.getString(R.string.txt_Thursday));
        ONE_WEEK_MAP.put("5", StringUtil.getString(R.string.txt_Friday));
        ONE_WEEK_MAP.put("6", StringUtil.getString(R.string.txt_Saturday));
        ONE_WEEK_MAP.put("7", StringUtil.getString(R.string.txt_Sunday));
    }

    /**
     * The caller's list itself, not a copy: setData stores it and getAllData returns it, so
     * removals and appends here also change the caller's list.
     */
    private List<CurtainTimingBean.Timing> mTimings;
    private boolean mMultiChoiceMode;
    /**
     * Checked timings keyed by id, mirroring the checked flags. Two entries with the same id would
     * share one slot here.
     */
    private final LongSparseArray<CurtainTimingBean.Timing> mCheckedArray = new LongSparseArray<>();

    /**
     * Picks a label from the day count and content. Null or empty gives the weekdays text, one
     * code gives that day's name, and seven or more gives everyday. Exactly {"6","7"} gives
     * weekend, and five codes without 6 or 7 give weekdays. Otherwise the names are joined in
     * order, so {"3","1"} becomes Monday、Wednesday. Codes missing from the map are skipped, and a
     * single unknown code returns null.
     */
    private String getDayTxt(String[] data) {
        if (data == null || data.length <= 0) {
            return StringUtil.getString(R.string.txt_weekdays);
        } else {
            int count = data.length;
            StringBuilder result = new StringBuilder();
            // Sorts in place, so the Timing's own days array is reordered. String order works here
            // because every code is one digit.
            Arrays.sort(data);
            if (count == 1) {
                return ONE_WEEK_MAP.get(data[0]);
            } else if (count >= 7) {
                return StringUtil.getString(R.string.txt_everyday);
            } else if (count == 2 && ArrayUtil.contains(data, "6") && ArrayUtil.contains(data, "7")) {
                return StringUtil.getString(R.string.txt_weekend);
            } else if (count == 5 && !ArrayUtil.contains(data, "6") && !ArrayUtil.contains(data, "7")) {
                return StringUtil.getString(R.string.txt_weekdays);
            } else {
                for (String aData : data) {
                    String temp = ONE_WEEK_MAP.get(aData);
                    if (!TextUtils.isEmpty(temp)) {
                        // Puts the separator before every name except the first.
                        result.append(result.length() > 0 ? "、" : "");
                        result.append(temp);
                    }
                }
                return result.toString();
            }
        }
    }

    /**
     * Clears only the flags; every caller clears mCheckedArray separately.
     */
    private void resetCheckedStatus() {
        if (mTimings != null) {
            for (CurtainTimingBean.Timing timing : mTimings) {
                timing.checked = false;
            }
        }
    }

    /**
     * Toggles one row and mirrors the change into mCheckedArray. position must be a valid index of
     * mTimings.
     */
    public void clickCheckedItem(int position) {
        if (mTimings == null) {
            return;
        }
        CurtainTimingBean.Timing newBean = mTimings.get(position);
        if (newBean == null) {
            return;
        }
        newBean.checked = !newBean.checked;
        if (newBean.checked) {
            mCheckedArray.put(newBean.id, newBean);
        } else {
            mCheckedArray.delete(newBean.id);
        }
        notifyItemChanged(position);
    }

    /**
     * Removes every checked timing found in the list and notifies each removal at its index at
     * that moment, so later rows shift correctly. The lookup goes through Timing.equals via
     * indexOf.
     */
    public void deleteItem() {
        if (mTimings != null && mCheckedArray.size() > 0) {
            int size = mCheckedArray.size();
            for (int i = 0; i < size; i++) {
                long key = mCheckedArray.keyAt(i);
                CurtainTimingBean.Timing value = mCheckedArray.get(key);
                int position = mTimings.indexOf(value);
                if (position >= 0) {
                    mTimings.remove(position);
                    notifyItemRemoved(position);
                    mDataChange = true;
                }
            }
            mCheckedArray.clear();
        }
    }

    /**
     * Leaves multi-choice mode and clears both selection stores. It then rebinds every row so the
     * checkboxes are hidden.
     */
    public void endMultiChoiceMode() {
        mMultiChoiceMode = false;
        resetCheckedStatus();
        mCheckedArray.clear();
        notifyDataSetChanged();
    }

    public List<CurtainTimingBean.Timing> getAllData() {
        return mTimings;
    }

    public int getCheckedItemCount() {
        return mCheckedArray.size();
    }

    public CurtainTimingBean.Timing getData(int position) {
        if (mTimings == null || mTimings.size() <= 0 || position < 0 || position > mTimings.size() - 1) {
            return null;
        }
        return mTimings.get(position);
    }

    /**
     * 获取当前所有已定义定时ID的最大值，当前ID位最大值+1
     */
    public int getIdentifyId() {
        int maxValue = 0;
        if (mTimings != null && mTimings.size() > 0) {
            maxValue = -1;
            for (CurtainTimingBean.Timing timing : mTimings) {
                maxValue = maxValue > timing.id ? maxValue : timing.id;
            }
            return maxValue + 1;
        } else {
            return maxValue;
        }
    }

    @Override
    public int getItemCount() {
        return mTimings != null ? mTimings.size() : 0;
    }

    /**
     * Collects the day codes of every timing into one array, with repeats kept. Returns null when
     * the list is null or empty.
     */
    public String[] getUnAvailableDay() {
        if (mTimings != null && mTimings.size() > 0) {
            List<String> dayList = new ArrayList<>();
            for (CurtainTimingBean.Timing timing : mTimings) {
                if (timing.days != null && timing.days.length > 0) {
                    dayList.addAll(Arrays.asList(timing.days));
                }
            }
            return ArrayUtil.toArray(dayList);
        }
        return null;
    }

    private boolean mDataChange;

    public boolean hasDataChange() {
        return mDataChange;
    }

    public boolean isInMultiMode() {
        return mMultiChoiceMode;
    }

    /**
     * An empty list counts as fully selected, since 0 >= 0.
     */
    public boolean isSelectedAll() {
        return getCheckedItemCount() >= getItemCount();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TimingHolder timingHolder = (TimingHolder) holder;
        // getData yields null for an out-of-range position; the row is then left unbound.
        CurtainTimingBean.Timing newBean = getData(position);
        if (newBean == null) {
            return;
        }
        String tempWeek = getDayTxt(newBean.days);
        timingHolder.mDayTextView.setText(tempWeek);
        timingHolder.mOpenTimeTextView.setText(DateUtil.getTimeString(timingHolder.itemView.getContext(), newBean.openTime));
        timingHolder.mCloseTimeTextView.setText(DateUtil.getTimeString(timingHolder.itemView.getContext(), newBean.closeTime));
        timingHolder.mCheckBox.setVisibility(mMultiChoiceMode ? View.VISIBLE : View.GONE);
        timingHolder.mCheckBox.setChecked(newBean.checked);
        // The checkbox only displays the flag. State changes go through clickCheckedItem or the
        // select-all methods.
        timingHolder.mCheckBox.setClickable(false);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // With a null root, the layout_* attributes of the item's root view are not applied.
        View rootView = layoutInflater.inflate(R.layout.item_curtain_timing, null);
        return new TimingHolder(rootView);
    }

    /**
     * Sets the flag and the map entry for every timing.
     */
    public void selectAll() {
        if (mTimings == null) {
            return;
        }
        for (CurtainTimingBean.Timing timing : mTimings) {
            timing.checked = true;
            mCheckedArray.put(timing.id, timing);
        }
        notifyDataSetChanged();
    }

    /**
     * Clears flags left on the incoming entries. Multi-choice mode and mDataChange are left as
     * they were.
     */
    public void setData(List<CurtainTimingBean.Timing> newBean) {
        mTimings = newBean;
        resetCheckedStatus();
        mCheckedArray.clear();
        notifyDataSetChanged();
    }

    public void startMultiChoiceMode() {
        mMultiChoiceMode = true;
        notifyDataSetChanged();
    }

    public void unSelectAll() {
        if (mTimings == null) {
            return;
        }
        for (CurtainTimingBean.Timing timing : mTimings) {
            timing.checked = false;
        }
        mCheckedArray.clear();
        notifyDataSetChanged();
    }

    /**
     * 更新数据，相同ID的更新
     */
    public void updateItem(CurtainTimingBean.Timing newValue) {
        if (newValue == null) {
            return;
        }
        if (mTimings == null) {
            mTimings = new ArrayList<>();
        }
        int index = mTimings.indexOf(newValue);
        if (index >= 0) {
            CurtainTimingBean.Timing timing = mTimings.get(index);
            timing.days = newValue.days;
            timing.closeTime = newValue.closeTime;
            timing.openTime = newValue.openTime;
            timing.mode = newValue.mode;
            notifyItemChanged(index);
        } else {
            mTimings.add(newValue);
            notifyItemInserted(mTimings.size() - 1);
        }
        mDataChange = true;
    }

    /**
     * Searches with a probe Timing built from the id, so it relies on Timing.equals matching by
     * id. Negative ids are ignored. The id is also dropped from mCheckedArray.
     */
    public void deleteItem(int id) {
        if (mTimings != null && id >= 0) {
            CurtainTimingBean.Timing target = new CurtainTimingBean.Timing(id);
            int index = mTimings.indexOf(target);
            if (index >= 0) {
                mTimings.remove(index);
                mCheckedArray.delete(id);
                notifyItemRemoved(index);
                mDataChange = true;
            }
        }
    }

    /**
     * Caches the four row views once per holder so binding doesn't look them up again.
     */
    public static final class TimingHolder extends RecyclerView.ViewHolder {

        public CheckBox mCheckBox;
        public TextView mCloseTimeTextView;
        public TextView mDayTextView;
        public TextView mOpenTimeTextView;

        public TimingHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View itemView) {
            mDayTextView = (TextView) itemView.findViewById(R.id.tv_day);
            mOpenTimeTextView = (TextView) itemView.findViewById(R.id.tv_open_time);
            mCloseTimeTextView = (TextView) itemView.findViewById(R.id.tv_close_time);
            mCheckBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            // If creating or applying the font fails, the exception is logged and the default
            // typeface stays.
            try {
                Typeface typeface = Typeface.create("SFDIN-medium", Typeface.NORMAL);
                mOpenTimeTextView.setTypeface(typeface);
                mCloseTimeTextView.setTypeface(typeface);
            } catch (Exception e) {
                Log.w(TAG, "" + e.toString());
            }
        }
    }
}
