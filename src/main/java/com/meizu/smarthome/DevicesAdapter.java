/*
 * Feeds a RecyclerView of device cards in which adapter position 0 is an empty header and the last
 * position is an empty footer, so every device sits at data index plus one. The data list may also
 * hold an intro banner placed first and an "add device" placeholder placed last. These are
 * recognised by their class and do not count as real devices. Selection state is kept as a list of
 * device ids rather than positions, so it survives setData and reorder for ids that are still
 * present. Each switch toggle is timestamped per device, and the switch stays disabled for a gap,
 * including across rebinds.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.meizu.common.widget.Switch;
import com.meizu.smarthome.bean.AddDeviceItem;
import com.meizu.smarthome.bean.CurtainDeviceStatus;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IntroWelnoNexItem;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.CurtainDeviceManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Every click path calls mOnItemListener without a null check, so the listener passed to the
 * constructor must be non-null.
 */
@SuppressLint("LogNotTimber")
public class DevicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Field selectors for updateDeviceInfo; any other value changes nothing but still rebinds the
     * matching row.
     */
    public static final int FIELD_DEVICE_NAME = 1;
    public static final int FIELD_ROOM_NAME = 2;
    public static final int FIELD_SWITCH = 3;

    private static final String TAG = "SM_DevicesAdapter";

    private final LayoutInflater mLayoutInflater;

    /**
     * In NONE no checkboxes are shown; in SINGLE only checked rows show theirs; in MULTI every
     * device row shows a checkbox.
     */
    private static final int SELECT_MODE_NONE = 0;
    private static final int SELECT_MODE_SINGLE = 1;
    private static final int SELECT_MODE_MULTI = 2;

    /**
     * HEADER and FOOTER are chosen by position, INTRO and ADD_DEVICE by the item's class, and
     * every other row is BIG.
     */
    private static final int VIEW_TYPE_BIG = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_FOOTER = 2;
    private static final int VIEW_TYPE_INTRO = 3;
    private static final int VIEW_TYPE_ADD_DEVICE = 4;

    private final boolean mShowRoom;
    private final boolean mOfflineShowDisable;
    private final boolean mShowAddItem;
    /**
     * Holds real devices plus at most the intro and add-device placeholders; the adapter position
     * of mData[i] is i + 1.
     */
    private ArrayList<DeviceInfo> mData = new ArrayList<>();
    /**
     * Keyed by deviceId; setData drops any id that no longer matches an item.
     */
    private ArrayList<String> mCheckedIds = new ArrayList<>();
    private final OnItemListener mOnItemListener;
    /**
     * Last SystemClock.elapsedRealtime() at which each device's switch was toggled, read at bind
     * time to keep re-disabling the switch.
     */
    private final Map<String, Long> mDeviceControlTimes = new HashMap<>();

    private IntroWelnoNexItem mIntroWelnoNexItem;
    private AddDeviceItem mAddDeviceItem;
    /**
     * The stored gap minus 30 ms; with the default of 500 ms this gives 470 ms.
     */
    private final int mCmdGapTime;
    /**
     * Maps deviceType to an icon URI string; reloaded on every setData.
     */
    private Map<String, String> mDeviceIconRes = new HashMap<>();
    private int mSelectionMode = SELECT_MODE_NONE;
    /**
     * Header and footer heights in pixels, applied as layout params when those rows are bound.
     */
    private int mHeaderHeight;
    private int mFooterHeight;

    /**
     * Counts only checked ids that still match an item in mData, so ids left over from removed
     * items are not counted.
     */
    public int getCheckedCount() {
        int count = 0;
        for (DeviceInfo deviceInfo : mData) {
            if (mCheckedIds.contains(deviceInfo.deviceId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * True only when two or more items are checked and none of them has isGroup false; for example
     * three checked groups give true, while two groups plus one plain device give false.
     */
    public boolean checkGroupMerge() {
        int count = getCheckedCount();
        if (count < 2) {
            return false;
        }
        DeviceInfo deviceInfo = mData.stream().filter(d -> mCheckedIds.contains(d.deviceId)).collect(Collectors.toList()).stream().filter(d -> !d.isGroup).findFirst().orElse(null);
        return deviceInfo == null;
    }

    public interface OnItemListener {
        void onItemClick(DeviceInfo deviceInfo);

        void onItemSwitchChanged(int adapterPosition, int pos, DeviceInfo deviceInfo, boolean checked);

        void onOnlyOneItemLongClick(Holder holder);

        void onCheckedChanged();
    }

    public DevicesAdapter(Context context, boolean showRoom, boolean offlineShowDisable, boolean showAddItem, OnItemListener listener) {
        mLayoutInflater = LayoutInflater.from(context);
        mShowRoom = showRoom;
        mOfflineShowDisable = offlineShowDisable;
        mShowAddItem = showAddItem;
        mOnItemListener = listener;
        // The stored gap is read once here, so later changes to the preference apply only to new
        // adapters.
        mCmdGapTime = (int) (SharedUtil.getLong("cmd_switch_time_gap", 500L) - 30L);
    }

    public boolean isMultiSelectionMode() {
        return mSelectionMode == SELECT_MODE_MULTI;
    }

    public boolean isSingleSelectionMode() {
        return mSelectionMode == SELECT_MODE_SINGLE;
    }

    /**
     * The mode switches to SINGLE even when the holder's item has no id or is already checked. An
     * unbound holder has position -1, getItem returns null there, and the method stops after
     * setting the mode. Only this row is rebound, by calling onBindViewHolder directly instead of
     * notifying.
     */
    public void startSingleSelectionMode(Holder holder) {
        if (mSelectionMode == SELECT_MODE_SINGLE || holder == null) {
            return;
        }
        mSelectionMode = SELECT_MODE_SINGLE;
        int pos = holder.getAdapterPosition();
        DeviceInfo item = getItem(pos);
        String id = item != null ? item.deviceId : null;
        if (id == null || mCheckedIds.contains(id)) {
            return;
        }
        mCheckedIds.add(id);
        onBindViewHolder(holder, pos);
    }

    /**
     * Resets any mode, MULTI included, to NONE but unchecks only this holder's item; other checked
     * ids stay in mCheckedIds.
     */
    public void closeSingleSelectionMode(Holder holder) {
        if (mSelectionMode == SELECT_MODE_NONE || holder == null) {
            return;
        }
        mSelectionMode = SELECT_MODE_NONE;
        int pos = holder.getAdapterPosition();
        DeviceInfo item = getItem(pos);
        String id = item != null ? item.deviceId : null;
        if (id == null || !mCheckedIds.contains(id)) {
            return;
        }
        mCheckedIds.remove(id);
        onBindViewHolder(holder, pos);
    }

    /**
     * Merges the ids without duplicates and always rebinds every row, even if MULTI was already
     * active, so the new checks appear.
     */
    public void startMultiSelectionMode(List<String> ids) {
        for (String id : ids) {
            if (!mCheckedIds.contains(id)) {
                mCheckedIds.add(id);
            }
        }
        mSelectionMode = SELECT_MODE_MULTI;
        notifyDataSetChanged();
    }

    /**
     * Keeps any existing checked ids; it only reveals the checkboxes on all rows.
     */
    public void startMultiSelectionMode() {
        if (mSelectionMode == SELECT_MODE_MULTI) {
            return;
        }
        mSelectionMode = SELECT_MODE_MULTI;
        notifyDataSetChanged();
    }

    /**
     * Leaving a selection mode this way forgets every checked id.
     */
    public void closeAnySelectionMode() {
        if (mSelectionMode == SELECT_MODE_NONE) {
            return;
        }
        mSelectionMode = SELECT_MODE_NONE;
        mCheckedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Takes an adapter position; header, footer and out-of-range positions give false.
     */
    public boolean isPositionChecked(int pos) {
        DeviceInfo item = getItem(pos);
        String id = item != null ? item.deviceId : null;
        return id != null && mCheckedIds.contains(id);
    }

    /**
     * The result follows display order, not the order in which items were checked.
     */
    @NonNull
    public List<DeviceInfo> getCheckedBeanList() {
        ArrayList<DeviceInfo> result = new ArrayList<>();
        for (DeviceInfo deviceInfo : mData) {
            if (mCheckedIds.contains(deviceInfo.deviceId)) {
                result.add(deviceInfo);
            }
        }
        return result;
    }

    /**
     * Items whose deviceId is null or empty are skipped, so the result can be shorter than mData.
     */
    @NonNull
    public ArrayList<String> getOrder() {
        ArrayList<String> result = new ArrayList<>();
        for (DeviceInfo item : mData) {
            if (!TextUtils.isEmpty(item.deviceId)) {
                result.add(item.deviceId);
            }
        }
        return result;
    }

    /**
     * Works only when newOrder has exactly as many entries as mData; otherwise it logs and changes
     * nothing. Items are looked up by id, so an id matching nothing adds no item and an id
     * matching two items adds both. setData then prunes checked ids and refreshes the whole list.
     */
    public void reorder(List<String> newOrder) {
        List<DeviceInfo> data = mData;
        if (newOrder == null || newOrder.size() != data.size()) {
            int size = newOrder == null ? 0 : newOrder.size();
            Log.w(TAG, "reorder size doesn't match. newOrder.size=" + size + ", data.size=" + data.size());
            return;
        }
        ArrayList<DeviceInfo> newData = new ArrayList<>(data.size());
        for (String id : newOrder) {
            for (DeviceInfo item : data) {
                if (Objects.equals(item.deviceId, id)) {
                    newData.add(item);
                }
            }
        }
        setData(newData);
    }

    /**
     * Modifies the caller's list in place, and a null list becomes an empty one. realItemPresent
     * is taken before the intro is inserted, so the intro alone does not stop the add-device item.
     * For example, an empty list with the intro requested and mShowAddItem set becomes [intro,
     * add], shown as header, intro, add, footer.
     */
    public void setData(List<DeviceInfo> deviceList, boolean toShowIntroItem) {
        if (deviceList == null) {
            deviceList = new ArrayList<>();
        }
        boolean realItemPresent = deviceList.size() > 0;
        mIntroWelnoNexItem = null;
        mAddDeviceItem = null;
        if (toShowIntroItem) {
            mIntroWelnoNexItem = new IntroWelnoNexItem();
            deviceList.add(0, mIntroWelnoNexItem);
        }
        insertAddDeviceItemIfNeed(deviceList, realItemPresent);
        setData(deviceList);
    }

    /**
     * Copies the list, so later changes to the caller's list do not reach the adapter. It keeps
     * only the checked ids still present, reloads the icon map and rebinds everything.
     */
    public void setData(List<DeviceInfo> deviceList) {
        ArrayList<DeviceInfo> newData = deviceList != null ? new ArrayList<>(deviceList) : new ArrayList<>();
        ArrayList<String> newChecked = new ArrayList<>();
        for (DeviceInfo device : newData) {
            if (mCheckedIds.contains(device.deviceId)) {
                newChecked.add(device.deviceId);
            }
        }
        Log.i(TAG, "setData size=" + newData.size());
        mData = newData;
        mCheckedIds = newChecked;
        mDeviceIconRes = DeviceConfigLoader.getAllDeviceIcons();
        notifyDataSetChanged();
    }

    /**
     * Finds the item by equals; the notification uses index + 1 to skip the header, and an item
     * that is not found triggers no notification.
     */
    public void removeItem(DeviceInfo device) {
        ArrayList<DeviceInfo> data = mData;
        if (data != null && device != null) {
            int index = data.indexOf(device);
            mData.remove(device);
            if (index >= 0) {
                // adapter position is data index + 1 because of the header
                notifyItemRemoved(index + 1);
            }
        }
    }

    /**
     * Equals mData.size() + 1, because the header takes position 0.
     */
    public int getFooterPos() {
        return getItemCount() - 1;
    }

    public int getHeaderHeight() {
        return mHeaderHeight;
    }

    public void setHeaderHeight(int headerHeight) {
        if (mHeaderHeight != headerHeight) {
            mHeaderHeight = headerHeight;
            // Position 0 is always the header, so rebinding it applies the new height.
            notifyItemChanged(0);
        }
    }

    public int getFooterHeight() {
        return mFooterHeight;
    }

    public void setFooterHeight(int footerHeight) {
        if (mFooterHeight != footerHeight) {
            mFooterHeight = footerHeight;
            // Rebinding the last position makes the footer pick up the new height.
            notifyItemChanged(getItemCount() - 1);
        }
    }

    /**
     * Walks backwards so removing index i does not shift the indices still to be visited, and
     * notifies each removal at i + 1. After the loop it counts the real devices that remain. If
     * none are left and mShowAddItem is set, it appends the add-device item and notifies its
     * adapter position.
     */
    public void deleteDeviceIds(List<String> ids) {
        int size = mData.size();
        for (int i = size - 1; i >= 0; i--) {
            DeviceInfo device = mData.get(i);
            if (ids.contains(device.deviceId)) {
                mData.remove(i);
                mCheckedIds.remove(device.deviceId);
                notifyItemRemoved(i + 1);
            }
        }
        int previousSize = getRealItemCount();
        int insertItemAt = insertAddDeviceItemIfNeed(mData, previousSize > 0);
        if (insertItemAt >= 0) {
            notifyItemInserted(insertItemAt + 1);
        }
    }

    /**
     * Returns the data index of the appended placeholder, or -1 when nothing was added; callers
     * add 1 to get the adapter position.
     */
    private int insertAddDeviceItemIfNeed(List<DeviceInfo> result, boolean realItemPresent) {
        if (!(mShowAddItem && !realItemPresent)) {
            return -1;
        }
        mAddDeviceItem = new AddDeviceItem();
        result.add(mAddDeviceItem);
        return result.size() - 1;
    }

    /**
     * Only the first item with a matching id is updated. A value of the wrong type throws
     * ClassCastException, and FIELD_SWITCH is ignored when the item has no status or the value is
     * null.
     */
    public void updateDeviceInfo(String deviceId, int field, Object value) {
        int index = -1;
        DeviceInfo deviceInfo = null;
        for (int i = 0; i < mData.size(); i++) {
            DeviceInfo d = mData.get(i);
            if (Objects.equals(d.deviceId, deviceId)) {
                index = i;
                deviceInfo = d;
                break;
            }
        }
        if (deviceInfo == null) {
            return;
        }
        if (field == FIELD_DEVICE_NAME) {
            deviceInfo.deviceName = (String) value;
        } else if (field == FIELD_ROOM_NAME) {
            deviceInfo.room = (String) value;
        } else if (field == FIELD_SWITCH && deviceInfo.status != null && value != null) {
            deviceInfo.status.switchOn = (Boolean) value;
        }
        notifyItemChanged(index + 1);
    }

    /**
     * ids and items are parallel: ids must have at least items.size() entries, and ids[i] names
     * the row that items[i] replaces. Ids with no match are ignored.
     */
    public void refreshItem(String[] ids, @NonNull List<DeviceInfo> items) {
        List<DeviceInfo> data = mData;
        List<Integer> toNotify = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            String id = ids[i];
            DeviceInfo info = items.get(i);
            int pos = -1;
            for (int j = 0; j < data.size(); j++) {
                if (id.equals(data.get(j).deviceId)) {
                    pos = j;
                    data.set(j, info);
                    break;
                }
            }
            if (pos >= 0) {
                toNotify.add(pos);
            }
        }
        Log.i(TAG, "refreshItem changed item size=" + toNotify.size());
        // With more than five replaced rows a full refresh replaces the separate notifications;
        // six matches, for example, trigger notifyDataSetChanged.
        if (toNotify.size() > 5) {
            notifyDataSetChanged();
            return;
        }
        for (Integer pos : toNotify) {
            int changed = pos + 1;
            notifyItemChanged(changed);
        }
    }

    /**
     * from and to are adapter positions. Subtracting one rejects the header, and the footer maps
     * to index size, which is also rejected. Removing first and then inserting gives the usual
     * drag result: move(1, 3) on [A, B, C] yields [B, C, A].
     */
    public boolean move(int from, int to) {
        List<DeviceInfo> data = mData;
        int posFrom = from - 1;
        int posTo = to - 1;
        if (data == null || posFrom < 0 || posTo < 0 || posFrom >= data.size() || posTo >= data.size()) {
            return false;
        }
        data.add(posTo, data.remove(posFrom));
        notifyItemMoved(from, to);
        return true;
    }

    /**
     * getItem returns null for positions 0 and size + 1, so the class checks must come first. The
     * null cases then fall through to the header or the footer.
     */
    @Override
    public int getItemViewType(int position) {
        DeviceInfo item = getItem(position);
        if (item instanceof IntroWelnoNexItem) {
            return VIEW_TYPE_INTRO;
        }
        if (item instanceof AddDeviceItem) {
            return VIEW_TYPE_ADD_DEVICE;
        }
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        }
        return position == getItemCount() - 1 ? VIEW_TYPE_FOOTER : VIEW_TYPE_BIG;
    }

    /**
     * Header and footer are bare Views whose height is set only when they are bound.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return new HeaderHolder(new View(mLayoutInflater.getContext()));
        }
        if (viewType == VIEW_TYPE_FOOTER) {
            return new FooterHolder(new View(mLayoutInflater.getContext()));
        }
        if (viewType == VIEW_TYPE_INTRO) {
            return new IntroHolder(mLayoutInflater.inflate(R.layout.item_intro_welnonex, parent, false));
        }
        if (viewType == VIEW_TYPE_ADD_DEVICE) {
            return new AddDeviceHolder(mLayoutInflater.inflate(R.layout.layout_please_add_device, parent, false));
        }
        View view = mLayoutInflater.inflate(R.layout.item_device_big, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof HeaderHolder) {
            viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, mHeaderHeight
            ));
            return;
        }
        if (viewHolder instanceof FooterHolder) {
            viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, mFooterHeight
            ));
            return;
        }
        if (viewHolder instanceof IntroHolder) {
            IntroHolder introHolder = (IntroHolder) viewHolder;
            // Listeners are set again on each bind because holders are recycled between rows.
            introHolder.itemView.setOnClickListener(v -> {
                ActivityJumpUtils.startIntroduceActivity(v.getContext());
            });
            // Clearing the field as well as removing the item keeps getOtherItemCount and
            // getRealItemCount correct; the value 1 is written to the banner preference.
            introHolder.closeButton.setOnClickListener(v -> {
                removeItem(mIntroWelnoNexItem);
                mIntroWelnoNexItem = null;
                SharedUtil.setLong("learn_more_banner_first_shown_time", 1L);
            });
            return;
        }
        if (viewHolder instanceof AddDeviceHolder) {
            AddDeviceHolder addDeviceHolder = (AddDeviceHolder) viewHolder;
            addDeviceHolder.itemView.setOnClickListener(v -> {
                // Passes a new AddDeviceItem, not the stored one, so the listener can tell this
                // click apart only by the item's class.
                mOnItemListener.onItemClick(new AddDeviceItem());
            });
            return;
        }
        // position is the adapter position, so dataPos is the index into mData.
        final int dataPos = position - 1;
        final Holder holder = (Holder) viewHolder;
        // adapter position = data index + 1, because the header sits at position 0
        final DeviceInfo info = mData.get(dataPos);
        final boolean checked = mCheckedIds.contains(info.deviceId);
        final String deviceId = info.deviceId;
        final DeviceStatus deviceStatus = info.status;
        // When no icon is known for the device type the default drawable is used, and it also
        // serves as the error image for remote icons.
        final String deviceIconRes = mDeviceIconRes.get(info.deviceType);
        boolean online = deviceStatus != null && deviceStatus.connectState;
        boolean on = deviceStatus != null && deviceStatus.switchOn;
        boolean reset = deviceStatus != null && deviceStatus.deviceReset;
        boolean showRoom = mShowRoom;
        // A missing status counts as offline, so such a row is dimmed whenever mOfflineShowDisable
        // is set.
        boolean disableContent = mOfflineShowDisable && !online;
        boolean isCurtainDevice = deviceStatus instanceof CurtainDeviceStatus;
        Resources resources = mLayoutInflater.getContext().getResources();
        // These locals are compared against CurtainDeviceStatus.state; UNKNOWN remains for devices
        // that are not curtains.
        int CURTAIN_STATE_UNKNOWN = 0;
        int CURTAIN_STATE_OTHER = 3;
        String txtInfo;
        int curtainProgress = 0;
        int curtainState = CURTAIN_STATE_UNKNOWN;
        holder.iotName = info.iotName;
        if (deviceIconRes != null) {
            holder.icon.setErrorDrawableId(R.drawable.icon_device);
            holder.icon.setImageURI(Uri.parse(deviceIconRes));
        } else {
            holder.icon.setImageResource(R.drawable.icon_device);
        }
        holder.title.setText(info.deviceName);
        // Precedence for curtains: reset, then offline, then opening, then closing, then no trip,
        // then progress 0 shown as off, and otherwise the progress percentage.
        if (isCurtainDevice) {
            curtainProgress = getCurtainProgress(deviceStatus);
            CurtainDeviceStatus status = (CurtainDeviceStatus) deviceStatus;
            curtainState = status.state;
            if (reset) {
                txtInfo = resources.getString(R.string.device_reset_state);
            } else if (!online) {
                txtInfo = resources.getString(R.string.device_offline);
            } else if (curtainState == CurtainDeviceManager.CurtainState.OPEN) {
                txtInfo = resources.getString(R.string.txt_curtain_opening);
            } else if (curtainState == CurtainDeviceManager.CurtainState.CLOSE) {
                txtInfo = resources.getString(R.string.txt_curtain_closing);
            } else if (!status.hasTrip) {
                txtInfo = resources.getString(R.string.txt_curtain_no_trip);
            } else if (curtainProgress == 0) {
                txtInfo = resources.getString(R.string.device_is_off);
            } else {
                txtInfo = resources.getString(R.string.curtain_progress_is, curtainProgress);
            }
        } else if (reset) {
            txtInfo = resources.getString(R.string.device_reset_state);
        } else if (!online) {
            txtInfo = resources.getString(R.string.device_offline);
        } else if (!on) {
            txtInfo = resources.getString(R.string.device_is_off);
        } else {
            txtInfo = resources.getString(R.string.device_brightness_is, deviceStatus.userBrightness);
        }
        if (showRoom) {
            // Status text and room are joined as "status | room".
            holder.room.setText(String.format("%s | %s", txtInfo, info.room));
        } else {
            holder.room.setText(txtInfo);
        }
        boolean selectionMode = mSelectionMode == SELECT_MODE_MULTI
                || (mSelectionMode == SELECT_MODE_SINGLE && checked);
        // The old listener is removed before setChecked so that binding a recycled view does not
        // fire the previous item's callback.
        holder.checked.setOnCheckedChangeListener(null);
        holder.checked.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        holder.checked.setChecked(checked);
        // The listener edits mCheckedIds directly; it does not rebind, so only the listener learns
        // of the change.
        holder.checked.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Log.i(TAG, "onCheckedChanged " + dataPos + " : " + isChecked + ", view=" + buttonView.hashCode());
            if (isChecked) {
                if (deviceId != null && !mCheckedIds.contains(deviceId)) {
                    mCheckedIds.add(deviceId);
                }
            } else {
                mCheckedIds.remove(info.deviceId);
            }
            mOnItemListener.onCheckedChanged();
        });
        Switch switchWidget = holder.switchWidget;
        // The listener is removed for the same reason as the checkbox's, before the checked state
        // is restored.
        switchWidget.setOnCheckedChangeListener(null);
        switchWidget.setVisibility(!selectionMode && !disableContent ? View.VISIBLE : View.GONE);
        // For curtains setChecked is called only when the state equals CURTAIN_STATE_OTHER, and
        // then it reflects switchOn with progress other than 0; in other states the checked value
        // is not touched here.
        if (isCurtainDevice) {
            on = deviceStatus != null && deviceStatus.switchOn && getCurtainProgress(deviceStatus) != 0;
            if (curtainState == CURTAIN_STATE_OTHER) {
                switchWidget.setChecked(on);
            }
        } else {
            switchWidget.setChecked(deviceStatus != null && deviceStatus.switchOn);
        }
        // The toggle is timestamped before the switch is disabled for mCmdGapTime. The position
        // passed to the listener was captured when the row was bound.
        switchWidget.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Long l = mDeviceControlTimes.get(deviceId);
            long last = l != null ? l : 0L;
            long current = SystemClock.elapsedRealtime();
            mDeviceControlTimes.put(deviceId, current);
            Log.i(TAG, "onSwitchChanged pos=" + dataPos + ", id=" + deviceId + " : " + isChecked + ", view=" + switchWidget.hashCode() + ", timeSincePre=" + (current - last));
            disableViewForDuration(buttonView, mCmdGapTime);
            mOnItemListener.onItemSwitchChanged(position, dataPos, info, isChecked);
        });
        Long controlTime = mDeviceControlTimes.get(deviceId);
        long now = SystemClock.elapsedRealtime();
        // A rebind within the gap disables the switch for only the time left. For example, with a
        // 470 ms gap and a toggle 200 ms ago, it stays disabled for 270 ms more.
        if (controlTime != null && controlTime > 0 && now > controlTime && now < controlTime + mCmdGapTime) {
            int remain = (int) (controlTime + mCmdGapTime - now);
            disableViewForDuration(switchWidget, remain);
        } else {
            switchWidget.setEnabled(true);
        }
        holder.contentContainer.setAlpha(disableContent ? 0.5f : 1f);
        holder.itemView.setBackgroundResource(disableContent ? R.drawable.card_round_bg_16dp_disable : R.drawable.card_round_bg_16dp);
        // In MULTI a tap flips the checkbox, whose listener updates mCheckedIds; in SINGLE taps
        // are ignored; otherwise the item is opened through the listener.
        holder.itemView.setOnClickListener(v -> {
            if (mSelectionMode == SELECT_MODE_MULTI) {
                holder.checked.setChecked(!mCheckedIds.contains(info.deviceId));
                return;
            }
            if (mSelectionMode == SELECT_MODE_SINGLE) {
                Log.w(TAG, "onItemClick but in single selection mode!");
                return;
            }
            mOnItemListener.onItemClick(info);
        });
        // The long-press callback is attached only when exactly one real device is listed, not
        // counting the placeholders.
        if (getRealItemCount() == 1) {
            holder.itemView.setOnLongClickListener(v -> {
                mOnItemListener.onOnlyOneItemLongClick(holder);
                return true;
            });
        } else {
            holder.itemView.setOnLongClickListener(null);
        }
    }

    /**
     * A raw progress of 1 is treated as 0, and values are capped at 100: 1 becomes 0, 130 becomes
     * 100, and 45 stays 45. Statuses that are not curtains give 0.
     */
    private int getCurtainProgress(DeviceStatus deviceStatus) {
        int curtainProgress = 0;
        if (deviceStatus instanceof CurtainDeviceStatus) {
            int progress = ((CurtainDeviceStatus) deviceStatus).progress;
            if (progress == 1) {
                progress = 0;
            }
            return Math.min(100, progress);
        }
        return curtainProgress;
    }

    /**
     * The delayed task reaches the view only through a WeakReference, so re-enabling is skipped if
     * the view has already been collected.
     */
    private void disableViewForDuration(View view, int duration) {
        WeakReference<View> viewRef = new WeakReference<>(view);
        view.setEnabled(false);
        view.postDelayed(() -> {
            View v = viewRef.get();
            if (v != null) {
                v.setEnabled(true);
            }
        }, duration);
    }

    // if position is header, return null
    private DeviceInfo getItem(int position) {
        // Returns null for the footer and for any out-of-range position, such as -1 from an
        // unbound holder.
        int dataPos = position - 1;
        return dataPos >= 0 && dataPos < mData.size() ? mData.get(dataPos) : null;
    }

    public int getRealItemCount() {
        // Placeholders are detected by their fields being non-null, so these fields must be kept
        // in step with mData.
        return mData.size() - getOtherItemCount();
    }

    public int getOtherItemCount() {
        int count = 0;
        if (mIntroWelnoNexItem != null) {
            count++;
        }
        if (mAddDeviceItem != null) {
            count++;
        }
        return count;
    }

    @Override
    public int getItemCount() {
        // The count is never below 2: an empty list still shows a header and a footer.
        return mData.size() + 2;
    }

    public int getHeaderPos() {
        return 0;
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    static class FooterHolder extends RecyclerView.ViewHolder {
        public FooterHolder(View itemView) {
            super(itemView);
        }
    }

    static class IntroHolder extends RecyclerView.ViewHolder {
        /**
         * Close control inside the intro banner; its click removes the banner from the list.
         */
        View closeButton;

        public IntroHolder(View itemView) {
            super(itemView);
            closeButton = itemView.findViewById(R.id.iv_close);
        }
    }

    static class AddDeviceHolder extends RecyclerView.ViewHolder {
        public AddDeviceHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Public so that OnItemListener.onOnlyOneItemLongClick can receive it. iotName is copied from
     * the item on each bind.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        View contentContainer;
        RemoteUriImageView icon;
        TextView title;
        TextView room;
        Switch switchWidget;
        CheckBox checked;
        String iotName;

        Holder(View itemView) {
            super(itemView);
            contentContainer = itemView.findViewById(R.id.content_container);
            icon = (RemoteUriImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            room = (TextView) itemView.findViewById(R.id.room);
            switchWidget = (Switch) itemView.findViewById(R.id.switchWidget);
            // The checkbox uses the platform id android.R.id.checkbox, not an app-specific id.
            checked = (CheckBox) itemView.findViewById(android.R.id.checkbox);
        }

    }
}
