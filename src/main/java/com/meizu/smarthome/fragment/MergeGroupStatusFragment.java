/*
 * Shows the progress page of a mesh group create, add or merge operation and decides which page
 * comes after it. The dialog calls show to inflate the page and then startMerge, which runs
 * BaseMeshMerger.mergeGroups. Progress callbacks move the bar through onComputeProgress on the
 * main thread. The final result is delayed until at least one second after the start and acted on
 * only once in onMergeResult. A success opens the succeed page in add mode, or otherwise closes
 * the dialog and launches ConfigDeviceActivity; any other outcome shows the failure page.
 */
package com.meizu.smarthome.fragment;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.ConfigDeviceActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.dialog.MergeGroupDialog;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.mesh.BaseMeshMerger;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;

public class MergeGroupStatusFragment {

    private static final String TAG = "SM_MergeGroupStatusFragment";

    /**
     * The timeout passed to the merger; it also sizes the progress fill, since 30000 / 1000 / 6
     * gives a 5-second animation.
     */
    private static final int MERGE_TIMEOUT_MS = 30 * 1000;

    private View mView;
    private ProgressBar mProgressBar;
    private TextView mProgressStatusTv;

    private MergeGroupResources mRes;
    @NonNull
    private final BaseMeshMerger.MeshMergeParam mMeshMergeParam;

    private LayoutInflater mLayoutInflater;
    @Nullable
    private ViewGroup mViewGroup;

    private boolean mShown;

    private final LivedRef<MergeGroupStatusFragment> mLivedRef = new LivedRef<>(this);

    /**
     * -1 means no result has arrived yet; the first result is stored so that later callbacks are
     * ignored.
     */
    private int mResultCode = -1;

    private MergeGroupFailedFragment mFailedFragment;
    private MergeGroupSucceedFragment mSucceedFragment;

    private MergeGroupDialog mAttachedDialog;

    private Dialog mCancelDialog;

    private ValueAnimator valueAnimator;

    public MergeGroupStatusFragment(MergeGroupResources res, @NonNull BaseMeshMerger.MeshMergeParam meshMergeParam) {
        mRes = res;
        mMeshMergeParam = meshMergeParam;
    }

    /**
     * Each source group's share of the 100-point bar, using integer division: 3 groups give 33, so
     * three finished groups reach 99, which the cap in onProcessUpdate holds at 95. Zero groups
     * return 0 and avoid a division by zero.
     */
    private int getPerLength() {
        if (mMeshMergeParam.fromGroupIds.size() == 0) {
            return 0;
        }
        return 100 / mMeshMergeParam.fromGroupIds.size();
    }

    @SuppressLint("SetTextI18n")
    private void onComputeProgress(List<String> finishList, String finishGroupName) {
        // Posted to the main thread because it changes the animator, the progress bar and the
        // status text.
        DeviceManager.runOnMain((i) -> {
            // Any fill still running from an earlier step is stopped before the jump, so two
            // animators never write to the bar at once.
            if (valueAnimator != null){
                valueAnimator.cancel();
            }
            // Jumps the bar to the completed share; for example, 4 groups with 2 finished give 25
            // * 2 = 50.
            onProcessUpdate(getPerLength() * finishList.size());
            int progress = mProgressBar.getProgress();
            if (100 == progress){
                return;
            }

            //0-5s 不断动态插值，控制在还剩0.2之前的范围继续动画
            int endOffset = (int) (getPerLength() * 0.8);
            // With 4 groups, endOffset is 20, so over 5000 ms the bar creeps from 50 toward 70,
            // short of the next step at 75; the next step's callback cancels this fill.
            int duration = 1000 * (MERGE_TIMEOUT_MS / 1000 / 6);
            valueAnimator = ValueAnimator.ofInt(0, 1).setDuration(duration);
            valueAnimator.addUpdateListener((animation) -> onProcessUpdate((int) (progress + endOffset * animation.getAnimatedFraction())));
            valueAnimator.start();
            mProgressStatusTv.setText(mAttachedDialog.getString(R.string.merging_group) + " " + finishGroupName);
        });
    }

