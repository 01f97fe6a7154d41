/*
 * Shows timer durations in minutes, starting from eight defaults, with a trailing "add" cell while
 * fewer than eight exist. Outside select mode a tap chooses one timer, tapping it again clears the
 * choice, and a long tap reports to the listener and checks that row's box. In select mode taps
 * toggle check boxes, whose row indexes collect in mCheckedPos for deleteTimer. Choice and checks
 * are both stored as indexes into mData, so anything that reorders or shrinks the list affects
 * them. Each row's EditText can rewrite its own mData entry while focused.
 */
package com.meizu.smarthome.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.util.ViewUtil;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class TimerAdapter extends MzRecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_TIMER_ADD = 2;
    private static final int MAX_TIMER_COUNT = 8;
    /**
     * Ascending values in minutes, used as the initial list.
     */
    private static final int[] DEFAULT_TIMER_LIST = {10, 30, 45, 60, 90, 120, 150, 180};

    private List<Integer> mData = Arrays.stream(DEFAULT_TIMER_LIST).boxed().collect(Collectors.toList());
    private OnItemListener mItemListener;
    private boolean mSelectMode = false;
    /**
     * Index into mData of the chosen timer, or -1 for none.
     */
    private int mChoosePos = -1;
    /**
     * Row indexes, not minute values; removal below uses Integer.valueOf so List.remove works by
     * value rather than by index.
     */
    private final List<Integer> mCheckedPos = new ArrayList<>();

    public interface OnItemListener {
        void onItemClick();

        void onItemLongClick();

        void onCheckedChanged();

        void onAddTimerClick();
    }

    public TimerAdapter() {
    }

    private void onItemClick(TimerHolder holder, int position) {
        if (mSelectMode) {
            // The box's change listener, set at bind, updates mCheckedPos and rebinds; a disabled
            // box ignores the tap, which keeps the last unchecked timer unchecked once all others
            // are checked.
            boolean setChecked = !mCheckedPos.contains(position);
            if (holder.checkBox.isEnabled()) {
                holder.checkBox.setChecked(setChecked);
            }
        } else {
            setChooseItem(position);
            if (mItemListener != null) {
                mItemListener.onItemClick();
            }
        }
    }

    private boolean onItemLongClick(TimerHolder holder) {
        if (mSelectMode) {
            return false;
        }
        if (mItemListener != null) {
            mItemListener.onItemLongClick();
        }
        // The listener runs first, so if the host enters select mode from it, the clearing of
        // mCheckedPos happens before this row is recorded; setChecked fires the bound change
        // listener even when the box is disabled.
        holder.checkBox.setChecked(true);
        return true;
    }

    /**
     * Resetting mChoosePos first makes setChooseItem select rather than toggle off. Example: data
     * [10, 30] with index 1 chosen; addTimer(20) gives [10, 20, 30] and pos 1, which without the
     * reset would clear the choice. Duplicates and the eight-timer cap are not checked here, and
     * indexOf returns the first match.
     */
    public void addTimer(int minute) {
        mData.add(minute);
        sortTimer();
        int pos = mData.indexOf(minute);
        mChoosePos = -1;
        setChooseItem(pos);
        if (mItemListener != null) {
            mItemListener.onItemClick();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void deleteTimer() {
        // Walks from the end so removing an index does not shift the indexes still to be tested.
        for (int i = mData.size() - 1; i >= 0; i--) {
            if (mCheckedPos.contains(i)) {
                mData.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    public int getCheckedCount() {
        return mCheckedPos.size();
    }

    /**
     * Returns the checked row index only when exactly one row is checked, otherwise -1.
     */
    public int getCheckedPos() {
        if (mCheckedPos.size() == 1) {
            return mCheckedPos.get(0);
        }
        return -1;
    }

    /**
     * Returns the chosen minute value, not its index; -1 when nothing is chosen or the index is
     * past the list.
     */
    public int getChooseItem() {
        if (mChoosePos >= 0 && mChoosePos < mData.size()) {
            return mData.get(mChoosePos);
        }
        return -1;
    }

    public List<Integer> getData() {
        return new ArrayList<>(mData);
    }

    @Override
    public int getItemCount() {
        // Adds one slot for the add cell while fewer than eight timers exist. Example: the eight
        // defaults give 8 items and no add cell; after one deletion, 7 + 1.
        return mData.size() < MAX_TIMER_COUNT ? mData.size() + 1 : mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the data are the add cell; the rest use the default type.
        if (position >= mData.size()) {
            return TYPE_TIMER_ADD;
        }
        return super.getItemViewType(position);
    }

    public int getTotalCount() {
        return mData.size();
    }

    @SuppressLint({"RecyclerView", "NotifyDataSetChanged"})
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TimerHolder) {
            TimerHolder timerHolder = (TimerHolder) holder;
            Context context = timerHolder.itemView.getContext();

            // Selected marks the chosen timer; activated marks an invalid edit and is cleared on
            // every bind.
            final boolean isSelected = mChoosePos == position;
            timerHolder.itemView.setSelected(isSelected);
            timerHolder.itemView.setActivated(false);
            timerHolder.itemView.setOnLongClickListener(v -> onItemLongClick(timerHolder));
            timerHolder.itemView.setOnClickListener(v -> onItemClick(timerHolder, position));
            boolean isChecked = mCheckedPos.contains(position);
            // Once more than one timer exists and all but one are checked, only the checked boxes
            // stay enabled and visible. Example: 3 timers with 2 checked hides the third box, so
            // at least one timer is always left.
            boolean isEnableCbSingle = mData.size() > 1 && mCheckedPos.size() == mData.size() - 1;
            boolean enableCheckBox = mSelectMode && (isChecked || !isEnableCbSingle);
            // Detaching the listener before restoring the state keeps a reused holder from
            // recording a change for its new position.
            timerHolder.checkBox.setOnCheckedChangeListener(null);
            timerHolder.checkBox.setChecked(isChecked);
            timerHolder.checkBox.setEnabled(enableCheckBox);
            timerHolder.checkBox.setVisibility(enableCheckBox ? View.VISIBLE : View.INVISIBLE);
            timerHolder.checkBox.setOnCheckedChangeListener((buttonView, isChecked1) -> {
                if (isChecked1) {
                    mCheckedPos.add(position);
                } else {
                    mCheckedPos.remove(Integer.valueOf(position));
                }
                // Full rebind, since one check can change which boxes are enabled in every other
                // row.
                notifyDataSetChanged();
                if (mItemListener != null) {
                    mItemListener.onCheckedChanged();
                }
            });
            int minute = mData.get(position);
            // Plural label for more than one minute.
            if (minute > 1) {
                timerHolder.minuteText.setText(context.getString(R.string.txt_minutes));
            } else {
                timerHolder.minuteText.setText(context.getString(R.string.txt_minute));
            }
            EditText editText = timerHolder.editText;
            editText.setText(String.valueOf(minute));
            editText.setOnClickListener(v -> onItemClick(timerHolder, position));
            editText.setOnLongClickListener(v -> onItemLongClick(timerHolder));
            // Each bind resets the field to a display-only state; the text watcher and keyboard
            // handling below run only while it holds focus.
            editText.setCursorVisible(false);
            editText.setFocusable(false);
            editText.setTextIsSelectable(false);
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty input falls to 0 through the parse exception but, being empty, sets
                    // neither flag and leaves the value unchanged.
                    String string = s != null ? s.toString() : "";
                    string = string.trim();
                    int val;
                    try {
                        val = Integer.parseInt(string);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        val = 0;
                    }
                    boolean unavailableVal = false;
                    boolean wrongMinute = false;
                    // Only the same value at another index counts as a duplicate; re-entering the
                    // row's own value does not.
                    int exist = mData.indexOf(val);
                    if (exist >= 0 && exist != position) {
                        wrongMinute = true;
                    }
                    // Accepts 1 to 240. Example: "300" and "0" are flagged, "" is not.
                    if (val > 240 || (val <= 0 && string.length() > 0)) {
                        unavailableVal = true;
                    }
                    boolean change = false;
                    if (val > 0 && !wrongMinute && !unavailableVal && !Objects.equals(val, minute)) {
                        change = true;
                    }
                    if (wrongMinute) {
                        timerHolder.itemView.setActivated(true);
                        timerHolder.tipText.setText(context.getString(R.string.txt_exist_same_timer));
                    } else if (unavailableVal) {
                        timerHolder.itemView.setActivated(true);
                        timerHolder.tipText.setText(context.getString(R.string.txt_timer_input_tip));
                    } else {
                        timerHolder.itemView.setActivated(false);
                        timerHolder.tipText.setText(context.getString(R.string.txt_timer_input_tip));
                    }

                    // The slot is rewritten on every keystroke, with the typed value when valid
                    // and different, otherwise the value bound at bind time. Example: bound at 30,
                    // typing "45" stores 45, typing "450" stores 30 again.
                    mData.remove(position);
                    if (change) {
                        mData.add(position, val);
                    } else {
                        mData.add(position, minute);
                    }
                }
            };
            // The watcher is attached only while focused, so setText during bind never triggers
            // it, and removed on focus loss; the minute label and input tip swap visibility to
            // match.
            editText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    editText.addTextChangedListener(textWatcher);
                    ViewUtil.showKeyboard(editText);
                } else {
                    editText.removeTextChangedListener(textWatcher);
                    ViewUtil.hideKeyboard(editText);
                }
                timerHolder.minuteText.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                timerHolder.tipText.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            });
        }

        if (holder instanceof AddTimerHolder) {
            // The add cell is dimmed and ignores taps in select mode.
            boolean isEnable = !mSelectMode;
            holder.itemView.setAlpha(isEnable ? 1f : 0.5f);
            holder.itemView.setOnClickListener(v -> {
                if (isEnable && mItemListener != null) {
                    mItemListener.onAddTimerClick();
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_TIMER_ADD) {
            return new AddTimerHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_timer_add, parent, false));
        } else {
            return new TimerHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_timer, parent, false));
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setChooseItem(int position) {
        // Out-of-range positions are ignored; choosing the already chosen index clears the choice.
        if (position >= 0 && position < mData.size()) {
            if (mChoosePos != position) {
                mChoosePos = position;
            } else {
                mChoosePos = -1;
            }
            notifyDataSetChanged();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<Integer> minutes) {
        // Copies the list, so later edits here never reach the caller's list.
        mData = new ArrayList<>(minutes);
        notifyDataSetChanged();
    }

    public void setOnItemListener(OnItemListener itemListener) {
        mItemListener = itemListener;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setSelectMode(boolean selectMode) {
        mSelectMode = selectMode;
        // Both check set and choice are cleared on every mode change, entering or leaving.
        mCheckedPos.clear();
        mChoosePos = -1;
        notifyDataSetChanged();
    }

    /**
     * Sorts ascending in place without notifying; indexes held in mChoosePos and mCheckedPos are
     * not adjusted.
     */
    public void sortTimer() {
        Collections.sort(mData);
    }

    static class AddTimerHolder extends RecyclerView.ViewHolder {
        public AddTimerHolder(View itemView) {
            super(itemView);
        }
    }

    static class TimerHolder extends RecyclerView.ViewHolder {
        TextView minuteText;
        View background;
        EditText editText;
        TextView tipText;
        CheckBox checkBox;

        public TimerHolder(View itemView) {
            super(itemView);
            background = itemView.findViewById(R.id.v_bg);
            minuteText = itemView.findViewById(R.id.tv_minute);
            tipText = itemView.findViewById(R.id.tv_edit_tip);
            checkBox = itemView.findViewById(android.R.id.checkbox);
            editText = itemView.findViewById(R.id.ed_timer);
        }
    }
}
