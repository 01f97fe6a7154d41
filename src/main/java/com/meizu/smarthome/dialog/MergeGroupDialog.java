/*
 * Hosts the mesh group merge flow in a bottom sheet, either as a picker of groups to merge into a
 * target or as a status screen that starts a merge right away. The static showPickAndMerge and
 * showAndStartMerge factories build the dialog through private constructors that store the
 * FragmentManager, mode and input, then show it. onCreateView inflates a container and, by mode,
 * attaches a PickMergeGroupFragment or a MergeGroupStatusFragment into it; retryMerge reuses that
 * container for a new merge. onDestroy hides whichever child was attached, and finish removes the
 * dialog through the stored FragmentManager.
 */
package com.meizu.smarthome.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.meizu.smarthome.R;
import com.meizu.smarthome.fragment.MergeGroupResources;
import com.meizu.smarthome.fragment.MergeGroupStatusFragment;
import com.meizu.smarthome.fragment.PickMergeGroupFragment;
import com.meizu.smarthome.manager.mesh.BaseMeshMerger.MeshMergeParam;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.view.BaseBottomSheetDialogFragment;

public final class MergeGroupDialog extends BaseBottomSheetDialogFragment {

    private static final String TAG = "SM_MergeGroupDialog";

    /**
     * Built from the mode so the child fragments can pick mode-specific resources.
     */
    private MergeGroupResources mRes;
    private PickMergeGroupFragment mPickMergeGroupFragment;
    private MergeGroupStatusFragment mMergeGroupStatusFragment;
    /**
     * Only set by the private constructors; an instance made by the no-argument constructor keeps
     * it null, which onCreateView and retryMerge check.
     */
    private FragmentManager mFragmentManager;
    private MeshMergeParam mMeshMergeParam;
    /**
     * Container inflated in onCreateView, kept so retryMerge can show a new status screen in the
     * same place.
     */
    private ViewGroup mView;
    private int mMode;

    private String mToGroupId;

    public static final int MODE_PICK_AND_MERGE_FROM_SINGLE = 0;
    public static final int MODE_PICK_AND_MERGE_FROM_GROUP = 1;
    public static final int MODE_DIRECT_MERGE = 2;

    /**
     * Needs onCreateView to have run with a FragmentManager; otherwise it only logs. The new param
     * replaces the stored one before a fresh status fragment starts merging.
     */
    public void retryMerge(MeshMergeParam param) {
        if (mFragmentManager == null) {
            LogUtil.e(TAG, "MergeGroupDialog has not init");
            return;
        }
        mMeshMergeParam = param;
        initDirectMerge(mView);
    }

    /**
     * Shows a new MergeGroupStatusFragment in the container and starts the merge immediately, then
     * keeps it so onDestroy can hide it.
     */
    private void initDirectMerge(ViewGroup viewGroup) {
        MergeGroupStatusFragment mergeGroupStatusFragment = new MergeGroupStatusFragment(mRes, mMeshMergeParam);
        mergeGroupStatusFragment.show(MergeGroupDialog.this, getLayoutInflater(), viewGroup);
        mergeGroupStatusFragment.startMerge();
        mMergeGroupStatusFragment = mergeGroupStatusFragment;
    }

    private void initPickAndMerge(ViewGroup viewGroup) {
        PickMergeGroupFragment pickMergeGroupFragment = new PickMergeGroupFragment(mRes, mToGroupId);
        pickMergeGroupFragment.show(MergeGroupDialog.this, getLayoutInflater(), viewGroup);
        mPickMergeGroupFragment = pickMergeGroupFragment;
    }

    public static MergeGroupDialog showAndStartMerge(FragmentManager fm, MeshMergeParam meshMergeParam) {
        MergeGroupDialog mergeGroupDialog = new MergeGroupDialog(fm, MODE_DIRECT_MERGE, meshMergeParam);
        mergeGroupDialog.show(fm, TAG);
        return mergeGroupDialog;
    }

    /**
     * fromSingle only chooses between the two pick modes, which differ in the resources built for
     * them; both lead to the same picker flow.
     */
    public static MergeGroupDialog showPickAndMerge(FragmentManager fm, String toGroupId, boolean fromSingle) {
        MergeGroupDialog mergeGroupDialog = new MergeGroupDialog(fm, fromSingle ? MODE_PICK_AND_MERGE_FROM_SINGLE : MODE_PICK_AND_MERGE_FROM_GROUP, toGroupId);

        mergeGroupDialog.show(fm, TAG);

        return mergeGroupDialog;
    }

    /**
     * Used by the framework when it recreates the fragment; without a FragmentManager onCreateView
     * then shows only the empty container.
     */
    public MergeGroupDialog() {
    }

    private MergeGroupDialog(FragmentManager fm, int mode, MeshMergeParam param) {
        mFragmentManager = fm;
        mMode = mode;
        mRes = new MergeGroupResources(mode);
        mMeshMergeParam = param;
    }

    private MergeGroupDialog(FragmentManager fm, int mode, String toGroupId) {
        mFragmentManager = fm;
        mMode = mode;
        mRes = new MergeGroupResources(mode);
        mToGroupId = toGroupId;
    }

    /**
     * Removes this fragment through the FragmentManager given at creation, so it requires one of
     * the factory-built instances.
     */
    public void finish() {
        mFragmentManager.beginTransaction()
                .remove(this)
                .commit();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.activity_container , container, false);
        if (mFragmentManager == null) {
            LogUtil.e(TAG, "mFragmentManager=null!");
            return viewGroup;
        }
        mView = viewGroup;
        // Both pick modes share the picker flow; an unknown mode leaves the container empty.
        switch (mMode) {
            case MODE_PICK_AND_MERGE_FROM_SINGLE:
            case MODE_PICK_AND_MERGE_FROM_GROUP:
                initPickAndMerge(viewGroup);
                break;
            case MODE_DIRECT_MERGE:
                initDirectMerge(viewGroup);
                break;
            default:
                LogUtil.e(TAG, "Unknown mode: " + mMode);
                break;
        }


        return viewGroup;
    }

    /**
     * Hides the child fragments and drops the references so a later destroy does not hide them
     * twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mMergeGroupStatusFragment != null) {
            mMergeGroupStatusFragment.hide();
            mMergeGroupStatusFragment = null;
        }

        if (mPickMergeGroupFragment != null) {
            mPickMergeGroupFragment.hide();
            mPickMergeGroupFragment = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
