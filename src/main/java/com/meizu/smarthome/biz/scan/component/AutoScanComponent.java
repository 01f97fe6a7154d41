/*
 * Builds and drives the add-device page: an action bar whose title fades in on scroll, a list of
 * BLE devices found by a scan, a manual list of configured device types under category tabs, and a
 * Lottie animation split into progress segments for scanning, stopping and rescanning. The host
 * calls onCreate first, then feeds events through onScanDeviceFound, onScanTimeout and
 * updateConfig, while clicks and menu changes flow back out through the OnViewListener. The flags
 * mIsLottieAnimating, mIsScanning and mScanTimeOut are shared with the animation listeners and
 * decide which segment may start and which layout ends up visible.
 */
package com.meizu.smarthome.biz.scan.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.tabs.TabLayout;
import com.google.auto.service.AutoService;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.adapter.ManualDeviceAdapter;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.biz.scan.adapter.ScanDeviceAdapter;
import com.meizu.smarthome.biz.scan.model.ScanDeviceItem;
import com.meizu.smarthome.component.base.BaseComponent;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.view.AppRecyclerView;
import com.meizu.smarthome.view.NestedScrollViewDevicePage;

import flyme.support.v7.app.ActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Auto scan with adding devices manually at the same time.
 */
@AutoService(IAutoScanComponent.class)
public class AutoScanComponent extends BaseComponent implements IAutoScanComponent {
    private static final String TAG = "SM_AutoScanComponent";
    /**
     * Full opacity for a color alpha channel; the bar title's text alpha animates between 0 and
     * this value.
     */
    private static final int MAX_ALPHA = 255;

    private ActionBar mBar;
    private TextView mBarTitle;
    /**
     * White action bar background that starts fully transparent (alpha 0).
     */
    private ColorDrawable mColorDrawable;
    /**
     * True once the bar title has faded in, so each scroll past the page title starts one fade
     * animation rather than one per scroll event.
     */
    private boolean isBarTitleShown;

    private NestedScrollViewDevicePage mScrollView;
    /**
     * True while the listener has been told to hide the menu item because the page scrolled past
     * the auto-scan title during a scan.
     */
    private boolean isBarScanningShown;
    /**
     * Set when a scanning or rescanning animation starts and cleared on timeout; it only gates
     * hiding the menu item on scroll.
     */
    private boolean mIsScanning;

    private TextView mTitle;
    /**
     * Guards the Lottie start methods so a segment already playing is not restarted or given a
     * second end listener; cleared by the end listeners.
     */
    private boolean mIsLottieAnimating;
    private AppRecyclerView mScannedRV;
    private ScanDeviceAdapter mScannedAdapter;
    private AppRecyclerView mManualRecyclerView;
    private ManualDeviceAdapter mManualAdapter;
    private TabLayout mTabLayout;
    private View mReScanBtn;
    private View mScanningLayout;
    private View mAutoScanTitleLayout;
    private View mRescanLayout;
    private View mScanningTitleLayout;
    private View mRescanningBarLayout;
    private LottieAnimationView mLottieAnimView;
    /**
     * Crossfade from the scanning layout to the found-device list, built once in initAnimationVal
     * and reused for every scan.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * Ease-in-out curve used for the bar title fades.
     */
    private final TimeInterpolator mPathInterpolator = new PathInterpolator(.33f, 0f, .67f, 1f);
    private IAutoScanComponent.OnViewListener mListener;
    /**
     * Set by onScanTimeout and cleared by a rescan; stops the crossfade's end from bringing back
     * the scanning tips after the scan has ended.
     */
    private boolean mScanTimeOut;
    private View mScanningTxt;

