/*
 * Shows the success page that the status page opens after a successful add, and keeps the group id
 * and device model needed to open that group. show inflates the layout into the given parent and
 * wires the done button. A tap on it finishes the MergeGroupDialog and starts
 * DeviceControlActivity for the group. hide detaches the page and acts only once after each show.
 */
package com.meizu.smarthome.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.DeviceControlActivity;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.dialog.MergeGroupDialog;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;

public class MergeGroupSucceedFragment {

    private static final String TAG = "SM_MergeGroupSucceedFragment";

    private View mView;
    private MergeGroupResources mRes;

    private LayoutInflater mLayoutInflater;
    @Nullable
    private ViewGroup mViewGroup;

    private boolean mShown;

    private final LivedRef<MergeGroupSucceedFragment> mLivedRef = new LivedRef<>(this);

    private MergeGroupDialog mAttachedDialog;

    private String mGroupId;
    private DeviceModel mDeviceModel;

    public MergeGroupSucceedFragment(MergeGroupResources res, String groupId, DeviceModel deviceModel) {
        mRes = res;
        mGroupId = groupId;
        mDeviceModel = deviceModel;
    }

    /**
     * The dialog is finished before the launch; the context still comes from the stored inflater.
     */
    private void onClickDoneBtn() {
        mAttachedDialog.finish();
        Context context = mLayoutInflater.getContext();
        Intent intent = DeviceControlActivity.makeIntent(context, mGroupId, mDeviceModel);
        // FLAG_ACTIVITY_CLEAR_TOP makes Android reuse an instance of that activity already in the
        // task and close the activities above it, rather than stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // A failed launch is only logged, and the dialog stays finished.
            LogUtil.e(TAG, "", e);
        }
    }

    public void hide() {
        // Repeated calls, or a call before show, do nothing.
        if (!mShown) {
            return;
        }

        mShown = false;
        mLivedRef.clear();

        if (mView != null) {
            ViewGroup vg = (ViewGroup) mView.getParent();
            if (vg != null) {
                vg.removeView(mView);
            }            
        }
    }

    @Nullable
    public View show(MergeGroupDialog mergeGroupDialog,
                     @NonNull LayoutInflater layoutInflater,
                     @Nullable ViewGroup viewGroup) {
        MergeGroupSucceedFragment This = this;
        mAttachedDialog = mergeGroupDialog;
        mLayoutInflater = layoutInflater;
        mViewGroup = viewGroup;
        Context context = layoutInflater.getContext();

        final int layoutId = R.layout.dialog_mesh_merge_succeed;
        View container = layoutInflater.inflate(layoutId, viewGroup, true);
        mView = container.findViewById(R.id.mesh_merge_succeed_root);

        mShown = true;

        mView.findViewById(R.id.done_btn).setOnClickListener((View view) -> This.onClickDoneBtn());
        return mView;
    }
}
