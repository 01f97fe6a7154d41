/*
 * Drives a RecyclerView list of rooms whose positions are a header spacer at 0, one row per entry
 * of mData, and a footer spacer at the end, so each data index is the adapter position minus one.
 * setData copies the rooms and the device map and appends one trailing placeholder bean: either
 * the add-room tile or the empty-state prompt. getItemViewType then picks a holder from each
 * bean's class and def flag. Rows follow one shared selection mode (none, single or multi), which
 * binding, row clicks and checkbox listeners all read. Checkbox changes write into
 * RoomBean.checked before the OnItemListener is told, and each room id keeps the background colour
 * it first got.
 */
package com.meizu.smarthome.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.RoomBean;
import com.meizu.smarthome.biz.ir.IrResourceManager;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@SuppressLint("LogNotTimber")
public class HomeRoomAdapter extends MzRecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "SM_HomeRoomAdapter";

    private final LayoutInflater mLayoutInflater;
    /**
     * Receives row clicks, add-tile and add-device taps, and every checkbox change made through a
     * bound row.
     */
    private final OnItemListener mOnItemListener;

    /* 用来给房间分配背景 */
    private static final Drawable[] BACKGROUNDS = new Drawable[5];
    /**
     * Field selector for updateRoomInfo, and the only one it acts on.
     */
    public static final int FIELD_ROOM_NAME = 1;

    /**
     * NORMAL and DEF_ROOM both inflate item_room; DEF_ROOM is chosen when bean.def == 1, ADD for
     * the AddRoomBean2 tile, ADD_ROOM for the EmptyRoomBean prompt, HEADER and FOOTER for the
     * fixed spacers.
     */
    private static final int ITEM_TYPE_NORMAL = 0;
    private static final int ITEM_TYPE_DEF_ROOM = 1;
    private static final int ITEM_TYPE_ADD = 2;
    private static final int ITEM_TYPE_ADD_ROOM = 3;
    private static final int ITEM_TYPE_HEADER = 4;
    private static final int ITEM_TYPE_FOOTER = 5;

    /**
     * Stored in mSelectionMode; the start and close methods move between these values.
     */
    private static final int SELECT_MODE_NONE = 0;
    private static final int SELECT_MODE_SINGLE = 1;
    private static final int SELECT_MODE_MULTI = 2;

    /**
     * Number of device icon slots per room card; Holder.devices is sized by it and binding fills
     * at most this many icons.
     */
    private static final int SHOW_DEVICE_COUNT_PER_ROOM = 4;

    /**
     * Click and checkbox lambdas read this when they fire, not when they were bound, so a mode
     * change takes effect on their next tap even before a rebind.
     */
    private int mSelectionMode;
    /**
     * Next colour slot to hand out; it only increases, so rooms get colours in the order they are
     * first bound, e.g. the first bound room gets slot 0 (room_round_bg_2) and the sixth wraps
     * back to slot 0.
     */
    private long mColorIndex;
    /**
     * Colour slot per roomId, so a room keeps its background across rebinds, moves and reorder;
     * entries are never removed.
     */
    private final LongSparseArray<Long> mColorIndexMap = new LongSparseArray<>();
    /**
     * Rooms plus one trailing placeholder bean; adapter position = index + 1.
     */
    private List<RoomBean> mData = new ArrayList<>();
    /**
     * Device id to info, used when binding to choose each device icon.
     */
    private Map<String, DeviceInfo> mDeviceInfoMap = new HashMap<>();

    /**
     * Applied to the plain header and footer spacer views each time they are bound.
     */
    private int mHeaderHeight;
    private int mFooterHeight;

    /**
     * Constructor
     *
     * @param context       context
     * @param onItemListener listener
     */
    public HomeRoomAdapter(Context context, OnItemListener onItemListener) {
        mLayoutInflater = LayoutInflater.from(context);

        mOnItemListener = onItemListener;

        // BACKGROUNDS is static, so only the first adapter built loads the drawables from its
        // context; later adapters reuse the same Drawable objects. Slots 0 to 3 hold bg_2 to bg_5
        // and slot 4 holds bg_1.
        if (BACKGROUNDS[0] == null) {
            BACKGROUNDS[0] = ContextCompat.getDrawable(context, R.drawable.room_round_bg_2);
            BACKGROUNDS[1] = ContextCompat.getDrawable(context, R.drawable.room_round_bg_3);
            BACKGROUNDS[2] = ContextCompat.getDrawable(context, R.drawable.room_round_bg_4);
            BACKGROUNDS[3] = ContextCompat.getDrawable(context, R.drawable.room_round_bg_5);
            BACKGROUNDS[4] = ContextCompat.getDrawable(context, R.drawable.room_round_bg_1);
        }
    }

    /**
     * 根据RecyclerView中的位置，获取对应的item data
     *
     * @param res RecyclerView的位置，减1后为mData中的索引，因为RecyclerView有个Header，占了第0位。
     * @return 对应位置的item data
     */
    private RoomBean getItem(int res) {
        // Shifts past the header: position 1 gives mData[0], position 0 gives index -1 and the
        // footer position gives index mData.size(), both returning null.
        res = res - 1;
        return res >= 0 && res < mData.size() ? mData.get(res) : null;
    }

    /**
     * 关闭任何选择模式
     */
    @SuppressLint("NotifyDataSetChanged")
    public void closeAnySelectionMode() {
        // Only acts when a mode is active; it clears every bean's checked flag, then a full
        // refresh hides checkboxes and undoes the multi-mode dimming.
        if (mSelectionMode != SELECT_MODE_NONE) {
            mSelectionMode = SELECT_MODE_NONE;
            for (int i = 0; i < mData.size(); i++) {
                RoomBean bean = mData.get(i);
                bean.checked = false;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 关闭单选模式
     *
     * @param holder ViewHolder
     */
    public void closeSingleSelectionMode(Holder holder) {
        if (mSelectionMode == SELECT_MODE_NONE || holder == null) {
            return;
        }
        // Other rows keep their current views; only this holder is rebound, by calling
        // onBindViewHolder directly instead of notifying.
        mSelectionMode = SELECT_MODE_NONE;
        // A holder not currently laid out reports -1 here, which getItem maps to null, so only the
        // mode changes.
        final int adapterPosition = holder.getAdapterPosition();
        RoomBean roomBean = getItem(adapterPosition);
        if (roomBean != null && roomBean.checked) {
            roomBean.checked = false;
            onBindViewHolder(holder, adapterPosition);
        }
    }

    /**
     * 删除指定ID的房间
     *
     * @param fromDels 要删除的房间ID
     */
    @SuppressLint("NotifyDataSetChanged")
    public void deleteRoomIds(List<Long> fromDels) {
        // Aliases mData, so rows are removed in place without rebuilding the list.
        List<RoomBean> beanListNow = mData;
        int size = beanListNow.size();
        // Walks backwards so removing index i never shifts entries still to be checked, and each
        // notifyItemRemoved(i + 1) names a position that is current at that moment.
        for (int i = size - 1; i >= 0; i--) {
            RoomBean bean = beanListNow.get(i);
            boolean remove = false;
            // Linear scan of the ids to delete; a duplicate id does no harm because the first
            // match breaks out.
            for (Long roomId: fromDels) {
                if (roomId == bean.roomId) {
                    remove = true;
                    break;
                }
            }
            if (remove) {
                beanListNow.remove(i);
                notifyItemRemoved(i + 1);
            }
        }
        // A full refresh follows the per-row removals only when the count crosses between one
        // entry and more than one, e.g. 2 to 1 but not 3 to 2; the trailing placeholder is
        // counted, and it is not replaced here, only by setData.
        if ((size > 1) != (beanListNow.size() > 1)) {
            notifyDataSetChanged();
        }
    }

    /**
     * 获取选中的房间列表
     *
     * @return 选中的房间列表
     */
    @NonNull
    public List<RoomBean> getCheckedBeanList() {
        List<RoomBean> checkedList = new ArrayList<>();
        for (RoomBean bean : mData) {
            if (bean.checked) {
                checkedList.add(bean);
            }
        }
        return checkedList;
    }

    /**
     * 获取已选中的房间数量
     *
     * @return 已选中的房间数量
     */
    public int getCheckedCount() {
        int checked = 0;
        for (RoomBean it : mData) {
            checked += it.checked ? 1 : 0;
        }
        return checked;
    }

    /**
     * 获取底部栏高度
     *
     * @return 底部栏高度
     */
    public int getFooterHeight() {
        return mFooterHeight;
    }

    /**
     * 获取MzRecyclerView的尾部的位置
     *
     * @return RecyclerView的尾部的位置
     */
    public int getFooterPos() {
        // With n entries in mData the footer sits at n + 1.
        return getItemCount() - 1;
    }

    /**
     * 获取自定义顶部栏高度
     *
     * @return 顶部栏高度
     */
    public int getHeaderHeight() {
        return mHeaderHeight;
    }

    /**
     * 获取自定义顶部栏即MzRecyclerView的顶部位置（永远是0，占了一个item）
     *
     * @return MzRecyclerView的顶部的位置（0）
     */
    public int getHeaderPos() {
        return 0;
    }

    @Override
    public int getItemCount() {
        // Example: two rooms plus the placeholder make 3 entries and 5 positions (0 header, 1 to 3
        // entries, 4 footer).
        return mData.size() + 2 /* Header & Footer */;
    }

    @Override
    public int getItemViewType(int position) {
        // Header and footer are tested first because getItem returns null for them; positions in
        // between always resolve to a bean.
        if (position == getHeaderPos()) {
            return ITEM_TYPE_HEADER;
        }
        if (position == getFooterPos()) {
            return ITEM_TYPE_FOOTER;
        }
        RoomBean bean = getItem(position);
        if (bean instanceof AddRoomBean2) {
            return ITEM_TYPE_ADD;
        }
        if (bean instanceof EmptyRoomBean) {
            return ITEM_TYPE_ADD_ROOM;
        }
        if (bean.def == 1) {
            return ITEM_TYPE_DEF_ROOM;
        }
        return ITEM_TYPE_NORMAL;
    }

    /**
     * 获取房间顺序
     *
     * @return 按当前顺序排列的房间ID列表
     */
    @NonNull
    public ArrayList<Long> getOrder() {
        // Placeholder beans are skipped, so the size equals the real room count; reorder checks
        // its input against this size.
        ArrayList<Long> list = new ArrayList<>();
        for (RoomBean it : mData) {
            if (it instanceof AddRoomBean2 || it instanceof EmptyRoomBean) {
                continue;
            }
            list.add(it.roomId);
        }
        return list;
    }

    /**
     * 获取可见Item的真实数量，去除掉无设备的默认房间
     *
     * @return 可见Item的真实数量
     */
    public int getRealVisibleItemCount() {
        int res = 0;
        for (RoomBean b : mData) {
            // Counts every entry except a default room with no devices, which binding hides with
            // GONE; placeholders count whenever their def is not 1.
            res += b.def != 1 || b.deviceList.size() > 0 ? 1 : 0;
        }
        return res;
    }

    /**
     * 判断是否为多选模式
     *
     * @return true: 多选模式
     */
    public boolean isMultiSelectionMode() {
        return mSelectionMode == SELECT_MODE_MULTI;
    }

    /**
     * 判断指定位置是否被选中
     *
     * @param position 指定位置
     * @return true 被选中
     */
    public boolean isPositionChecked(int position) {
        // Header, footer and out-of-range positions give null and so report false.
        RoomBean roomBean = getItem(position);
        return roomBean != null && roomBean.checked;
    }

    /**
     * 当前是否是单选模式
     *
     * @return true:单选模式
     */
    public boolean isSingleSelectionMode() {
        return mSelectionMode == SELECT_MODE_SINGLE;
    }

    /**
     * 移动房间
     *
     * @param fromPos 从房间的fromPos位置
     * @param toPos   到房间的toPos位置
     * @return 是否移动成功
     */
    public boolean move(int fromPos, int toPos) {
        // Converts to data indices; both must fall inside mData, which includes the trailing
        // placeholder slot.
        fromPos -= 1;
        toPos -= 1;
        if (mData == null || fromPos < 0 || toPos < 0 || fromPos >= mData.size() || toPos >= mData.size()) {
            return false;
        }
        // Removing first and then inserting at toPos leaves the room at final index toPos whether
        // it moves up or down, e.g. move(1, 3) takes mData[0] to index 2 and notifies 1 to 3.
        mData.add(toPos, mData.remove(fromPos));
        notifyItemMoved(fromPos + 1, toPos + 1);
        return true;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        int roomIndex = pos - 1;
        if (holder instanceof HeaderHolder) {
            // Spacer height is set on every bind, which is how setHeaderHeight and setFooterHeight
            // take effect through notifyItemChanged.
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    mHeaderHeight));
            return;
        } else if (holder instanceof FooterHolder) {
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    mFooterHeight));
            return;
        } else if (holder instanceof AddRoomHolder) {
            AddRoomHolder viewHolder = (AddRoomHolder) holder;
            viewHolder.itemView.setOnClickListener(view -> mOnItemListener.onAddItemClick());
            // The add tile is only dimmed in multi mode; its click still reaches onAddItemClick.
            viewHolder.title.setAlpha(mSelectionMode == SELECT_MODE_MULTI ? 0.5f : 1.0f);
            return;
        } else if (holder instanceof EmptyRoomHolder) {
            holder.itemView.setOnClickListener(view -> {
                if (Objects.nonNull(mOnItemListener)) {
                    mOnItemListener.onAddItemClick();
                }
            });
            return;
        }


        Context context = mLayoutInflater.getContext();

        // 1、初始化各种视图
        final Holder viewHolder = (Holder) holder;
        // Only Holder and DefRoomHolder reach this point, so roomIndex is a real room entry.
        final RoomBean bean = mData.get(roomIndex);
        final int deviceCount = bean.deviceList.size();

        // A default room with no devices collapses entirely, matching what getRealVisibleItemCount
        // leaves out.
        viewHolder.itemContainer.setVisibility(deviceCount <= 0 && bean.def == 1 ? View.GONE : View.VISIBLE);
        // Default rooms are dimmed in multi mode because they cannot be selected there.
        viewHolder.contentContainer.setAlpha(bean.def == 1 && mSelectionMode == SELECT_MODE_MULTI ? 0.5f : 1.0f);
        viewHolder.title.setText(bean.name);

        String labelText;
        if (deviceCount <= 0) {
            labelText = context.getString(R.string.no_device_added);
        } else {
           // Plural resource picks the singular or plural wording and fills in the count.
           labelText = context.getResources().getQuantityString(R.plurals.device_count_is, deviceCount, deviceCount);
        }
        viewHolder.label.setText(labelText);

        // Removing the listener first stops setChecked on a recycled checkbox from firing the
        // previous bean's listener and writing its checked flag or calling onCheckedChanged.
        viewHolder.checked.setOnCheckedChangeListener(null);
        // Visibility left over from the recycled view's last bind is the before state; the label
        // slide only runs when visibility actually changes.
        boolean isWasChecked = viewHolder.checked.getVisibility() == View.VISIBLE;
        // Checkbox shows for every non-default room in multi mode, and in single mode only for the
        // checked room.
        boolean isCheckedChecked = bean.def != 1 && (mSelectionMode == SELECT_MODE_MULTI || (mSelectionMode == SELECT_MODE_SINGLE && bean.checked));
        viewHolder.checked.setVisibility(isCheckedChecked ? View.VISIBLE : View.GONE);
        viewHolder.checked.setChecked(bean.checked);
        if (isWasChecked != isCheckedChecked) {
            final View desc = viewHolder.label;
            final Object descTag = desc.getTag();
            // A slide still running from an earlier bind is cancelled through the view tag so two
            // animators never drive the same label.
            if (descTag instanceof Animator) {
                desc.setTag(null);
                ((Animator) descTag).cancel();
            }
            // Runs only in multi mode and not for a checkbox appearing already checked; the label
            // starts one checkbox width right (appearing) or left (disappearing) and eases to 0 in
            // 100 ms, e.g. with a 40 px dimension it slides from 40 to 0.
            if (mSelectionMode == SELECT_MODE_MULTI && (!isCheckedChecked || !bean.checked)) {
                int offset = context.getResources().getDimensionPixelSize(R.dimen.room_check_box_and_margin_start);
                offset = isCheckedChecked ? offset : -offset;
                ObjectAnimator animator = ObjectAnimator.ofFloat(desc, View.TRANSLATION_X, offset, 0);
                animator.setDuration(100);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.start();
                desc.setTag(animator);
            }
        }

        // 2、设置房间item的背景
        Long colorIndex = mColorIndexMap.get(bean.roomId);
        if (colorIndex == null) {
            colorIndex = mColorIndex++;
            mColorIndexMap.put(bean.roomId, colorIndex);
        }
        // Slot is the index modulo 5, e.g. index 7 gives slot 2, room_round_bg_4.
        Drawable drawable = BACKGROUNDS[(int) (colorIndex % BACKGROUNDS.length)];
        viewHolder.itemContainer.setBackground(drawable);



        // 3、遍历每个设备
        for (int k = 0; k < viewHolder.devices.length; k++) {
            RemoteUriImageView deviceIcon = viewHolder.devices[k];
            // With no devices, slot 0 becomes the add-device button and the other slots fall
            // through to the hidden branch.
            if (k == 0 && deviceCount <= 0) {
                deviceIcon.setImageResource(R.drawable.ic_room_item_add_device);
                deviceIcon.setVisibility(View.VISIBLE);
                deviceIcon.setOnClickListener(view -> {
                    if (mSelectionMode == SELECT_MODE_MULTI) {
                        Log.i(TAG, "onClick addDevice btn in room item. In SELECT_MODE_MULTI, bean=" + bean);
                        // Toggling the checkbox fires the listener set at the end of binding,
                        // which stores the new value in the bean.
                        viewHolder.checked.setChecked(!bean.checked);
                    } else if (mSelectionMode == SELECT_MODE_SINGLE) {
                        Log.i(TAG, "onClick addDevice btn in room item. In SELECT_MODE_SINGLE, bean=" + bean);
                    } else {
                        Log.i(TAG, "onClick addDevice btn in room item: " + bean + ", Not selection mode: " + mSelectionMode);
                        mOnItemListener.onAddDeviceFromRoom(bean);
                    }
                });
            } else if (k >= deviceCount) {
                // INVISIBLE keeps the slot's space in the row, and setClickable(false) stops a
                // recycled view that last served as the add-device button from reacting to taps.
                deviceIcon.setImageURI(null);
                deviceIcon.setVisibility(View.INVISIBLE);
                deviceIcon.setClickable(false);
            } else {
                String did = bean.deviceList.get(k);
                DeviceInfo deviceInfo = mDeviceInfoMap.get(did);
                // IR remotes get a bundled icon by device type; other devices load the configured
                // icon URL with icon_device as the error image, or icon_device directly when there
                // is no URL.
                if (deviceInfo != null && deviceInfo.isIrRemote) {
                    int iconRes = IrResourceManager.getRemoteIcon(deviceInfo.deviceType);
                    deviceIcon.setImageResource(iconRes);
                } else {
                    final DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(mDeviceInfoMap.get(did));
                    if (deviceConfig != null && deviceConfig.iconUrl != null) {
                        deviceIcon.setErrorDrawableId(R.drawable.icon_device);
                        deviceIcon.setImageURI(Uri.parse(deviceConfig.iconUrl));
                    } else {
                        deviceIcon.setImageResource(R.drawable.icon_device);
                    }
                }
                deviceIcon.setVisibility(View.VISIBLE);
                deviceIcon.setClickable(false);
            }
        }

        // 4、点击某个房间后
        viewHolder.itemContainer.setOnClickListener(view -> {
            if (mSelectionMode == SELECT_MODE_MULTI) {
                if (bean.def == 1) {
                    Log.i(TAG, "Can't select def room!");
                } else {
                    // Goes through the checkbox rather than the bean so its change listener
                    // updates bean.checked and calls onCheckedChanged.
                    viewHolder.checked.setChecked(!bean.checked);
                }
            } else if (mSelectionMode == SELECT_MODE_SINGLE) {
                Log.w(TAG, "onItemClick but in single selection mode!");
            } else {
                mOnItemListener.onItemClick(bean);
            }
        });

        // 5、某个房间被选中
        viewHolder.checked.setOnCheckedChangeListener((view, isChecked) -> {
            Log.i(TAG, "onCheckedChanged " + roomIndex + " : " + isChecked + ", view=" + view.hashCode());
            // Writes into the shared bean, which is what getCheckedBeanList and getCheckedCount
            // read.
            bean.checked = isChecked;
            mOnItemListener.onCheckedChanged();
        });
    }

    // 1、创建ViewHolder
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Default and normal rooms share one layout; DefRoomHolder is a Holder, so binding treats
        // both the same.
        if (viewType == ITEM_TYPE_DEF_ROOM) {
            View v = mLayoutInflater.inflate(R.layout.item_room, parent, false);
            return new DefRoomHolder(v);
        } else if (viewType == ITEM_TYPE_ADD) {
            View v = mLayoutInflater.inflate(R.layout.item_add_room, parent, false);
            return new AddRoomHolder(v);
        } else if (viewType == ITEM_TYPE_ADD_ROOM) {
            View v = mLayoutInflater.inflate(R.layout.layout_please_add_room, parent, false);
            return new EmptyRoomHolder(v);
        } else if (viewType == ITEM_TYPE_HEADER) {
            // Header and footer are bare Views; their height comes from onBindViewHolder.
            return new HeaderHolder(new View(mLayoutInflater.getContext()));
        } else if (viewType == ITEM_TYPE_FOOTER) {
            return new FooterHolder(new View(mLayoutInflater.getContext()));
        } else {
            View v = mLayoutInflater.inflate(R.layout.item_room, parent, false);
            return new Holder(v);
        }
    }

    /**
     * 按指定顺序重新排列房间
     *
     * @param newOrder 传入的新顺序
     */
    public void reorder(List<Long> newOrder) {
        List<RoomBean> data = mData;
        // newOrder must have exactly as many entries as getOrder returns, leaving out the trailing
        // bean appended by setData. Rooms are collected in newOrder's order: an id not found adds nothing, a
        // duplicate id adds the room twice, and setData appends a fresh trailing bean to the
        // result.
        if (newOrder == null || newOrder.size() != getOrder().size()) {
            Log.w(TAG, "reorder size doesn't match. newOrder.size=" + (newOrder == null ? 0 : newOrder.size())
                    + ", data.size=" + data.size());
            return;
        }
        // For each id in newOrder it scans the whole list; mDeviceInfoMap is passed back so icons
        // keep resolving after setData copies it again.
        ArrayList<RoomBean> res = new ArrayList<>(data.size());
        for (Long rid : newOrder) {
            for (RoomBean n : data) {
                if (Objects.equals(n.roomId, rid)) {
                    res.add(n);
                }
            }
        }
        setData(res, mDeviceInfoMap);
    }

    /**
     * 给适配器设置数据，包括房间信息和设备信息
     *
     * @param roomBeanLists 房间信息
     * @param deviceInfos   设备信息
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<RoomBean> roomBeanLists, Map<String, DeviceInfo> deviceInfos) {
        // Copies the caller's list so appending the placeholder and later moves or removals do not
        // touch it; the beans themselves are shared, so checked flags still land in the caller's
        // objects.
        mData = roomBeanLists != null ? new ArrayList<>(roomBeanLists) : new ArrayList<>();
        // Placeholder choice: no rooms gives the prompt; one room gives the add tile only if it
        // has the literal default-room name and at least one device, otherwise the prompt; two or
        // more rooms always give the add tile.
        if (mData.size() == 1) {
            // 默认房间名
            String defRoomName = "未分配";
            RoomBean roomBean = mData.get(0);
            if (defRoomName.equals(roomBean.name) && !roomBean.deviceList.isEmpty()) {
                mData.add(new AddRoomBean2());
            } else {
                mData.add(new EmptyRoomBean());
            }
        } else if (mData.isEmpty()) {
            mData.add(new EmptyRoomBean());
        } else {
            mData.add(new AddRoomBean2());
        }
        // Copied, so later changes to the caller's map are not seen until the next setData.
        mDeviceInfoMap = deviceInfos != null ? new HashMap<>(deviceInfos) : new HashMap<>();
        notifyDataSetChanged();
    }

    /**
     * 设置底部工具栏高度
     *
     * @param height 工具栏高度
     */
    public void setFooterHeight(int height) {
        // Only a changed height rebinds the footer, which is where the new height gets applied.
        if (mFooterHeight != height) {
            mFooterHeight =  height;
            notifyItemChanged(getFooterPos());
        }
    }

    /**
     * 设置自定义顶部栏的高度
     *
     * @param height 顶部栏高度
     */
    public void setHeaderHeight(int height) {
        if (mHeaderHeight != height) {
            mHeaderHeight = height;
            notifyItemChanged(getHeaderPos());
        }
    }

    /**
     * 开始进入选择多个房间模式
     */
    @SuppressLint("NotifyDataSetChanged")
    public void startMultiSelectionMode() {
        if (mSelectionMode == SELECT_MODE_MULTI) {
            // do nothing
        } else {
            // Full refresh so every non-default row shows its checkbox and default rooms are
            // dimmed.
            mSelectionMode = SELECT_MODE_MULTI;
            notifyDataSetChanged();
        }
    }

    /**
     * 开启单选模式
     *
     * @param holder ViewHolder
     */
    public void startSingleSelectionMode(Holder holder) {
        if (mSelectionMode == SELECT_MODE_SINGLE || holder == null) {
            return;
        }
        // Marks the held row checked and rebinds only that holder so its checkbox appears; a
        // holder with no current position (-1) just switches the mode.
        mSelectionMode = SELECT_MODE_SINGLE;
        int adapterPosition = holder.getAdapterPosition();
        RoomBean roomBean = getItem(adapterPosition);
        if (roomBean != null && !roomBean.checked) {
            roomBean.checked = true;
            onBindViewHolder(holder, adapterPosition);
        }
    }

    /**
     * 更新房间数据
     *
     * @param roomId      目标房间的ID
     * @param field       房间数据的字段名，目前是房间名
     * @param value       房间名的值
     */
    public void updateRoomInfo(long roomId, int field, Object value) {
        RoomBean beanFound = null;
        int index = -1;
        // The first entry with a matching id wins; its adapter position is index + 1 because of
        // the header.
        for (int i = 0; i < mData.size(); i++) {
            RoomBean bean = mData.get(i);
            if (roomId == bean.roomId) {
                beanFound = bean;
                index = i;
                break;
            }
        }
        if (beanFound != null) {
            if (field == FIELD_ROOM_NAME) {
                // value must be a String (or null) for FIELD_ROOM_NAME. Any other field leaves the
                // bean unchanged, but the row is still rebound.
                beanFound.name = (String) value;
            }
            notifyItemChanged(index + 1);
        }
    }

    /**
     * Row clicks and add-device taps reach it only when no selection mode is active;
     * onCheckedChanged fires after the bean's flag is updated.
     */
    public interface OnItemListener {
        void onAddDeviceFromRoom(RoomBean roomBean);

        void onAddItemClick();

        void onCheckedChanged();

        void onItemClick(RoomBean roomBean);
    }

    /**
     * Views are found once per inflated row; binding then reuses them for whatever room the row
     * shows.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        View itemContainer;
        View contentContainer;
        TextView title;
        /** 没有设备时显示未添加设备的提示，有设备时显示设备数量 */
        TextView label;
        CheckBox checked;
        /**
         * The constructor fills exactly four slots by id, so this size and the layout's device
         * views must stay in step.
         */
        RemoteUriImageView[] devices = new RemoteUriImageView[SHOW_DEVICE_COUNT_PER_ROOM];

        public Holder(@NonNull View itemView) {
            super(itemView);

            itemContainer = itemView.findViewById(R.id.item_container);
            // The content container is looked up inside the item container, not the whole row.
            contentContainer = itemContainer.findViewById(R.id.content_container);

            title = itemView.findViewById(R.id.title);
            label = itemView.findViewById(R.id.label);
            // The checkbox uses the platform android.R.id.checkbox id.
            checked = itemView.findViewById(android.R.id.checkbox);

            devices[0] = itemView.findViewById(R.id.device_0);
            devices[1] = itemView.findViewById(R.id.device_1);
            devices[2] = itemView.findViewById(R.id.device_2);
            devices[3] = itemView.findViewById(R.id.device_3);
        }
    }

    /**
     * Gives default-room rows their own view type and so their own pool of recycled views; binding
     * handles it as a plain Holder.
     */
    public static class DefRoomHolder extends Holder {
        public DefRoomHolder(View v) {
            super(v);
        }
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

    /**
     * Title is kept so binding can dim the add tile in multi mode.
     */
    static class AddRoomHolder extends RecyclerView.ViewHolder {
        TextView title;

        AddRoomHolder(View v) {
            super(v);

            title = v.findViewById(R.id.title);
        }
    }

    static class EmptyRoomHolder extends RecyclerView.ViewHolder {

        public EmptyRoomHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Marker bean appended by setData when there are rooms; getItemViewType maps it to the add
     * tile.
     */
    static class AddRoomBean2 extends RoomBean {
    }

    /**
     * Marker bean for the empty-state prompt; its row sends clicks to onAddItemClick.
     */
    static class EmptyRoomBean extends RoomBean {

    }

}
