/*
 * Shows BLE-scanned smart-home devices in a RecyclerView and folds mesh-capable nodes into group
 * rows. Device beans arrive through addBleAdvData or addDataList, and mesh advertisements arrive
 * through addMeshAdvData or addMeshAdvList. sortMeshNode joins pending mesh devices in mMeshData
 * with their advertisement by matching sn to address. A joined node then either becomes a new row
 * in mData or is attached to a similar row's meshNodeList, and its sn is recorded in mRemovedNode
 * so it is not taken again. The getters export the four lists and addInitScannedDeviceList takes
 * them back, so a caller can save the scan state and restore it.
 */
package com.meizu.smarthome.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.espressif.blemesh.bean.MeshScanResult;
import com.espressif.blemesh.utils.TextUtils;
import com.meizu.smarthome.DebugActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.MeshNode;
import com.meizu.smarthome.bean.ScannedDeviceBean;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

@SuppressLint("LogNotTimber")
public class ScannedDevicesAdapter extends MzRecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "ScannedDevicesAdapter";

    /**
     * View-type codes from getItemViewType; onCreateViewHolder inflates the more-row layout only
     * for ITEM_TYPE_ITEM_MORE and the same device layout for the other two.
     */
    public static final int ITEM_TYPE_MESH_GROUP = 1;
    public static final int ITEM_TYPE_SINGLE_NODE = 2;
    public static final int ITEM_TYPE_ITEM_MORE = 3;
    /**
     * With folding on, the list shows at most this many rows, and the last of them is the "more"
     * summary row.
     */
    public static final int MAX_ITEM_COUNT = 3;

    /**
     * Upper bound on icons in the more row; it must match the four icon views that
     * MoreItemViewHolder looks up.
     */
    private static final int MAX_ICON_SIZE = 4;

    /**
     * Snapshot that sortMeshNode builds for the more row: icon URLs of the hidden rows and how
     * many rows the more row stands for.
     */
    private class MoreItemBean {
        final List<String> iconUrls;
        final int remainingCount;
        public MoreItemBean(List<String> icons, int count){
            this.iconUrls = icons;
            this.remainingCount = count;
        }
    }

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    /**
     * Rows actually displayed; getItem indexes into it directly, so its order is the on-screen
     * order.
     */
    private List<Pair<ScannedDeviceBean, DeviceConfigBean>> mData = new ArrayList<>(8);
    /**
     * Mesh-enabled devices still waiting for a matching advertisement; sortMeshNode drains entries
     * from it as they are resolved.
     */
    private List<Pair<ScannedDeviceBean, DeviceConfigBean>> mMeshData = new ArrayList<>(8);
    /**
     * Mesh advertisements, matched to devices by getAddress() equal to the bean's sn.
     */
    private List<MeshScanResult> mMeshAdvData = new ArrayList<>(8);
    /**
     * Starts empty so onBindViewHolder has something to read before the first fold.
     */
    private MoreItemBean moreItemBean = new MoreItemBean(new ArrayList<>(), 0);

    /**
     * When true, the list is capped at MAX_ITEM_COUNT rows and the last row summarises the rest.
     */
    private final boolean mFoldResult;

    /**
     * Mesh devices already merged into mData; they are matched by sn only, so the config half of a
     * pair may be null.
     */
    private List<Pair<ScannedDeviceBean, DeviceConfigBean>> mRemovedNode = new ArrayList<>();

    /**
     * Strings come from the application context, while inflation uses the passed context so its
     * theme applies to the rows.
     */
    public ScannedDevicesAdapter(Context context, boolean foldResult) {
        mContext = context.getApplicationContext();
        mFoldResult = foldResult;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Mesh devices are deduplicated by sn and wait in mMeshData for an advertisement; other
     * devices are deduplicated by iotId and go straight into mData. Any sn that has already been
     * merged is ignored.
     */
    private void addData(ScannedDeviceBean scannedDeviceBean, DeviceConfigBean deviceConfigBean, boolean realtime) {
        if (mRemovedNode.stream().anyMatch(p -> Objects.equals(p.first.sn, scannedDeviceBean.sn))) {
            return;
        }
        // This branch resorts even when realtime is false, so addDataList still runs a full pass
        // for every new mesh item.
        if (scannedDeviceBean.isMeshEnable) {
            Pair<ScannedDeviceBean, DeviceConfigBean> dataContained = mMeshData.stream()
                    .filter(p -> Objects.equals(scannedDeviceBean.sn,p.first.sn)).findFirst().orElse(null);
            if (dataContained == null) {
                mMeshData.add(new Pair<>(scannedDeviceBean, deviceConfigBean));
                sortMeshNode();
            }
            return;
        }

        boolean contained = false;
        for (Pair<ScannedDeviceBean, DeviceConfigBean> p : mData) {
            if (Objects.equals(p.first.iotId, scannedDeviceBean.iotId )) {
                contained = true;
                break;
            }
        }

        if (!contained) {
            mData.add(new Pair<>(scannedDeviceBean, deviceConfigBean));
            // Batch callers pass false and call sortMeshNode once at the end, which avoids a
            // resort and a full refresh per item.
            if (realtime) {
                sortMeshNode();
            }
        }
    }

    /**
     * No duplicate check here; only the public single-result overload checks contains first.
     */
    private void addMeshAdvData(MeshScanResult scanResult, boolean realtime) {
        mMeshAdvData.add(scanResult);
        if (realtime) {
            sortMeshNode();
        }
    }

    /**
     * Flattens a device/config pair into a MeshNode and attaches the stored advertisement whose
     * address equals the node's sn, or null if none is stored.
     */
    private MeshNode parseDevicePair(Pair<ScannedDeviceBean, DeviceConfigBean> pair) {
        final MeshNode node = new MeshNode();
        ScannedDeviceBean scanned = pair.first;
        DeviceConfigBean config = pair.second;
        // A pair with either half missing gives an empty node, not a partly filled one.
        if (scanned == null || config == null ) {
            return new MeshNode();
        }
        node.iotId = scanned.iotId;
        node.iotName = scanned.iotName;
        node.iotType = scanned.iotType;
        node.sn = scanned.sn;
        node.lightingDevice = scanned.realDevice;
        node.name = config.name;
        node.iconUrl = config.iconUrl;
        node.pairUrl = config.pairUrl;
        node.deviceType = config.type;
        node.productId = config.id;
        node.scanResult = mMeshAdvData.stream().filter(res -> Objects.equals(res.getAddress(), node.sn)
        ).findFirst().orElse(null);
        return node;
    }

    /**
     * Copies the advertised Wi-Fi, ethernet and type fields onto the scanned bean in place, so the
     * caller's pair is changed as well. It returns the same pair when subDeviceType is not
     * positive, a new pair with a freshly looked-up config otherwise, or null when that lookup
     * finds nothing.
     */
    private Pair<ScannedDeviceBean, DeviceConfigBean> parseInfoFromMeshAdv(Pair<ScannedDeviceBean, DeviceConfigBean> pair,
                                                                           MeshScanResult scanResult) {
        ScannedDeviceBean scannedDeviceBean = pair.first;
        scannedDeviceBean.isWifiEnable = scanResult.isWifiEnable();
        scannedDeviceBean.etherConnected = scanResult.isEtherConnected();
        scannedDeviceBean.subDeviceType = scanResult.getSubDeviceType();
        scannedDeviceBean.meshDeviceType = scanResult.getIotDeviceType();

        // 正则：匹配以0-9开头的字符串，例如：00000062LWBR
        String localName = scannedDeviceBean.iotName;
        // The scanned name is kept only if it starts with a digit and is all letters and digits;
        // for example "Light-01" fails and is replaced by the advertised name unless that name is
        // empty.
        if (TextUtils.isEmpty(localName) || !Pattern.matches("^[0-9][a-z0-9A-Z]*$", localName)) {
            localName = scanResult.getIotName();
            if (!TextUtils.isEmpty(localName)) {
                scannedDeviceBean.iotName = localName;
            }
        }
        // A positive sub-device type can point to a different product, so the config is looked up
        // again with the updated name and type.
        if (scannedDeviceBean.subDeviceType <= 0) {
            return pair;
        }
        DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByIotType(scannedDeviceBean.iotType,
                scannedDeviceBean.iotName, scannedDeviceBean.sn, scannedDeviceBean.subDeviceType, null);
        return deviceConfigBean != null ? new Pair<>(scannedDeviceBean, deviceConfigBean) : null;
    }

    /**
     * Copies the given list so that later changes to the caller's list do not change the rows.
     */
    private void setData(List<Pair<ScannedDeviceBean, DeviceConfigBean>> dataList) {
        mData = (dataList != null) ? new ArrayList<>(dataList) : new ArrayList<>();
        notifyDataSetChanged();
    }


    /**
     * Resolves pending mesh devices against the stored advertisements, then reorders mData and
     * rebuilds the more-row snapshot. Every public add method ends here, and it always ends with
     * notifyDataSetChanged.
     */
    private void sortMeshNode() {
        Iterator<Pair<ScannedDeviceBean, DeviceConfigBean>> iter = mMeshData.iterator();
        while (iter.hasNext()) {
            Pair<ScannedDeviceBean, DeviceConfigBean> pair = iter.next();
            ScannedDeviceBean scanned = pair.first;
            // 已处理过的节点，跳过
            if (mRemovedNode.stream()
                    .filter(p -> Objects.equals(p.first.sn, scanned.sn)).findFirst().orElse(null) != null) {
                continue;
            }
            // With no advertisements nothing can match, so the remaining entries stay pending.
            if (mMeshAdvData.isEmpty()) {
                break;
            }
            MeshScanResult scanResult = mMeshAdvData.stream()
                    .filter(res -> Objects.equals(res.getAddress(), scanned.sn)).findFirst().orElse(null);
            // A device with no advertisement yet stays in mMeshData and is tried again on the next
            // pass.
            if (scanResult == null) {
                continue;
            }

            // A null result means the sub-device config lookup failed, and the device is dropped
            // from the pending list for good.
            Pair<ScannedDeviceBean, DeviceConfigBean> info = parseInfoFromMeshAdv(pair, scanResult);
            if (info == null) {
                Log.i(TAG, "remove error scanned item : " + scanned.sn);
                iter.remove();
                continue;
            }
            ScannedDeviceBean scannedDivice = info.first;
            // A row counts as the same group when it is a different mesh-enabled device with the
            // same iotName or meshDeviceType, and only if DeviceManager supports mesh groups for
            // this name.
            Pair<ScannedDeviceBean, DeviceConfigBean> similarPair = mData.stream()
                    .filter(p -> (Objects.equals(p.first.iotName, scannedDivice.iotName) || Objects.equals(p.first.meshDeviceType, scannedDivice.meshDeviceType))
                            && !Objects.equals(p.first.sn, scannedDivice.sn) && p.first.isMeshEnable
                            && DeviceManager.supportMeshGroup(scannedDivice.iotName)
                    ).findFirst().orElse(null);
            MeshNode node = parseDevicePair(info);
            // With no similar row the device starts its own row, and its node list begins with
            // itself. Later similar nodes attach to this first row.
            if (similarPair == null) {
                scannedDivice.meshNodeList.add(node);
                mData.add(info);
                mRemovedNode.add(info);
                iter.remove();
            } else {
                // 在原来的灯光数据中没有出现，才会添加到数据中
                if (!similarPair.first.meshNodeList.contains(node)) {
                    // A node the row already contains is left in mMeshData and not marked as
                    // merged, so it is checked again on every pass.
                    similarPair.first.meshNodeList.add(node);
                    mRemovedNode.add(info);
                    iter.remove();
                }
            }
        }
        // 筛选后挪动灯组的位置到最上方
        Collections.sort(mData,
                (o1, o2) -> o2.first.meshNodeList.size() - o1.first.meshNodeList.size());
        // Collections.sort is stable, so rows with equal node counts keep their arrival order;
        // node-list sizes 1,3,1,2 end as 3,2,1,1.
        if (mFoldResult && getItemCount() >= MAX_ITEM_COUNT) {
            List<String> iconList = new ArrayList<>();
            // The first two rows are shown and the rest collapse into the third; with 7 rows,
            // remainingCount is 5 and icons are taken from rows 2 to 5.
            int remainingCount = mData.size() - 2;
            for (int i = 2; i < mData.size(); i++) {
                iconList.add(mData.get(i).second.iconUrl);
                if (iconList.size() >= MAX_ICON_SIZE) {
                    break;
                }
            }
            moreItemBean = new MoreItemBean(iconList, remainingCount);
        }
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;
        // Mesh-group and single-node rows share one layout; onBindViewHolder tells them apart by
        // their node count.
        if (ITEM_TYPE_ITEM_MORE == viewType) {
            view = mLayoutInflater.inflate(R.layout.item_scanned_more_device, parent, false);
            holder = new MoreItemViewHolder(view);
        } else {
            view = mLayoutInflater.inflate(R.layout.item_scanned_device, parent, false);
            holder = new DeviceViewHolder(view);
        }
        return holder;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DeviceViewHolder) {
            DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
            final Pair<ScannedDeviceBean, DeviceConfigBean> item = getItem(position);
            ScannedDeviceBean deviceBean = item.first;
            DeviceConfigBean deviceConfigBean = item.second;
            // A URL that fails to load falls back to the same default icon that is used when no
            // URL is set.
            if (deviceConfigBean.iconUrl != null) {
                deviceViewHolder.icon.setErrorDrawableId(R.drawable.icon_device);
                deviceViewHolder.icon.setImageURI(Uri.parse(deviceConfigBean.iconUrl));
            } else {
                deviceViewHolder.icon.setImageResource(R.drawable.icon_device);
            }

            // A mesh device is shown as a group only when more than one node is attached. The
            // group label strips the localized "smart" text from the config name and adds a group
            // suffix; the MAC summary is then hidden and the node count shown instead.
            if (deviceBean.isMeshEnable && deviceBean.meshNodeList.size() > 1) {
                String groupName = deviceConfigBean.name.replace(mContext.getString(R.string.txt_smart), "");
                deviceViewHolder.nameText.setText(groupName + "灯组");
                deviceViewHolder.summaryText.setVisibility(View.GONE);
                deviceViewHolder.meshCountText.setText(String.valueOf(deviceBean.meshNodeList.size()));
                deviceViewHolder.meshCountText.setVisibility(View.VISIBLE);
            } else {
                deviceViewHolder.nameText.setText(deviceConfigBean.name);
                deviceViewHolder.summaryText.setVisibility(View.VISIBLE);
                deviceViewHolder.summaryText.setText("MAC: " + deviceBean.sn);
                deviceViewHolder.meshCountText.setVisibility(View.GONE);
            }

            final boolean showFactoryMode = DebugActivity.showFactoryMode() && deviceBean.isFactoryMode;
            // INVISIBLE rather than GONE keeps the badge's space in the layout, so rows line up
            // whether or not the badge shows.
            deviceViewHolder.factoryModeView.setVisibility(showFactoryMode ? View.VISIBLE : View.INVISIBLE);
        } else if (holder instanceof MoreItemViewHolder) {
            final MoreItemViewHolder moreItemViewHolder = (MoreItemViewHolder) holder;
            final int remainingCount = moreItemBean.remainingCount;
            int totalCount = moreItemBean.iconUrls.size();
            // Icon slots past the collected URLs are hidden, and an empty URL shows the default
            // icon.
            for (int i = 0; i < MAX_ICON_SIZE; i++) {
                if (i < totalCount) {
                    moreItemViewHolder.iconViews[i].setVisibility(View.VISIBLE);
                    String url = moreItemBean.iconUrls.get(i);
                    if (!TextUtils.isEmpty(url)) {
                        moreItemViewHolder.iconViews[i].setErrorDrawableId(R.drawable.icon_device);
                        moreItemViewHolder.iconViews[i].setImageURI(Uri.parse(url));
                    } else {
                        moreItemViewHolder.iconViews[i].setImageResource(R.drawable.icon_device);
                    }
                } else {
                    moreItemViewHolder.iconViews[i].setVisibility(View.INVISIBLE);
                }
            }
            // The count is passed with a leading space as the format argument of the more-device
            // string.
            moreItemViewHolder.moreText.setText(
                    moreItemViewHolder.moreText.getContext().getString(R.string.txt_view_more_device, " " + remainingCount));
        }
    }

    @Override
    public int getItemCount() {
        // Folding caps the count at MAX_ITEM_COUNT; below that every row in mData is shown.
        return (mFoldResult && mData.size() >= MAX_ITEM_COUNT) ? MAX_ITEM_COUNT : mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // True only for the last shown row and only when it is the third, so folding with fewer
        // than three rows shows no more row.
        if (mFoldResult && (position + 1) >= MAX_ITEM_COUNT && position == (getItemCount() - 1)) {
            return ITEM_TYPE_ITEM_MORE;
        }
        ScannedDeviceBean scannedDeviceBean = getItem(position).first;
        if (scannedDeviceBean.isMeshEnable) {
            return ITEM_TYPE_MESH_GROUP;
        }
        return ITEM_TYPE_SINGLE_NODE;
    }

    public Pair<ScannedDeviceBean, DeviceConfigBean> getItem(int position) {
        return mData.get(position);
    }

    /**
     * Adds each pair without resorting, then runs one sortMeshNode, which also refreshes the view.
     */
    public void addDataList(List<Pair<ScannedDeviceBean, DeviceConfigBean>> deviceList) {
        if (deviceList == null) {
            return;
        }
        for (Pair<ScannedDeviceBean, DeviceConfigBean> pair : deviceList) {
            addData(pair.first, pair.second, false);
        }
        sortMeshNode();
    }

    /**
     * Devices with no known config are dropped here and never listed.
     */
    public void addBleAdvData(ScannedDeviceBean scannedDeviceBean) {
        if (scannedDeviceBean == null) {
            return;
        }
        DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByIotType(
                scannedDeviceBean.iotType, scannedDeviceBean.iotName,
                scannedDeviceBean.sn, scannedDeviceBean.subDeviceType, null);

        if (deviceConfigBean == null) {
            return;
        }
        addData(scannedDeviceBean, deviceConfigBean, true);
    }


    public void addMeshAdvData(MeshScanResult scanResult) {
        // Relies on MeshScanResult equality to skip repeated advertisements.
        if (mMeshAdvData.contains(scanResult)) {
            return;
        }
        addMeshAdvData(scanResult, true);
    }

    /**
     * Adds results in bulk without resorting or a contains check, then resolves and refreshes
     * once.
     */
    public void addMeshAdvList(List<MeshScanResult> scanResultList) {
        if (scanResultList == null) {
            return;
        }
        for (MeshScanResult result : scanResultList) {
            addMeshAdvData(result, false);
        }
        sortMeshNode();
    }

    public void addInitScannedDeviceList(List<ScannedDeviceBean> deviceList, List<ScannedDeviceBean> meshDeviceList,
                                         List<ScannedDeviceBean> removedNodeList,
                                         List<MeshScanResult> meshAdvList) {
        // Returns when either list is null.
        if (deviceList == null || meshAdvList == null) {
            return;
        }
        // Advertisements are loaded first so the final sortMeshNode can match the restored pending
        // devices against them.
        mMeshAdvData.addAll(meshAdvList);

        // The mesh and removed-node lists are read without a null check, so callers must pass
        // non-null lists.
        for (ScannedDeviceBean scanned : meshDeviceList) {
            DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByIotType(
                    scanned.iotType, scanned.iotName,
                    scanned.sn, scanned.subDeviceType, null);
            if (deviceConfigBean == null) {
                continue;
            }

            Pair<ScannedDeviceBean, DeviceConfigBean> pair = new Pair<>(scanned, deviceConfigBean);
            mMeshData.add(pair);
        }

        for (ScannedDeviceBean scanned : deviceList) {
            DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByIotType(
                    scanned.iotType, scanned.iotName,
                    scanned.sn, scanned.subDeviceType, null);
            if (deviceConfigBean == null) {
                continue;
            }

            Pair<ScannedDeviceBean, DeviceConfigBean> pair = new Pair<>(scanned, deviceConfigBean);
            mData.add(pair);
        }

        // Unlike the other two loops, pairs are kept even when the config lookup returns null,
        // because merged nodes are matched only by sn.
        for (ScannedDeviceBean scanned : removedNodeList) {
            DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByIotType(
                    scanned.iotType, scanned.iotName,
                    scanned.sn, scanned.subDeviceType, null);

            Pair<ScannedDeviceBean, DeviceConfigBean> pair = new Pair<>(scanned, deviceConfigBean);
            mRemovedNode.add(pair);
        }
        // Restored lists go through a sortMeshNode pass, which also refreshes the "more" row.
        sortMeshNode();
    }


    /**
     * Clearing mRemovedNode lets devices seen before be added again; setData then refreshes the
     * now-empty list.
     */
    public void clearData() {
        mRemovedNode.clear();
        mMeshAdvData.clear();
        mMeshData.clear();
        setData(new ArrayList<>());
    }

    /**
     * Returns the live row list, so changes made through it bypass sorting and notification.
     */
    public List<Pair<ScannedDeviceBean, DeviceConfigBean>> getData() {
        return mData;
    }

    /**
     * Returns copies of the row list that hold the same bean objects; this is the deviceList for
     * addInitScannedDeviceList.
     */
    public List<ScannedDeviceBean> getDeviceData() {
        List<ScannedDeviceBean> dataList = new ArrayList<>();
        for (Pair<ScannedDeviceBean, DeviceConfigBean> pair : mData) {
            dataList.add(pair.first);
        }
        return dataList;
    }

    /**
     * Live list, passed back as meshAdvList when the state is restored.
     */
    public List<MeshScanResult> getMeshAdvData() {
        return mMeshAdvData;
    }

    public List<ScannedDeviceBean> getMeshDeviceData() {
        List<ScannedDeviceBean> dataList = new ArrayList<>();
        for (Pair<ScannedDeviceBean, DeviceConfigBean> pair : mMeshData) {
            dataList.add(pair.first);
        }
        return dataList;
    }

    /**
     * Exports the merged-node beans so a restore can again block those sns from being re-added.
     */
    public List<ScannedDeviceBean> getRemoveMeshNodeData() {
        List<ScannedDeviceBean> dataList = new ArrayList<>();
        for (Pair<ScannedDeviceBean, DeviceConfigBean> pair : mRemovedNode) {
            dataList.add(pair.first);
        }
        return dataList;
    }

    /**
     * Holds the views of a device row, looked up once when the holder is created.
     */
    static class DeviceViewHolder extends RecyclerView.ViewHolder {

        final RemoteUriImageView icon;
        final TextView nameText;
        final TextView summaryText;
        final View factoryModeView;
        final TextView meshCountText;

        DeviceViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            nameText = itemView.findViewById(R.id.text);
            summaryText = itemView.findViewById(R.id.summary);
            factoryModeView = itemView.findViewById(R.id.v_factory_mode);
            meshCountText = itemView.findViewById(R.id.tv_mesh_node_count);
        }
    }

    /**
     * Holds the more row's four icon slots and its label, with the same fixed size as
     * MAX_ICON_SIZE.
     */
    static class MoreItemViewHolder extends RecyclerView.ViewHolder {
        final RemoteUriImageView[] iconViews = new RemoteUriImageView[MAX_ICON_SIZE];
        final TextView moreText;
        MoreItemViewHolder(View itemView) {
            super(itemView);
            iconViews[0] = itemView.findViewById(R.id.icon0);
            iconViews[1] = itemView.findViewById(R.id.icon1);
            iconViews[2] = itemView.findViewById(R.id.icon2);
            iconViews[3] = itemView.findViewById(R.id.icon3);
            moreText = itemView.findViewById(R.id.moreTxt);
            itemView.setTag(ITEM_TYPE_ITEM_MORE);
        }
    }
}