    private void onMergeResult(int resultCode, DeviceInfo finishGroupInfo, List<String> mergeFailedGroup) {
        // Has result, ignore the other callback
        if (mResultCode != -1) {
            LogUtil.w(TAG, "Already has result. " + mResultCode);
            return;
        }

        mResultCode = resultCode;
        int mode = mRes.mode();
        // Success needs both result code 0 and group info; anything else, including a timeout,
        // leads to the failure page.
        if (finishGroupInfo != null && resultCode == 0) {
            // Only add mode (1) shows the succeed page; create (0) and merge (2) close the dialog
            // and open the configuration screen for the resulting group.
            if (mode != 2 && mode != 0) {
                hide();
                MergeGroupSucceedFragment succeedFragment;
                succeedFragment = new MergeGroupSucceedFragment(mRes, finishGroupInfo.deviceId, finishGroupInfo.deviceModel);
                succeedFragment.show(mAttachedDialog, mLayoutInflater, mViewGroup);
                mSucceedFragment = succeedFragment;
            } else {
                mAttachedDialog.finish();
                Context context = mLayoutInflater.getContext();
                Intent intent;
                intent = ConfigDeviceActivity.makeIntent(context, finishGroupInfo.deviceId, finishGroupInfo.deviceName,
                        finishGroupInfo.roomId, "merge_mesh_group", false, null, finishGroupInfo.deviceModel, true);
                // A failed launch is only logged, because the dialog has already been finished.
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    LogUtil.e(TAG, "", e);
                }
            }
        } else { // TIMEOUT, error or no group info
            hide();
            MergeGroupFailedFragment failedFragment;
            failedFragment = new MergeGroupFailedFragment(mRes, mMeshMergeParam, mergeFailedGroup);
            failedFragment.show(mAttachedDialog, mLayoutInflater, mViewGroup);
            mFailedFragment = failedFragment;
        }

    }

    private void onProcessUpdate(int process) {
        if (mProgressBar != null) {
            // Capped at 95, so neither step progress nor the animation ever shows a full bar.
            mProgressBar.setProgress(Math.min(process, 95), true);
        }
    }

    public void hide() {
        if (!mShown) {
            return;
        }

        mShown = false;
        mLivedRef.clear();

        // Child pages, the cancel dialog and the animator are closed together with this page, so
        // none of them outlives it.
        if (mFailedFragment != null) {
            mFailedFragment.hide();
            mFailedFragment = null;
        }
        if (mSucceedFragment != null) {
            mSucceedFragment.hide();
            mSucceedFragment = null;
        }
        if (mCancelDialog != null) {
            mCancelDialog.dismiss();
            mCancelDialog = null;
        }

        if (valueAnimator != null) {
            valueAnimator.cancel();
            valueAnimator = null;
        }

        if (mView != null) {
            ViewGroup vg = (ViewGroup) mView.getParent();
            if (vg != null) {
                vg.removeView(mView);
            }            
        }
    }

    public void onClickCancel(View v) {
        // Stops a second confirmation dialog from opening while one is already showing.
        if (mCancelDialog != null) {
            LogUtil.w(TAG, "Cancel dialog is already shown");
            return;
        }

        mCancelDialog = ConfirmDialog.show(mLayoutInflater.getContext(),
                mLayoutInflater.getContext().getString(R.string.cancel_merge_dialog_title),
                null,
                mLayoutInflater.getContext().getString(R.string.btn_ok),
                isOk -> {
                    // Reset on either answer, so the cancel button works again after a refusal;
                    // only a confirmation finishes the dialog.
                    mCancelDialog = null;
                    if (isOk) {
                        mAttachedDialog.finish();
                    }
                });
    }

    @Nullable
    public View show(MergeGroupDialog mergeGroupDialog,
                     @NonNull LayoutInflater layoutInflater,
                     @Nullable ViewGroup viewGroup) {
        mAttachedDialog = mergeGroupDialog;
        mLayoutInflater = layoutInflater;
        mViewGroup = viewGroup;
        mShown = true;

        final int layoutId = R.layout.dialog_mesh_merge_status;
        // As on the failure page, inflating into a parent returns the parent, so the root is found
        // by id.
        View container = layoutInflater.inflate(layoutId, viewGroup, true);
        mView = container.findViewById(R.id.merge_status_root);

        mProgressBar = mView.findViewById(R.id.progress);
        mProgressStatusTv = mView.findViewById(R.id.progress_status);

        ((TextView)mView.findViewById(R.id.title)).setText(mRes.get(MergeGroupResources.RES_INDEX_MERGING_TITLE));

        mView.findViewById(R.id.btn_cancel).setOnClickListener(this::onClickCancel);
        return mView;
    }

    public void startMerge() {
        long startTime = SystemClock.uptimeMillis();
        // Only add mode passes false for ignoreConfig; create and merge pass true.
        boolean ignoreConfig = mRes.mode() != 1;
        BaseMeshMerger.mergeGroups(TAG, MERGE_TIMEOUT_MS, ignoreConfig, mMeshMergeParam,
                (resultCode, finishGroupInfo, failedGroupId) -> {
                    long elapsedTime = SystemClock.uptimeMillis() - startTime;
                    // Keeps the status page visible for at least one second: a result after 300 ms
                    // waits 700 ms, and one after 1500 ms is delivered at once. Delivery runs on
                    // the Android main scheduler through mLivedRef, with the fragment as its first
                    // argument.
                    Observable
                            .timer((elapsedTime > 1000) ? 0 : (1000 - elapsedTime), TimeUnit.MILLISECONDS,
                                    WorkerScheduler.AndroidMain.GET)
                            .subscribe(mLivedRef.createRepeatAction1((fragment, l) -> fragment.onMergeResult(resultCode,
                                    finishGroupInfo, failedGroupId)));
                },
                (finishList, finishGroupName) -> onComputeProgress(finishList, finishGroupName));
    }
}
