/*
 * Drives the step of a merge-group dialog where the user checks further groups to merge with a
 * given target group, then hands off to a MergeGroupStatusFragment that runs the merge. show()
 * inflates the picker into the dialog's container, fills texts and image from MergeGroupResources
 * and asks DeviceManager for all devices; onAllDevicesLoaded keeps only those BaseMeshMerger
 * allows to merge into the target. The create button runs mergeGroup through
 * DeviceManager.runSingleThreaded for the target id; mergeGroup sorts groups by reachability,
 * builds a MeshMergeParam and replaces the picker with the status view. Callbacks go through
 * mLivedRef, which hide() clears.
 */
package com.meizu.smarthome.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.adapter.DevicesAdapter;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.dialog.MergeGroupDialog;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.mesh.BaseMeshMerger;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;

import flyme.support.v7.widget.MzItemDecoration;
import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class PickMergeGroupFragment {
    private static final String TAG = "SM_MergeGroupResultFragment";
    private DevicesAdapter mAdapter;
    private MergeGroupDialog mAttachedDialog;
    private LayoutInflater mLayoutInflater;
    private MergeGroupStatusFragment mMergeGroupStatusFragment;
    /**
     * Id of the group the dialog was opened for; used to find the target in the device list and as
     * the key for runSingleThreaded.
     */
    private final String mToGroupId;
    /**
     * Guards hide() so its teardown runs once per show().
     */
    private boolean mShown;
    private View mView;
    @Nullable
    private ViewGroup mViewGroup;
    /**
     * Supplies this instance to the method references passed as callbacks; hide() clears it.
     */
    private final LivedRef<PickMergeGroupFragment> mLivedRef = new LivedRef<>(this);
    private final MergeGroupResources mRes;

    public PickMergeGroupFragment(MergeGroupResources res, String toGroupId) {
        mRes = res;
        mToGroupId = toGroupId;
    }

    /**
     * targetGroup is the DeviceInfo delivered by runSingleThreaded for mToGroupId, and the checked
     * adapter items are merged in. The actual merge target is re-picked from the best-reachable
     * list, so it need not be targetGroup.
     */
    private void mergeGroup(DeviceInfo targetGroup) {
        // Tearing the picker down first also clears mLivedRef; its container is then reused for
        // the status view.
        hide();
        List<DeviceInfo> fromGroupList = mAdapter.getCheckedBeanList();

        ArrayList<DeviceInfo> allGroupList = new ArrayList<>();
        allGroupList.add(targetGroup);
        allGroupList.addAll(fromGroupList);

        List<DeviceInfo> connectedGroupList = new ArrayList<>();
        List<DeviceInfo> cloudOnlyGroupList = new ArrayList<>();
        // A BLE-controllable group counts as connected only if bound to a gateway and connected,
        // and as cloud-only if it has no gateway; a gateway-bound but disconnected one joins
        // neither list. Other groups count only when connected.
        for (DeviceInfo group : allGroupList) {
            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(group);
            if (config != null && config.isBleControl() /* 蓝牙可以控制的设备，根据是否连上返回结果 */) {
                DeviceStatus status = group.status;
                if (status.hasBindGateway) {
                    if (status.connectState) {
                        connectedGroupList.add(group);
                    }
                } else {
                    cloudOnlyGroupList.add(group);
                }
            } else /* 不能用蓝牙控制的设备，认定为直连设备 */ {
                if (group.status.connectState) {
                    connectedGroupList.add(group);
                }
            }
        }

        BaseMeshMerger.MeshMergeParam param = new BaseMeshMerger.MeshMergeParam();
        {
            // Connected groups take precedence and select online mode; cloud-only groups are used
            // only when none is connected. Example: target A connected, checked B cloud-only and C
            // gateway-bound but offline gives connected [A], so toGroupId is A's id and the merge
            // runs online.
            if (!connectedGroupList.isEmpty()) {
                param.canMerge = true;
                param.onlineMode = true;
                param.toGroupId = BaseMeshMerger.pickBestTargetGroup(connectedGroupList).deviceId;
            } else if (!cloudOnlyGroupList.isEmpty()) {
                param.canMerge = true;
                param.onlineMode = false;
                param.toGroupId = BaseMeshMerger.pickBestTargetGroup(cloudOnlyGroupList).deviceId;
            } else {
                // With neither list filled only a warning is logged and no status view is shown.
                LogUtil.w(TAG, "merge group param invalid!");
                return;
            }
            // Every other group becomes a source, including ones that fit neither list; in the
            // example fromGroupIds is [B, C].
            param.fromGroupIds = allGroupList.stream()
                    .filter(x -> !Objects.equals(x.deviceId, param.toGroupId))
                    .map(x -> x.deviceId)
                    .collect(Collectors.toList());
        }
        // The status view is shown in the same dialog container before the merge starts, and kept
        // so hide() can close it.
        MergeGroupStatusFragment statusFragment =
                new MergeGroupStatusFragment(mRes, param);
        statusFragment.show(mAttachedDialog, mLayoutInflater, mViewGroup);
        statusFragment.startMerge();
        mMergeGroupStatusFragment = statusFragment;
    }

    private void onAllDevicesLoaded(List<DeviceInfo> result) {
        // A null or empty result leaves the adapter unchanged. target is null when mToGroupId is
        // not in the list, and that value is still passed to canMergeToOther for every device.
        LogUtil.w(TAG, "onAllDevicesLoaded. size=" + (result != null ? result.size() : 0));
        if (result != null && result.size() > 0) {
            DeviceInfo target = result.stream().filter(
                    x -> Objects.equals(mToGroupId, x.deviceId)).findFirst().orElse(null);
            List<DeviceInfo> validList = result.stream()
                    .filter(x -> BaseMeshMerger.canMergeToOther(x, target, result))
                    .collect(Collectors.toList());
            mAdapter.setData(validList);
        }
    }

    private void showPickableGroups() {
        LogUtil.i(TAG, "showPickableGroups");
        DeviceManager.getAllDevices(mLivedRef.createOneshotAction1(
                PickMergeGroupFragment::onAllDevicesLoaded));
    }

    /**
     * Returns at once unless show() ran since the last hide(). Otherwise clears mLivedRef, closes
     * a running status view and detaches the picker's root from its parent.
     */
    public void hide() {
        if (!mShown)
            return;
        mShown = false;
        mLivedRef.clear();
        if (mMergeGroupStatusFragment != null) {
            mMergeGroupStatusFragment.hide();
            mMergeGroupStatusFragment = null;
        }
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }
    }

    @Nullable
    public View show(MergeGroupDialog parent, @NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        mAttachedDialog = parent;
        mLayoutInflater = inflater;
        mViewGroup = container;

        Context context = inflater.getContext();
        // With attachToRoot true the inflater returns the container itself when one is given, so
        // the picker root is found by id rather than taken from the return value.
        View contentView = inflater.inflate(R.layout.dialog_pick_mesh_merge_groups, container, true);
        View root = contentView.findViewById(R.id.pick_merge_root);
        mView = root;

        mShown = true;
        ((TextView) root.findViewById(R.id.title)).setText(mRes.get(1));
        ((TextView) root.findViewById(R.id.summary)).setText(mRes.get(2));
        ((TextView) root.findViewById(R.id.choose_desc)).setText(mRes.get(3));
        ((TextView) root.findViewById(R.id.create_btn)).setText(mRes.get(4));
        ((ImageView) root.findViewById(R.id.img_pick)).setImageResource(mRes.get(5));

        // region handle clicks
        root.findViewById(R.id.btn_cancel).setOnClickListener(v -> mAttachedDialog.finish());
        // The merge is queued on DeviceManager keyed by the target id, and mergeGroup receives the
        // DeviceInfo it delivers.
        root.findViewById(R.id.create_btn).setOnClickListener(v -> DeviceManager.runSingleThreaded(mToGroupId,
                mLivedRef.createOneshotAction1(PickMergeGroupFragment::mergeGroup)));
        // endregion

        MzRecyclerView recyclerView = root.findViewById(R.id.recycleView);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        MzItemDecoration itemDecoration = new MzItemDecoration(context, new ColorDrawable(Color.TRANSPARENT));
        itemDecoration.setDividerHeight(context.getResources().getDimensionPixelOffset(R.dimen.device_list_divider_height));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setEnableDragSelection(true);

        mAdapter = new DevicesAdapter(context, true, true,
                false, new DevicesAdapter.OnItemListener() {
            @Override
            public void onCheckedChanged() {
                // The create button is enabled only while at least one group is checked.
                root.findViewById(R.id.create_btn).setEnabled(mAdapter.getCheckedCount() > 0);
            }

            @Override
            public void onItemClick(DeviceInfo bean) {
            }

            @Override
            public void onItemSwitchChanged(int number, int ep, DeviceInfo mybean, boolean isChecked,
                                            long delayTime, int position) {
            }

            @Override
            public void onOnlyOneItemLongClick(RecyclerView.ViewHolder holder) {
            }
        });
        // The adapter is configured and attached before showPickableGroups requests data, so the
        // loaded list lands in a ready adapter.
        mAdapter.disableSelectOffline();
        mAdapter.setGrayBackground();
        mAdapter.startMultiSelectionMode();
        recyclerView.setAdapter(mAdapter);
        showPickableGroups();

        return root;
    }
}
