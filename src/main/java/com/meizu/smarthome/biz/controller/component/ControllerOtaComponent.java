/*
 * Runs the controller OTA view: a controller list, a loading overlay, an empty tip, a confirmation
 * dialog, and processing, success and failure panels that share one button. The owner reports each
 * stage. onOtaPrepare shows the dialog, onOtaStart hides the list and shows the processing panel,
 * onProgressChanged moves the circle bar, and onOtaSucceed or onOtaFailed fades in a result panel.
 * Clicking the button calls onOtaRestore, which fades everything back to the list and re-applies
 * the layout snapshot taken in onCreate. List clicks and dialog cancels go out through
 * OnViewListener.
 */
package com.meizu.smarthome.biz.controller.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.auto.service.AutoService;
import com.meizu.smarthome.R;
import com.meizu.smarthome.adapter.ControllerItemAdapter;
import com.meizu.smarthome.bean.ControllerOtaBean;
import com.meizu.smarthome.component.base.BaseComponent;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.AppRecyclerView;
import com.meizu.smarthome.view.CircleProgressBar;

import flyme.support.v7.app.AlertDialog;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;

@AutoService(IControllerOtaComponent.class)
public class ControllerOtaComponent extends BaseComponent implements IControllerOtaComponent {

    /**
     * Cleared in onDestroy; onOtaRestore builds its delayed callback from it.
     */
    private final LivedRef<ControllerOtaComponent> mLivedRef = new LivedRef<>(this);

    private View mLoadingLayout;
    private TextView mTvEmpty;
    private AppRecyclerView mAppRecyclerView;
    private ControllerItemAdapter mAdapter;
    private OnViewListener mListener;
    private LottieAnimationView mLottieAnimView;

    private Button mButton;
    private ViewGroup mOtaSuccessLayout;
    private ViewGroup mOtaFailLayout;
    private ViewGroup mOtaProcessingLayout;
    private CircleProgressBar mCircleProgressBar;
    private Dialog mOtaDialog;

    private ConstraintLayout mRootView;
    /**
     * Snapshot of mRootView's constraints, taken at the end of onCreate and applied by
     * onOtaRestore to undo layout changes made during an update.
     */
    private ConstraintSet    mConstraintSet;

    /**
     * Maps a list click to its bean through the adapter; the click is dropped when no listener is
     * set.
     */
    private void onItemClick(int position) {
        ControllerOtaBean data = mAdapter.getItem(position);
        if (mListener != null) {
            mListener.onOtaItemClick(data);
        }
    }

    /**
     * Nulling the field after dismiss makes repeat calls do nothing and lets showOtaDialog build a
     * new dialog next time.
     */
    private void dismissOtaDialog() {
        if (mOtaDialog != null) {
            mOtaDialog.dismiss();
            mOtaDialog = null;
        }
    }

    /**
     * Values outside 0 to 100 are ignored rather than clamped, so 105 leaves the bar unchanged;
     * the true flag asks for an animated move.
     */
    @Override
    public void onProgressChanged(int progress) {
        if (mCircleProgressBar !=null
                &&(progress >=0 && progress <=100))
            mCircleProgressBar.setProgress(progress, true);
    }