    /**
     * Installs a custom action bar view with a transparent background and an invisible title,
     * which onPageScrolled later fades in. The view is inflated without a parent because the bar
     * adopts it through setCustomView. If there is no support action bar, nothing is set up and
     * mBarTitle stays null.
     */
    @SuppressLint("InflateParams")
    private void initActionBar() {
        mColorDrawable = new ColorDrawable(Color.WHITE);
        mColorDrawable.setAlpha(0);
        mBar = getSupportActionBar();
        if (mBar != null) {
            mBar.setDisplayHomeAsUpEnabled(true);
            mBar.setDisplayShowCustomEnabled(true);
            mBar.setDisplayShowTitleEnabled(false);
            View actionBarView = LayoutInflater.from(getContext()).inflate(R.layout.activity_add_device_actionbar, null);
            mBar.setCustomView(actionBarView);
            mBar.setBackgroundDrawable(mColorDrawable);
            mBarTitle = actionBarView.findViewById(R.id.title);
            // withAlpha(0) keeps the title's color states but makes them invisible, so the title
            // holds its place in the bar without showing.
            mBarTitle.setTextColor(mBarTitle.getTextColors().withAlpha(0));
        }
    }

    /**
     * Builds a 200 ms crossfade that fades the found-device list in and the scanning layout out
     * together; it must run after both views are looked up in onCreate.
     */
    private void initAnimationVal() {
        ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(mScannedRV, "alpha", 0f, 1f);
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(mScanningLayout, "alpha", 1f, 0f);
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.setDuration(200);
        mAnimatorSet.playTogether(objectAnimator1, objectAnimator2);
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Start values are set explicitly so the list fades in from invisible even if it
                // was hidden with GONE or left at another alpha.
                mScannedRV.setAlpha(0f);
                mScannedRV.setVisibility(View.VISIBLE);

                mScanningLayout.setAlpha(1f);
                mScanningLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mIsLottieAnimating = false;
                // The list ends fully opaque and the scanning layout removed, whether the
                // crossfade finished or was cancelled.
                mScannedRV.setAlpha(1f);
                mScannedRV.setVisibility(View.VISIBLE);
                mScanningLayout.setVisibility(View.GONE);
                // After a timeout the layouts set by updateViewOnScanError are kept; only a live
                // scan swaps the rescan bar for the scanning tips.
                if (!mScanTimeOut) {
                    mScanningTitleLayout.setVisibility(View.VISIBLE);
                    mRescanningBarLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Null beans from the manual adapter are dropped before logging; any other bean is handed to
     * the listener.
     */
    private void onManualDeviceItemClick(int position, DeviceConfigBean bean) {
        if (bean == null) return;
        LogUtil.i(TAG, "onManualDeviceItemClick: " +
                position + ", bean=" + DeviceConfigBean.strOfConfigBean(bean));
        if (mListener != null) {
            mListener.onManualItemClick(bean);
        }
    }

    /**
     * dy is the scroll view's current scrollY. Once it reaches the page title's top the bar title
     * fades in over 160 ms, and below it the title fades out; isBarTitleShown makes each crossing
     * animate once. For example, with the title at top 120, scrollY 130 starts a fade-in, 140 does
     * nothing, and 100 starts a fade-out.
     */
    private void onPageScrolled(int dy) {
        if (dy >= mTitle.getTop()) {
            if (!isBarTitleShown) {
                isBarTitleShown = true;
                ValueAnimator animator = ValueAnimator.ofInt(0, MAX_ALPHA);
                animator.setInterpolator(mPathInterpolator);
                animator.setDuration(160);
                animator.addUpdateListener(
                        animation -> mBarTitle.setTextColor(
                                mBarTitle.getTextColors().withAlpha((Integer) animation.getAnimatedValue())));
                animator.start();
            }
        } else {
            if (isBarTitleShown) {
                isBarTitleShown = false;
                ValueAnimator animator = ValueAnimator.ofInt(MAX_ALPHA, 0);
                animator.setInterpolator(mPathInterpolator);
                animator.setDuration(160);
                animator.addUpdateListener(
                        animation -> mBarTitle.setTextColor(
                                mBarTitle.getTextColors().withAlpha((Integer) animation.getAnimatedValue())));
                animator.start();
            }
        }
        // The same crossing test against the auto-scan title hides the menu item only while
        // scanning, but scrolling back above it restores the item whether or not a scan is
        // running.
        if (dy >= mAutoScanTitleLayout.getTop()) {
            if (mIsScanning && !isBarScanningShown) {
                isBarScanningShown = true;
                showMenuItem(false);
            }
        } else {
            if (isBarScanningShown) {
                isBarScanningShown = false;
                showMenuItem(true);
            }
        }
    }

    /**
     * isSerialRequest true comes from the rescan bar and goes straight to the looping segment;
     * false comes from the rescan button and first plays the closing segment, whose start clears
     * old results. The timeout flag is cleared and the listener notified even if the start method
     * skipped because an animation was already playing.
     */
    private void onReScanClick(boolean isSerialRequest) {
        if (isSerialRequest) {
            startScanningAnimation();
        } else {
            startRescanningAnimation();
        }

        mScanTimeOut = false;
        if (mListener != null) {
            mListener.onRescanClick();
        }
    }

    /**
     * Any view without tag 3 is treated as a device row and looked up by its adapter position.
     */
    private void onScannedDeviceItemClick(View view, int position) {
        // tag 3 marks the "more" item
        if (view.getTag() != null && (int) view.getTag() == 3) {
            if (mListener != null) {
                mListener.onMoreItemClick(mScannedAdapter.getData());
            }
        } else {
            ScanDeviceItem scanDeviceItem = mScannedAdapter.getItem(position);
            LogUtil.i(TAG, "onScannedDeviceItemClick: " +
                    position + ", mac=" + scanDeviceItem.getDevice().getBleMac());
            if (mListener != null) {
                mListener.onItemClick(scanDeviceItem);
            }
        }
    }

    private void showMenuItem(boolean isShow) {
        if (mListener != null) {
            mListener.showMenuItem(isShow);
        }
    }

    /**
     * Starts the crossfade only when devices exist while the list is hidden; the isRunning check
     * keeps devices found during the 200 ms fade from restarting it.
     */
    private void showScanRv() {
        if (mScannedAdapter.getItemCount() > 0 && mScannedRV.getVisibility() != View.VISIBLE) {
            if (!mAnimatorSet.isRunning()) {
                mAnimatorSet.start();
            }
        }
    }

    /**
     * Plays the progress range from 0.5399061 to the end once; its start listener clears old
     * results and switches to the scanning layout, and its end listener chains into the looping
     * scan segment.
     */
    private void startRescanningAnimation() {
        LogUtil.d(TAG, "mIsAnimating:" + mIsLottieAnimating);
        if (!mIsLottieAnimating) {
            mIsScanning = true;
            mIsLottieAnimating = true;
            mLottieAnimView.setRepeatCount(0);
            mLottieAnimView.setMinAndMaxProgress(0.5399061f, 1f);
            mLottieAnimView.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mScannedAdapter.clearData();
                    mScannedRV.setVisibility(View.GONE);
                    mScanningLayout.setVisibility(View.VISIBLE);
                    mScanningLayout.setAlpha(1f);
                    mLottieAnimView.setVisibility(View.VISIBLE);

                    mRescanLayout.setVisibility(View.GONE);
                    mScanningTitleLayout.setVisibility(View.GONE);
                    mScanningTxt.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Listeners added to the Lottie view stay across plays, so this one removes
                    // itself to avoid running again after a later segment.
                    mLottieAnimView.removeAnimatorListener(this);
                    // Cleared before the call because startScanningAnimation does nothing while
                    // this flag is set.
                    mIsLottieAnimating = false;
                    startScanningAnimation();
                }
            });
            mLottieAnimView.playAnimation();
        }
    }

    /**
     * Loops the progress range 0 to 0.40375587 until stopScanningAnimation or onDestroy ends it;
     * skipped while any segment is already playing.
     */
    private void startScanningAnimation() {
        if (!mIsLottieAnimating) {
            LogUtil.d(TAG, "startScanningAnimation");
            mIsScanning = true;
            mIsLottieAnimating = true;
            mLottieAnimView.setRepeatCount(ValueAnimator.INFINITE);
            mLottieAnimView.setMinAndMaxProgress(0f, 0.40375587f);
            mLottieAnimView.playAnimation();
        }
    }

    /**
     * Pauses the loop and plays once from the current progress up to 0.53521127, whose end
     * listener shows the result layouts through updateViewOnScanError. A progress already past
     * that end restarts from 0: at 0.3 it plays 0.3 to 0.53521127, at 0.6 it plays 0 to
     * 0.53521127. The crossfade is cancelled either way.
     */
    private void stopScanningAnimation() {
        LogUtil.d(TAG, "stopScanningAnimation");
        if (mIsLottieAnimating) {
            mLottieAnimView.pauseAnimation();
            mLottieAnimView.setRepeatCount(0);
            float progress = mLottieAnimView.getProgress();
            if (progress > 0.53521127f) {
                progress = 0f;
            }
            mLottieAnimView.setMinAndMaxProgress(progress, 0.53521127f);
            mLottieAnimView.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    LogUtil.d(TAG, "stopScanningAnimation onAnimationEnd");
                    mLottieAnimView.removeAnimatorListener(this);
                    updateViewOnScanError(true);
                    mIsLottieAnimating = false;
                }
            });
            mLottieAnimView.playAnimation();
        }
        if (mAnimatorSet != null) {
            // Cancelling a running AnimatorSet also fires its end listener, so the list is shown
            // at full alpha and the scanning layout removed.
            mAnimatorSet.cancel();
        }
    }

    /**
     * Chooses the post-scan layout by whether any device was found. With results the list stays
     * and the rescan bar appears; the empty tip is hidden when isSerialRequest is true and left as
     * is otherwise, and both calls in this class pass true. With no results the scanning area
     * shows the empty tip with its rescan button. In both cases the scanning tips hide and the
     * menu item is restored.
     */
    private void updateViewOnScanError(boolean isSerialRequest) {
        boolean isNotEmpty = mScannedAdapter.getItemCount() > 0;
        LogUtil.d(TAG, "updateViewOnScanError hasData:" + isNotEmpty);
        if (isNotEmpty) {
            mScannedRV.setVisibility(View.VISIBLE);
            mScanningLayout.setVisibility(View.GONE);
            mScanningTxt.setVisibility(View.VISIBLE);
            mRescanLayout.setVisibility(isSerialRequest ? View.GONE : mRescanLayout.getVisibility());
            mRescanningBarLayout.setVisibility(View.VISIBLE);
        } else {
            mScanningLayout.setVisibility(View.VISIBLE);
            mRescanLayout.setVisibility(View.VISIBLE);
            mScanningTxt.setVisibility(View.GONE);
            mRescanningBarLayout.setVisibility(View.GONE);
        }
        mScanningTitleLayout.setVisibility(View.GONE);
        // Reset so a later scroll past the auto-scan title can hide the menu item again.
        isBarScanningShown = false;
        showMenuItem(true);
    }

    /**
     * Adds one tab per distinct non-null category in order of first appearance in the type-sorted
     * config data; categories A, B, A, null, C give tabs A, B, C. Does nothing on empty data, and
     * appends to existing tabs, so callers clear them first.
     */
    void addTabLayout() {
        List<DeviceConfigBean> data = DeviceConfigLoader.getTypeSortedData();
        if (data.size() == 0) {
            return;
        }
        List<String> categories = new ArrayList<>();

        for (DeviceConfigBean bean : data) {
            if (bean.category == null
                    || categories.contains(bean.category)) {
                continue;
            }
            categories.add(bean.category);
        }
        for (String category : categories) {
            mTabLayout.addTab(mTabLayout.newTab().setText(category));
        }
    }

    /**
     * Returns an empty immutable list before onCreate has created the adapter, and the adapter's
     * data afterwards.
     */
    @Override
    public List<ScanDeviceItem> getFoundDevices() {
        if (mScannedAdapter != null) {
            return mScannedAdapter.getData();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void onCreate(Context context, ViewGroup parent) {
        super.onCreate(context, parent);
        initActionBar();

        // With attachToRoot true, inflate returns the parent, so the lookups below search the
        // whole parent tree.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.activity_add_device, parent, true);
        mTitle = view.findViewById(R.id.title);
        mAutoScanTitleLayout = view.findViewById(R.id.auto_scan_title_layout);
        mScannedRV = view.findViewById(R.id.scanned_device_list);
        mManualRecyclerView = view.findViewById(R.id.manual_device_list);
        mReScanBtn = view.findViewById(R.id.scan_btn_layout);
        mScanningLayout = view.findViewById(R.id.scanning_devices_layout);
        mRescanLayout = view.findViewById(R.id.empty_scanned_tip);
        // The empty-result tip stays hidden until a scan ends with nothing found.
        mRescanLayout.setVisibility(View.GONE);

        mScanningTitleLayout = view.findViewById(R.id.scanning_tips_layout);
        mRescanningBarLayout = view.findViewById(R.id.rescan_title_layout);
        // Clicking the rescan bar resets to the scanning state at once, clearing the previous
        // results, before restarting the loop through onReScanClick(true).
        mRescanningBarLayout.setOnClickListener(v -> {
            mRescanningBarLayout.setVisibility(View.GONE);
            mScanningTitleLayout.setVisibility(View.GONE);
            mScannedAdapter.clearData();
            mScannedRV.setVisibility(View.GONE);
            mScanningLayout.setVisibility(View.VISIBLE);
            mScanningLayout.setAlpha(1f);
            mLottieAnimView.setVisibility(View.VISIBLE);
            onReScanClick(true);
        });
        mScanningTxt = view.findViewById(R.id.scanning_txt);
        mScanningTxt.setVisibility(View.VISIBLE);
        mScanningLayout.setVisibility(View.VISIBLE);

        mReScanBtn.setOnClickListener(v -> {
            onReScanClick(false);
        });

        mScrollView = view.findViewById(R.id.scroll_view);
        // Page scroll drives both the bar title fade and the menu item visibility.
        mScrollView.setScrollListener(((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            onPageScrolled(scrollY);
        }));

        mScannedAdapter = new ScanDeviceAdapter(context, 3);
        mScannedRV.setSelector(R.drawable.ripple_round_12dp);
        mScannedRV.setAdapter(mScannedAdapter);
        mScannedRV.setOnItemClickListener(
                (parent1, view1, position, id) -> onScannedDeviceItemClick(view1, position));
        // The found-device list neither scrolls nor nests scrolling, so it moves with the page and
        // the outer scrollY covers all content.
        mScannedRV.setNestedScrollingEnabled(false);
        mScannedRV.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        mScannedRV.setItemAnimator(null);
        mScannedRV.setHasFixedSize(true);

        mTabLayout = view.findViewById(R.id.tab_layout);
        mManualAdapter = new ManualDeviceAdapter(context,
                (position, bean) -> onManualDeviceItemClick(position, bean));
        mManualRecyclerView.setAdapter(mManualAdapter);
        mManualRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mManualRecyclerView.setItemAnimator(null);

        mLottieAnimView = view.findViewById(R.id.animation_view);
        // Scanning shows as soon as the page is built; the crossfade is built afterwards, since
        // only showScanRv, reached when a device is found, uses it.
        startScanningAnimation();

        initAnimationVal();
    }

    /**
     * Stops the looping Lottie segment and any running crossfade before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (mLottieAnimView != null) {
            mLottieAnimView.cancelAnimation();
        }
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onScanDeviceFound(MzBleDevice device) {
        if (mScannedAdapter != null) {
            mScannedAdapter.addData(device);
            showScanRv();
        }
    }

    /**
     * With results found, the list and rescan bar are shown at once without stopping the Lottie;
     * with none, the closing segment plays and its end shows the empty tip. Requires onCreate to
     * have run.
     */
    @Override
    public void onScanTimeout() {
        mScanTimeOut = true;
        mIsScanning = false;
        if (mScannedAdapter.getItemCount() > 0) {
            updateViewOnScanError(true);
        } else {
            stopScanningAnimation();
        }
    }

    /**
     * Forwards the title to the hosting activity only when the context is a BaseActivity;
     * otherwise nothing happens.
     */
    @Override
    public void setActionBar(String title) {
        Context context = getContext();
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).setActionBar(title);
        }
    }

    @Override
    public void setOnViewListener(IAutoScanComponent.OnViewListener listener) {
        mListener = listener;
    }

    /**
     * Clears all tabs before rebuilding them so repeated calls do not duplicate categories, then
     * reloads the manual list from the loader's type-sorted data.
     */
    @Override
    public void updateConfig(List<DeviceConfigBean> list) {
        mTabLayout.removeAllTabs();
        addTabLayout();
        mManualAdapter.setData(DeviceConfigLoader.getTypeSortedData());
    }
}
