/*
 * Turns scanned BLE devices into list items by attaching each device's product config, folding
 * mesh devices of the same scanning group into one item, and dropping repeats. Devices arrive
 * through addData, which takes or looks up a config and copies the display name, icon and product
 * id onto the device. It then tries a mesh merge, then a duplicate check, and only then appends.
 * In folding mode at most mMaxItemCount rows appear and the last one becomes a "more" row
 * described by moreItemBean. setupMoreItem rebuilds moreItemBean when the list is replaced through
 * addDataList or grows by an item.
 */
package com.meizu.smarthome.biz.scan.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.DebugActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.biz.scan.model.ScanDeviceItem;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ScanDeviceAdapter extends MzRecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "SM_AutoScanAdapter";

    /**
     * The mesh group and single node types both inflate the same device row; only the more type
     * uses the more row layout.
     */
    public static final int ITEM_TYPE_MESH_GROUP = 1;
    public static final int ITEM_TYPE_SINGLE_NODE = 2;
    public static final int ITEM_TYPE_ITEM_MORE = 3;

    /**
     * 是否折叠扫描结果列表
     */
    private final boolean mFoldResult;

    /**
     * 最大的item count
     */
    private final int mMaxItemCount;

    /**
     * Number of preview icons in the more row; MoreItemsViewHolder binds exactly this many views,
     * icon0 to icon3.
     */
    private static final int MAX_ICON_SIZE = 4;

    private Context mContext;
    private List<ScanDeviceItem> mData = new ArrayList<>();
    /**
     * Starts empty with a count of 0 and is replaced only once folding applies.
     */
    private MoreItemBean moreItemBean = new MoreItemBean(new ArrayList<>(), 0);
    private LayoutInflater mLayoutInflater;

    /**
     * Unfolded mode: every item gets a row and no more row ever appears.
     */
    public ScanDeviceAdapter(Context context) {
        mContext = context.getApplicationContext();
        mLayoutInflater = LayoutInflater.from(context);
        mFoldResult = false;
        mMaxItemCount = Integer.MAX_VALUE;
    }

    /**
     * Folding mode: once there are maxItemCount or more items, only maxItemCount rows appear and
     * the last one is the more row.
     */
    public ScanDeviceAdapter(Context context, int maxItemCount) {
        mContext = context.getApplicationContext();
        mLayoutInflater = LayoutInflater.from(context);
        mFoldResult = true;
        mMaxItemCount = maxItemCount;
    }

    /**
     * True when an item's main device has the same BLE MAC, or when the item's mesh node list
     * already contains this device by equals.
     */
    private boolean checkExist(MzBleDevice device) {
        for (ScanDeviceItem item : mData) {
            if (Objects.equals(item.getDevice().getBleMac(), device.getBleMac())) {
                return true;
            } else if (item.getMeshNodes().contains(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a mesh-enabled device to the first item whose config has the same scanning group id,
     * then refreshes only that row. An empty group id or "0" counts as no group, so no merge
     * happens.
     */
    private boolean mergeMeshNode(MzBleDevice device, DeviceConfigBean config) {
        if (!device.isMeshEnable()) {
            return false;
        }
        final String scanningGroupId = config.scanningGroupId;
        if (TextUtils.isEmpty(scanningGroupId) || "0".equals(scanningGroupId)) {
            return false;
        }
        for (int i = 0; i < mData.size(); i++) {
            final ScanDeviceItem item = mData.get(i);
            if (Objects.equals(item.getConfig().scanningGroupId, scanningGroupId)) {
                item.addMeshNode(device);
                notifyItemChanged(i);
                return true;
            }
        }
        return false;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void setData(List<ScanDeviceItem> data) {
        // Copies the given list so the caller's later changes do not reach the adapter; null
        // becomes an empty list.
        mData = data != null ? new ArrayList<>(data) : new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * The hidden count and preview icons start at index mMaxItemCount - 1, the slot that the more
     * row itself takes. Example: with a max of 5 and 8 items, count is 8 - 4 = 4 and icons come
     * from indices 4 to 7, capped at four. Below the threshold, or without folding, the old bean
     * is kept.
     */
    private void setupMoreItem() {
        if (!mFoldResult || mData.size() < mMaxItemCount) {
            return;
        }
        final List<String> icons = new ArrayList<>();
        int count = mData.size() - (mMaxItemCount - 1);
        for (int i = mMaxItemCount - 1; i < mData.size(); i++) {
            icons.add(mData.get(i).getIconUrl());
            if (icons.size() >= MAX_ICON_SIZE) {
                break;
            }
        }
        moreItemBean = new MoreItemBean(icons, count);
    }

    public void addData(MzBleDevice device) {
        addData(device, null);
    }

    /**
     * Keeps the passed list itself rather than a copy, so the adapter and the caller share one
     * list that later addData calls append to.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void addDataList(List<ScanDeviceItem> data) {
        mData = data;
        setupMoreItem();
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void addData(MzBleDevice device, @Nullable DeviceConfigBean config) {
        // Without a given config, a lookup is made from the device's name, MAC, sub type and
        // pid/SKU; a null result drops the device with a warning.
        DeviceConfigBean deviceConfigBean = config != null ? config :
                DeviceConfigLoader.getByIotType("1",
                        device.getIotName(),
                        device.getBleMac(),
                        device.getSubDeviceType(),
                        device.getPidSku());
        if (deviceConfigBean == null) {
            LogUtil.w(TAG, device.getBleMac() + " - skip add device when config is null!");
            return;
        }
        // The auto scan name wins over the plain name when it is non-empty. These fields are set
        // before the merge, so a merged node carries the same name, icon and product id as a new
        // item would.
        device.setDeviceName(!TextUtils.isEmpty(deviceConfigBean.autoScanName) ? deviceConfigBean.autoScanName : deviceConfigBean.name);
        device.setIconUrl(deviceConfigBean.iconUrl);
        device.setProductId(deviceConfigBean.getProductId());
        if (mergeMeshNode(device, deviceConfigBean)) {
            LogUtil.i(TAG, device.getBleMac() + " - skip add device when merged mesh group.");
            return;
        }
        if (checkExist(device)) {
            LogUtil.i(TAG, device.getBleMac() + " - skip add device when this device was existed.");
            return;
        }
        LogUtil.i(TAG, device.getBleMac() + " - add succeed");
        final ScanDeviceItem item = new ScanDeviceItem(device, deviceConfigBean);
        // A full refresh follows rather than an insert notify, because an added item can also
        // change the more row.
        mData.add(item);
        setupMoreItem();
        notifyDataSetChanged();
    }

    public void clearData() {
        setData(new ArrayList<>());
    }

    public List<ScanDeviceItem> getData() {
        return mData;
    }

    /**
     * Position indexes mData directly; in folding mode the more row's position maps to the first
     * hidden item.
     */
    public ScanDeviceItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public int getItemCount() {
        if (mFoldResult && mData.size() >= mMaxItemCount) {
            return mMaxItemCount;
        }
        return mData.size();
    }

    /**
     * The last row becomes the more row only when folding is on and the list has reached its cap.
     * Example: a max of 5 with 8 items gives 5 rows, and position 4 is the more row. Other rows
     * are typed by whether their main device has mesh enabled.
     */
    @Override
    public int getItemViewType(int position) {
        if (mFoldResult && position + 1 >= mMaxItemCount
                && position == getItemCount() - 1) {
            return ITEM_TYPE_ITEM_MORE;
        }
        return getItem(position).getDevice().isMeshEnable() ? ITEM_TYPE_MESH_GROUP : ITEM_TYPE_SINGLE_NODE;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ScanDeviceViewHolder) {
            ScanDeviceViewHolder scanDeviceViewHolder = (ScanDeviceViewHolder) holder;
            final ScanDeviceItem item = getItem(position);
            if (!TextUtils.isEmpty(item.getIconUrl())) {
                scanDeviceViewHolder.icon.setErrorDrawableId(R.drawable.icon_device);
                scanDeviceViewHolder.icon.setImageURI(Uri.parse(item.getIconUrl()));
            } else {
                scanDeviceViewHolder.icon.setImageResource(R.drawable.icon_device);
            }
            // A mesh item with more than one node shows the group name and node count instead of a
            // name and MAC.
            if (item.isMeshEnable() && item.getMeshNodeCount() > 1) {
                final String groupName = item.getConfig().groupName;
                scanDeviceViewHolder.name.setText(groupName);
                scanDeviceViewHolder.summary.setVisibility(View.GONE);
                scanDeviceViewHolder.meshNodeCountView.setText(String.valueOf(item.getMeshNodeCount()));
                scanDeviceViewHolder.meshNodeCountView.setVisibility(View.VISIBLE);
            } else {
                scanDeviceViewHolder.name.setText(item.getName());
                scanDeviceViewHolder.summary.setVisibility(View.VISIBLE);
                scanDeviceViewHolder.summary.setText("MAC: " + item.getDevice().getBleMac());
                scanDeviceViewHolder.meshNodeCountView.setVisibility(View.GONE);
            }
            final boolean showFactoryMode = DebugActivity.showFactoryMode() && item.getDevice().isFactoryMode();
            // INVISIBLE rather than GONE keeps the mark's space in the row layout.
            scanDeviceViewHolder.factoryModeView.setVisibility(showFactoryMode ? View.VISIBLE : View.INVISIBLE);
        } else if (holder instanceof MoreItemsViewHolder) {
            MoreItemsViewHolder moreItemsViewHolder = (MoreItemsViewHolder) holder;
            final MoreItemBean data = moreItemBean;
            final int count = data.count;
            final int iconSize = data.iconUrls.size();
            // Walks all four slots and hides those beyond the collected URLs, so a recycled row
            // never keeps stale icons.
            for (int i = 0; i < MAX_ICON_SIZE; i++) {
                if (i < iconSize) {
                    moreItemsViewHolder.icons[i].setVisibility(View.VISIBLE);
                    final String iconUrl = moreItemBean.iconUrls.get(i);
                    if (!TextUtils.isEmpty(iconUrl)) {
                        moreItemsViewHolder.icons[i].setErrorDrawableId(R.drawable.icon_device);
                        moreItemsViewHolder.icons[i].setImageURI(Uri.parse(iconUrl));
                    } else {
                        moreItemsViewHolder.icons[i].setImageResource(R.drawable.icon_device);
                    }
                } else {
                    moreItemsViewHolder.icons[i].setVisibility(View.INVISIBLE);
                }
            }
            final TextView text = moreItemsViewHolder.moreText;
            // The hidden count goes into the view-more string with a leading space.
            text.setText(text.getContext().getString(R.string.txt_view_more_device, " " + count));
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (ITEM_TYPE_ITEM_MORE == viewType) {
            View view = mLayoutInflater.inflate(R.layout.item_scanned_more_device, parent, false);
            return new MoreItemsViewHolder(view);
        } else {
            View view = mLayoutInflater.inflate(R.layout.item_scanned_device, parent, false);
            return new ScanDeviceViewHolder(view);
        }
    }

    static class ScanDeviceViewHolder extends RecyclerView.ViewHolder {
        final RemoteUriImageView icon;
        final TextView name;
        final TextView summary;
        final View factoryModeView;
        final TextView meshNodeCountView;

        ScanDeviceViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.text);
            summary = view.findViewById(R.id.summary);
            factoryModeView = view.findViewById(R.id.v_factory_mode);
            meshNodeCountView = view.findViewById(R.id.tv_mesh_node_count);
        }
    }

    static class MoreItemsViewHolder extends RecyclerView.ViewHolder {
        final RemoteUriImageView[] icons = new RemoteUriImageView[MAX_ICON_SIZE];
        final TextView moreText;

        MoreItemsViewHolder(View view) {
            super(view);
            icons[0] = view.findViewById(R.id.icon0);
            icons[1] = view.findViewById(R.id.icon1);
            icons[2] = view.findViewById(R.id.icon2);
            icons[3] = view.findViewById(R.id.icon3);
            moreText = view.findViewById(R.id.moreTxt);
            view.setTag(ITEM_TYPE_ITEM_MORE);
        }
    }

    /**
     * Holds up to MAX_ICON_SIZE preview URLs and the number of hidden items, counting the one that
     * the more row replaces.
     */
    public static class MoreItemBean {
        /**
         * 图标地址集合
         */
        final List<String> iconUrls;

        /**
         * More按钮的数字
         */
        final int count;

        public MoreItemBean(List<String> iconUrls, int count) {
            this.iconUrls = iconUrls;
            this.count = count;
        }
    }
}