    /**
     * Fades target to full or zero alpha over 320 ms. Visibility switches only when the fade ends,
     * and hiding uses INVISIBLE, so the view keeps its layout space.
     */
    private void startAlphaAnim(View target, boolean show) {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(target, "alpha", show ? 1f : 0f);
        alpha.setInterpolator(new FastOutSlowInInterpolator());
        alpha.setDuration(320L);
        alpha.start();
        alpha.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (target != null) {
                    target.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Ends an update: the button becomes an enabled finish button whose click runs onOtaRestore,
     * the processing panel fades out and the given result panel fades in. The lottie animation
     * plays only for the success panel.
     */
    private void showOtaCompleteWithAnim(View finishView) {
        mButton.setEnabled(true);
        mButton.setText(R.string.finished);

        startAlphaAnim(mOtaProcessingLayout, false);
        startAlphaAnim(finishView, true);
        if (finishView == mOtaSuccessLayout)
            mLottieAnimView.playAnimation();


        // The result panel springs from translationY 0 to -200 px with low stiffness and a
        // low-bouncy damping ratio, so it rises with a slight overshoot.
        SpringAnimation springAnimX = new SpringAnimation(finishView, DynamicAnimation.TRANSLATION_Y);
        springAnimX.setStartValue(0);
        springAnimX.animateToFinalPosition(-200f);
        SpringForce spring = springAnimX.getSpring();
        spring.setDampingRatio(SpringForce.DAMPING_RATIO_LOW_BOUNCY);
        spring.setStiffness(SpringForce.STIFFNESS_LOW);
        springAnimX.start();
    }

    /**
     * Returns early while a dialog is still showing, so repeated prepare calls keep a single
     * dialog; ver is formatted into the tip text.
     */
    private void showOtaDialog(int ver) {
        if (mOtaDialog != null && mOtaDialog.isShowing()) {
            return;
        }

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_controller_ota_tip, null);
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AppAlertDialog)
                .setTitle(R.string.txt_controller_ota)
                .setView(contentView)
                .setNegativeButton(android.R.string.cancel, (dialog1, which) -> {
                    // The dialog is not cancelable and cancel is its only button, so this is the
                    // user's way out of a pending update.
                    dismissOtaDialog();
                    if (mListener != null) {
                        mListener.onOtaCancel();
                    }
                })
                .setCancelable(false)
                .show();

        // The tip is filled in after show(), and the negative button is only available from
        // getButton once the dialog is shown, so its background is set here too.
        TextView tvTip = contentView.findViewById(R.id.tv_controller_ota_tip);
        tvTip.setText(StringUtil.getString(R.string.txt_controller_ota_tip, ver));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.button_bg_gray));

        mOtaDialog = dialog;
    }

    @Override
    public void showLoading() {
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void dismissLoading() {
        mLoadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Context context, ViewGroup parent) {
        super.onCreate(context, parent);

        // With attachToRoot true, inflate returns parent itself, so the ids below are looked up
        // under the parent.
        View root = LayoutInflater.from(context).inflate(R.layout.layout_component_controller_ota, parent, true);
        mRootView = root.findViewById(R.id.root);
        mButton = root.findViewById(R.id.btn_start);
        mTvEmpty = root.findViewById(R.id.tv_empty);
        mCircleProgressBar = root.findViewById(R.id.circle_bar);
        mLottieAnimView = root.findViewById(R.id.animation_view);

        mOtaProcessingLayout = root.findViewById(R.id.ly_ota_processing);
        mOtaSuccessLayout = root.findViewById(R.id.ly_ota_succeed);
        mOtaFailLayout = root.findViewById(R.id.ly_ota_failed);

        mLoadingLayout = root.findViewById(R.id.loading);

        // Once a result is shown the button reads as finished, and clicking it resets the screen.
        mButton.setOnClickListener(v -> {
            onOtaRestore();
        });

        mAppRecyclerView = root.findViewById(R.id.recycleView);
        mAppRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mAppRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mAppRecyclerView.setHasFixedSize(true);
        mAppRecyclerView.setOverScrollEnable(false);
        mAppRecyclerView.setOnItemClickListener((parent1, itemView, position, id) -> onItemClick(position));
        // The adapter field is assigned inline; onItemClick reads beans back from it by position.
        mAppRecyclerView.setAdapter(mAdapter = new ControllerItemAdapter(getContext()));

        // Cloned last, after inflation and setup, so the snapshot holds the screen's initial
        // layout for onOtaRestore.
        mConstraintSet = new ConstraintSet();
        mConstraintSet.clone(mRootView);
    }

    @Override
    public void onDestroy() {
        // The listener is dropped first so nothing is reported to the owner during teardown, and
        // the dialog is dismissed before the base teardown runs.
        mListener = null;
        mLivedRef.clear();
        dismissOtaDialog();
        super.onDestroy();
    }

    @Override
    public void setOnViewListener(OnViewListener listener) {
        mListener = listener;
    }

    @Override
    public void onOtaFailed() {
        dismissOtaDialog();
        showOtaCompleteWithAnim(mOtaFailLayout);
    }

    @Override
    public void onOtaPrepare(int ver) {
        showOtaDialog(ver);
    }

    @Override
    public void onOtaSucceed() {
        dismissOtaDialog();
        showOtaCompleteWithAnim(mOtaSuccessLayout);
    }


    /**
     * Returns the screen to the list. Progress resets to 0, the button is disabled and faded out,
     * all three panels fade out and the list fades in.
     */
    @Override
    public void onOtaRestore() {
        dismissOtaDialog();

        mCircleProgressBar.setProgress(0);
        mButton.setEnabled(false);

        startAlphaAnim(mButton, false);
        startAlphaAnim(mOtaProcessingLayout, false);
        startAlphaAnim(mOtaSuccessLayout, false);
        startAlphaAnim(mOtaFailLayout, false);
        startAlphaAnim(mAppRecyclerView, true);

        // The 400 ms delay outlasts the 320 ms fades, so the onCreate snapshot is applied on the
        // main thread after they end, putting the layout back as it was inflated.
        Observable.timer(400, TimeUnit.MILLISECONDS)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createOneshotAction1((self, o) -> {
                    if (mRootView != null && mConstraintSet != null) {
                        mConstraintSet.applyTo(mRootView);
                    }
                }));
    }

    @Override
    public void onOtaStart() {
        dismissOtaDialog();

        // Alpha is forced back to 1 because earlier fades leave the button and processing panel at
        // alpha 0, where setting visibility alone would keep them unseen.
        mButton.setAlpha(1f);
        mButton.setVisibility(View.VISIBLE);
        mButton.setEnabled(false);
        mButton.setText(getString(R.string.updating));
        // The list is hidden at once, without a fade, while the processing panel takes its place.
        mAppRecyclerView.setVisibility(View.INVISIBLE);

        mOtaProcessingLayout.setAlpha(1f);
        mOtaProcessingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showControllerList(final List<ControllerOtaBean> items) {
        // Also hides the empty tip; the loading overlay is left as it is.
        mAdapter.setData(items);
        mAppRecyclerView.setVisibility(View.VISIBLE);
        mTvEmpty.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showEmptyTip() {
        mAppRecyclerView.setVisibility(View.INVISIBLE);
        mTvEmpty.setVisibility(View.VISIBLE);
    }
}
