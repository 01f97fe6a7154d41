/*
 * Shows the failure page of a mesh group operation inside a MergeGroupDialog and lists the groups
 * that could not be processed. The owner creates it with the shared MergeGroupResources, the merge
 * parameters and the failed group ids, then calls show. show inflates the layout into the given
 * parent, fills the texts, builds a display-only list and starts loading each group's DeviceInfo
 * through DeviceManager; the loaded list arrives in onGroupInfoListLoaded and goes into the
 * adapter. Cancel finishes the dialog, while retry removes this page through hide and hands the
 * same parameters back to the dialog.
 */
package com.meizu.smarthome.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.adapter.DevicesAdapter;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.dialog.MergeGroupDialog;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.mesh.BaseMeshMerger;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;

import flyme.support.v7.widget.MzItemDecoration;
import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class MergeGroupFailedFragment {

    private static final String TAG = "SM_MergeGroupResultFragment";

    private View mView;
    private MergeGroupResources mRes;
    private BaseMeshMerger.MeshMergeParam mMeshMergeParam;

    private LayoutInflater mLayoutInflater;
    @Nullable
    private ViewGroup mViewGroup;

    private List<String> mFailedGroupIds;

    /**
     * True between show and hide; a second hide, or a hide before show, does nothing.
     */
    private boolean mShown;

    private final LivedRef<MergeGroupFailedFragment> mLivedRef = new LivedRef<>(this);

    private DevicesAdapter mAdapter;

    private MergeGroupDialog mAttachedDialog;

    public MergeGroupFailedFragment(MergeGroupResources res, BaseMeshMerger.MeshMergeParam meshMergeParam, List<String> failedGroupIds) {
        mRes = res;
        mMeshMergeParam = meshMergeParam;
        // A private copy, so later changes to the caller's list do not change which groups are
        // loaded; a null list becomes an empty one.
        mFailedGroupIds = failedGroupIds != null ? new ArrayList<>(failedGroupIds) : new ArrayList<>();
    }

    private void onGroupInfoListLoaded(List<DeviceInfo> groupInfoList) {
        LogUtil.w(TAG, "onGroupInfoListLoaded. size=" + (groupInfoList != null ? groupInfoList.size() : 0));

        // A null or empty result leaves the adapter as it was, so the list simply stays blank.
        if (null != groupInfoList && groupInfoList.size() > 0) {
            mAdapter.setData(groupInfoList);
        }
    }

    private void showMergeFailedGroup(){
        LogUtil.i(TAG, "loadMergeFailedGroup. groupIds=" + mFailedGroupIds);
        // The callback is wrapped by mLivedRef as a one-shot action that takes this fragment as
        // its first argument, which is why a two-argument method reference fits; hide calls clear
        // on mLivedRef.
        DeviceManager.getDeviceInfoList(mFailedGroupIds,
                mLivedRef.createOneshotAction1(MergeGroupFailedFragment::onGroupInfoListLoaded));
    }

    public void hide() {
        if (!mShown) {
            return;
        }

        mShown = false;
        mLivedRef.clear();

        if (mView != null) {
            // The inflated root is removed from whatever parent it currently has, so the same
            // container can host the next page.
            ViewGroup vg = (ViewGroup) mView.getParent();
            if (vg != null) {
                vg.removeView(mView);
            }            
        }
    }

    @Nullable
    public View show(MergeGroupDialog attachedDialog,
                     @NonNull LayoutInflater layoutInflater,
                     @Nullable ViewGroup viewGroup) {
        mAttachedDialog = attachedDialog;
        mLayoutInflater = layoutInflater;
        mViewGroup = viewGroup;
        Context context = layoutInflater.getContext();

        final int layoutId = R.layout.dialog_mesh_merge_failed;
        // With attachToRoot true, inflate returns the parent when one is given, so the page root
        // is looked up by id rather than taken from the return value.
        View container = layoutInflater.inflate(layoutId, viewGroup, true);
        mView = container.findViewById(R.id.merge_result_root);

        mShown = true;

        final TextView title = mView.findViewById(R.id.merge_failed);
        TextView subTitle = mView.findViewById(R.id.iv_merge_group_failed_desc);
        TextView followingStep = mView.findViewById(R.id.retry_btn);
        title.setText(mRes.get(MergeGroupResources.RES_INDEX_MERGE_FAILED));
        int resId = R.string.merge_group_failed_desc;
        // Offline (BLE) merges get their own explanation text, while the title and retry label
        // come from the mode row in mRes.
        if (!mMeshMergeParam.onlineMode) {
            resId = R.string.merge_group_failed_desc_ble;
        }
        subTitle.setText(resId);
        followingStep.setText(mRes.get(MergeGroupResources.RES_INDEX_MERGE_RETRY));

        mView.findViewById(R.id.btn_cancel).setOnClickListener((View view) -> {
            // Cancel
            mAttachedDialog.finish();
        });

        mView.findViewById(R.id.retry_btn).setOnClickListener((View view) -> {
            // This page is removed first, then the dialog starts another attempt with the
            // unchanged parameters.
            hide();
            mAttachedDialog.retryMerge(mMeshMergeParam);
        });

        MzRecyclerView recyclerView = mView.findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 1));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setSelector(new ColorDrawable(0));
        MzItemDecoration dividerItem = new MzItemDecoration(context, new ColorDrawable(0));
        dividerItem.setDividerHeight(context.getResources().getDimensionPixelOffset(R.dimen.device_list_divider_height));
        recyclerView.addItemDecoration(dividerItem);
        recyclerView.setEnableDragSelection(true);
        // Every listener method is empty and the switches are hidden, so the list only displays
        // the failed groups and reacts to nothing.
        mAdapter = new DevicesAdapter(context, true, false, false, new DevicesAdapter.OnItemListener() {
            @Override
            public void onItemClick(DeviceInfo item) { }

            @Override
            public void onCheckedChanged() { }

            @Override
            public void onOnlyOneItemLongClick(RecyclerView.ViewHolder viewHolder) { }

            @Override
            public void onItemSwitchChanged(int buttonId, int position, DeviceInfo deviceModel, boolean isChecked, long userConfigTimeout, int controlObserveDelay) { }
        });
        mAdapter.setSwitchWidgetInvisible();
        mAdapter.setGrayBackground();
        recyclerView.setAdapter(mAdapter);

        // Loading starts only after mAdapter exists, because the callback writes into it.
        showMergeFailedGroup();
        return mView;
    }
}
