/*
 * Backs a list of infrared remote devices placed behind one placeholder header at adapter position
 * 0, so a data index is the adapter position minus one and each notify call adds one back. Rows
 * show icon, room, name and model, and switch between normal taps, which go to OnItemListener, and
 * a selection mode that tracks checked device ids in mCheckedIds. Selection moves from none to
 * single (a long press when only one device is listed) or to multi, and exitSelectMode returns to
 * none and clears the checks. move, reorder and getOrder support drag reordering and reading the
 * order back as ids.
 */
package com.meizu.smarthome.biz.ir.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.biz.ir.IrResourceManager;
import com.meizu.smarthome.util.LogUtil;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class IrRemoteListAdapter extends MzRecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "SM_IrRemoteListAdapter";
    private Context mContext;
    /**
     * Holds the caller's list itself, so refreshItem and move change that list in place.
     */
    private List<DeviceInfo> mData = new ArrayList<>();
    /*选中列表*/
    private final List<String> mCheckedIds = new ArrayList<>();
    /*选择模式*/
    private static final int SELECT_MODE_NONE = 0;
    private static final int SELECT_MODE_SINGLE = 1;
    private static final int SELECT_MODE_MULTI = 2;
    private int mSelectMode = SELECT_MODE_NONE;

    static class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public static class Holder extends RecyclerView.ViewHolder {

        private final ImageView icon;
        private final TextView tvRoom;
        private final TextView tvModel;
        private final TextView tvRemoteName;
        private final CheckBox checkBox;

        public Holder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            tvRoom = itemView.findViewById(R.id.tv_room);
            tvModel = itemView.findViewById(R.id.tv_model);
            tvRemoteName = itemView.findViewById(R.id.tv_remote_name);
            checkBox = itemView.findViewById(android.R.id.checkbox);
        }
    }

    private OnItemListener mOnItemListener;

    public void setOnItemListener(OnItemListener onItemListener) {
        mOnItemListener = onItemListener;
    }

    public IrRemoteListAdapter(Context context) {
        mContext = context;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<DeviceInfo> data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * Finds the first row whose deviceId equals the given id and sets its name; deviceName must be
     * a String or null because it is cast, and an unknown id changes nothing.
     */
    public void updateDeviceInfo(String deviceId, Object deviceName) {
        DeviceInfo updateItem = null;
        int index = -1;
        for (int i = 0; i < mData.size(); i++) {
            DeviceInfo d = mData.get(i);
            if (Objects.equals(d.deviceId, deviceId)) {
                updateItem = d;
                index = i;
                break;
            }
        }
        if (updateItem != null) {
            updateItem.deviceName = (String) deviceName;
            // Plus one skips the header: the data item at index 2 is redrawn at adapter position
            // 3.
            notifyItemChanged(index + 1);
        }
    }

    private int mHeaderHeight;

    /**
     * The header height is applied when position 0 is bound, so a change needs only that item
     * redrawn, and an unchanged height skips the redraw.
     */
    public void setHeaderHeight(int headerHeight) {
        if (this.mHeaderHeight != headerHeight) {
            this.mHeaderHeight = headerHeight;
            notifyItemChanged(0);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void refreshItem(String[] deviceId, @NonNull List<DeviceInfo> newDataList) {
        final List<DeviceInfo> oldList = mData;
        List<Integer> changedIndexList = new ArrayList<>();
        int refreshIndex = -1;
        for (int newIndex = 0; newIndex < newDataList.size(); newIndex++) {
            refreshIndex = -1;
            final String id = deviceId[newIndex];
            final DeviceInfo deviceInfo = newDataList.get(newIndex);
            for (int oldIndex = 0; oldIndex < oldList.size(); oldIndex++) {
                final DeviceInfo info = oldList.get(oldIndex);
                if (id.equals(info.deviceId)) {
                    refreshIndex = oldIndex;
                    oldList.set(oldIndex, deviceInfo);
                    break;
                }
            }
            if (refreshIndex >= 0) {
                changedIndexList.add(refreshIndex);
            }
        }
        LogUtil.i(TAG, "refreshItem changed item size=" + changedIndexList.size());
        // More than five replaced rows get one full refresh; five or fewer are redrawn one by one,
        // so matches at data indices 0, 4 and 7 notify positions 1, 5 and 8.
        if (changedIndexList.size() > 5) {
            notifyDataSetChanged();
        } else {
            for (Integer changedIndex : changedIndexList) {
                notifyItemChanged(changedIndex + 1);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra one is the header, so an empty data list still yields one item.
        return mData.size() + 1;
    }

    public int getRealItemCount() {
        return mData.size();
    }

    private static final int ITEM_TYPE_NORMAL = 1;
    private static final int ITEM_TYPE_HEADER = 2;

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ITEM_TYPE_HEADER;
        }
        return ITEM_TYPE_NORMAL;
    }

    @NonNull
    public List<DeviceInfo> getCheckedBeanList() {
        final List<DeviceInfo> data = new ArrayList<>();
        for (DeviceInfo info : mData) {
            if (mCheckedIds.contains(info.deviceId)) {
                data.add(info);
            }
        }
        return data;
    }

    public int getCheckedCount() {
        return mCheckedIds.size();
    }

    public List<String> getCheckedIds() {
        return new ArrayList<>(mCheckedIds);
    }

    /**
     * position is an adapter position; only from no-selection mode does a valid row switch to
     * single mode with just that device checked, and a row with an empty id enters single mode
     * with nothing checked.
     */
    public void startSelectMode(int position) {
        if (mSelectMode != SELECT_MODE_NONE) {
            return;
        }
        final int realPosition = position - 1;
        if (realPosition >= 0 && realPosition < mData.size()) {
            final DeviceInfo info = mData.get(realPosition);
            String deviceId = info.deviceId;
            mCheckedIds.clear();
            mSelectMode = SELECT_MODE_SINGLE;
            if (!TextUtils.isEmpty(deviceId)) {
                mCheckedIds.add(deviceId);
            }
            notifyItemChanged(position);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void startMultiSelectionMode() {
        // Ids already checked in single mode stay checked, and all rows are redrawn to show their
        // checkboxes.
        if (mSelectMode == SELECT_MODE_MULTI) {
            return;
        }
        mSelectMode = SELECT_MODE_MULTI;
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void exitSelectMode() {
        mCheckedIds.clear();
        mSelectMode = SELECT_MODE_NONE;
        notifyDataSetChanged();
    }

    public void exitSelectModeAfterMoved(Holder holder) {
        if (mSelectMode != SELECT_MODE_SINGLE) {
            return;
        }
        mCheckedIds.clear();
        mSelectMode = SELECT_MODE_NONE;
        // Rebinds only this holder at its current adapter position instead of notifying, with the
        // selection already cleared, so it draws as a normal row.
        int position = holder.getAdapterPosition();
        onBindViewHolder(holder, position);
    }

    public boolean isInSelectionMode() {
        return mSelectMode != SELECT_MODE_NONE;
    }


    public boolean move(int fromPosition, int toPosition) {
        // The arguments are adapter positions; removing the header offset rejects position 0 and
        // anything past the end. For example, move(1, 3) takes data item 0 out, inserts it at
        // index 2 and notifies a move from 1 to 3.
        fromPosition -= 1;
        toPosition -= 1;
        if (mData == null || fromPosition < 0 || toPosition < 0 || fromPosition >= mData.size() || toPosition >= mData.size()) {
            return false;
        }
        DeviceInfo beanInfo = mData.remove(fromPosition);
        mData.add(toPosition, beanInfo);
        // 更新RecyclerView中Item的位置
        notifyItemMoved(fromPosition + 1, toPosition + 1);
        return true;
    }

    public void reorder(List<String> newOrder) {
        List<DeviceInfo> sorted = mData;
        if (newOrder == null || newOrder.size() != sorted.size()) {
            LogUtil.w(TAG, "reorder size doesn't match. newOrder.size=" + (newOrder != null ? newOrder.size() : 0) + ", data.size=" + sorted.size());
            return;
        }
        List<DeviceInfo> clone = new ArrayList<>(sorted.size());
        // Builds the new list by id lookup: an id not in the data adds nothing and an id shared by
        // several rows adds them all, so the result can differ in length from the data.
        for (String id : newOrder) {
            for (DeviceInfo deviceInfo : sorted) {
                if (Objects.equals(deviceInfo.deviceId, id)) {
                    clone.add(deviceInfo);
                }
            }
        }
        setData(clone);
    }

    @NonNull
    public ArrayList<String> getOrder() {
        final List<DeviceInfo> data = mData;
        final ArrayList<String> result = new ArrayList<>();
        for (DeviceInfo deviceInfo : data) {
            // Rows with empty ids are skipped, so the result can be shorter than the data.
            if (!TextUtils.isEmpty(deviceInfo.deviceId)) {
                result.add(deviceInfo.deviceId);
            }
        }
        return result;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int realPosition) {
        // -1 is MATCH_PARENT width; the header is an empty view whose height comes from
        // setHeaderHeight.
        if (holder instanceof HeaderHolder) {
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(-1, mHeaderHeight));
            return;
        }
        Holder normalHolder = (Holder) holder;
        int position = realPosition - 1;
        final DeviceInfo info = mData.get(position);
        int deviceIcon = IrResourceManager.getRemoteIcon(info.deviceType);
        normalHolder.icon.setImageResource(deviceIcon);
        String room = info.room;
        normalHolder.tvRoom.setText(room);
        String deviceName = info.deviceName;
        String model = info.model;
        normalHolder.tvRemoteName.setText(deviceName);
        normalHolder.tvModel.setText(model);
        final String deviceId = info.deviceId;
        /*是否已选中*/
        final boolean checked = mCheckedIds.contains(deviceId);
        // The checkbox shows on every row in multi mode but only on the checked row in single
        // mode, so unchecking that row in single mode hides it while the mode stays single.
        if (mSelectMode == SELECT_MODE_MULTI || (mSelectMode == SELECT_MODE_SINGLE && checked)) {
            /*多选模式或者单选模式的选中项*/
            normalHolder.checkBox.setVisibility(View.VISIBLE);
            normalHolder.itemView.setOnLongClickListener(null);
            // 先移除监听，避免setChecked触发回调
            normalHolder.checkBox.setOnCheckedChangeListener(null);
            normalHolder.checkBox.setChecked(checked);
            normalHolder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                LogUtil.i(TAG, "onCheckedChanged " + realPosition + " : " + isChecked + ", view=" + buttonView.hashCode());
                onCheckChange(isChecked, deviceId);
            });
            normalHolder.itemView.setOnClickListener(v -> {
                // checked is captured at bind time; onCheckChange ends with a full refresh, so
                // each tap rebinds the row with a fresh value before the next tap.
                onCheckChange(!checked, deviceId);
            });
        } else {
            normalHolder.checkBox.setVisibility(View.INVISIBLE);
            normalHolder.checkBox.setOnCheckedChangeListener(null);
            normalHolder.itemView.setOnClickListener(view -> {
                if (mOnItemListener != null) {
                    mOnItemListener.onItemClick(info);
                }
            });
        }
        // This block runs after the selection branch and sets the final long-click listener.
        // realPosition is the adapter position here, which startSelectMode expects, and that call
        // does nothing unless no selection mode is active.
        if (getRealItemCount() == 1) {
            /*只有一条时长按进入选择模式*/
            normalHolder.itemView.setOnLongClickListener(view -> {
                if (mOnItemListener != null) {
                    mOnItemListener.onOnlyOneItemLongClick(info, normalHolder);
                    startSelectMode(realPosition);
                }
                return true;
            });
        } else {
            normalHolder.itemView.setOnLongClickListener(null);
        }

    }

    @SuppressLint("NotifyDataSetChanged")
    public void onCheckChange(boolean isChecked, String deviceId) {
        if (isChecked) {
            // Empty ids are never stored and an id is stored at most once; removing an id that is
            // not checked changes nothing.
            if (!TextUtils.isEmpty(deviceId) && !mCheckedIds.contains(deviceId)) {
                mCheckedIds.add(deviceId);
            }
        } else {
            mCheckedIds.remove(deviceId);
        }
        if (mOnItemListener != null) {
            mOnItemListener.onCheckedChanged();
        }
        // The listener runs first, then a full redraw refreshes every row's checkbox and captured
        // state.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType != ITEM_TYPE_HEADER) {
            final View inflate = LayoutInflater.from(mContext).inflate(R.layout.item_device_ir_remote, parent, false);
            return new Holder(inflate);
        }
        /*头部占位*/
        return new HeaderHolder(new View(mContext));
    }

    public interface OnItemListener {

        void onItemClick(DeviceInfo deviceInfo);

        void onCheckedChanged();

        void onOnlyOneItemLongClick(DeviceInfo info, RecyclerView.ViewHolder holder);
    }
}
