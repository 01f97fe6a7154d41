/*
 * Drives the control panel for a motorized curtain. It inflates the panel and turns button clicks
 * and seek-bar drags into open, close, stop or position commands through CurtainDeviceManager. It
 * repaints the buttons, the status text, a scaled window picture and an animated seek bar from the
 * latest device status. Status, network, broadcast, click and command-result paths all go through
 * updateShowState, which uses showWhichState to choose an enabled or a disabled rendering. Shared
 * fields carry in-flight work between these paths: a pending command, an unchecked target, an
 * active drag and an animated picture position. Seek-bar values are mapped to and from curtain
 * progress by curtain style, and the two-panel style splits the bar at 50 into mirrored halves.
 */
package com.meizu.smarthome.controlContainer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meizu.common.widget.VerticalSeekBar;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.CurtainTripSettingActivity;
import com.meizu.smarthome.bean.CurtainDeviceStatus;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.manager.CurtainDeviceManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.view.ColorTextView;
import com.meizu.smarthome.view.TransparentSeekBar;

import java.util.Objects;

@SuppressLint({"LogNotTimber", "SetTextI18n"})
public class CurtainControlContainer extends BaseControlContainer implements View.OnClickListener {
    private static final String TAG = "SM_CurtainControlContainer";
    // Created in the constructor and used by setCurtainState and setCurtainProgress to wrap the
    // manager callbacks, which then receive this container as self.
    private final LivedRef<CurtainControlContainer> mLivedRef;

    /**
     * 动画插值器
     */
    private final PathInterpolator mPathInterpolator = new PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f);


    // view
    private TextView mDeviceNameView;
    private ColorTextView mStateTextView;
    private TextView mAdjustTripView;

    // Holds a ui progress, not a curtain progress; values pass through curtainProgressToUiProgress
    // and uiProgressToCurtainProgress, which depend on mCurtainStyle.
    private TransparentSeekBar mControlSeekBar; // 窗帘开关进度条
    // Visible only while the device has no trip; both a click and a horizontal drag on it open the
    // trip dialog.
    private View mSeekHook; // 调整行程layout

    private ImageView mCurtainWindowRight; // 电动窗帘窗户imageView
    private ImageView mCurtainWindowLeft; // 电动窗帘窗户imageView
    private ImageView mCurtainHengliang; // 电动窗帘横梁
    private ImageView mCurtainDisable; // 电动窗帘禁用imageView
    private View mCurtainWindowParent; // 窗帘窗户图片的父layout

    // Shown by onSetDeviceStatusEnable once onCurtainLoopDone has flagged a run that stopped short
    // of its target.
    private View mBlockLayoutView;

    private View mOpenView;
    private View mPauseView;
    private View mCloseView;
    private TextView mSeekTipsTextView;
    private View mSeekTipLayout;

    private ImageView mSeekToRight;
    private ImageView mSeekToLeft;

    // Both receivers are registered in onCreate and unregistered and nulled in onDestroy.
    private BroadcastReceiver mCurtainLoopReceiver;
    private BroadcastReceiver mCurtainStyleReceiver;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    // 开关窗帘命令
    private int mSendingCtlCmd;
    // mSendingCtlCmd holds one of these codes from sending until the result callback resets it to
    // 0. While it is non-zero, onSetDeviceStatusEnable does not move the seek bar or picture to
    // the reported progress.
    private static final int CMD_OPEN = 1;
    private static final int CMD_CLOSE = 2;
    private static final int CMD_STOP = 3;
    private static final int CMD_PROGRESS = 4;

    // May be null or empty; the TextUtils.equals comparisons accept null and fall through to the
    // last branch or do nothing.
    private String mCurtainStyle = null;
    // Starts true and is set again on a style change, so the next enabled paint redraws the
    // picture and bar even when other guards would skip it.
    private boolean mCurtainStylePending = true;

    private Dialog mTripDialog;

    // Starts at -1, which matches no state, so the first updateShowState always applies a
    // rendering.
    private int mShowState = -1;
    private static final int STATE_OK = 0;
    private static final int STATE_NO_NETWORK = 1;
    private static final int STATE_DEVICE_DISCONNECTED = 2;
    private static final int STATE_DEVICE_UNKNOWN = 3;
    private static final int STATE_DEVICE_RESET = 4;

    // -1 means no target. Set by open, close and progress commands, and cleared by
    // onCurtainLoopDone after its one-time check or by a failed command.
    private int mTargetProgress = -1;
    // Curtain progress under the finger while dragging; -1 when no drag is active.
    private int mTrackingProgressValue = -1;
    // Cleared by any new command, by releasing a drag and by the close icon.
    private boolean mShowBlockWarning;

    // -1 when unused; otherwise the curtain progress currently drawn by the animator or the
    // finger. It blocks repainting the bar from the reported status.
    private float mWindowAnimateProgress = -1.0f;

    // 当前是否是往左调
    private boolean mTouchDownLeft;

    /**
     * 滑块动画
     */
    private ValueAnimator mSeekBarAnimator;

    public CurtainControlContainer() {
        mLivedRef = new LivedRef<>(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected View onCreate(ViewGroup container) {
        // attachToRoot is true, so the returned view is the container itself, and the lookups
        // below search the inflated layout inside it.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_device_control_curtain, container, true);

        mDeviceNameView = view.findViewById(R.id.device_name);
        mStateTextView = view.findViewById(R.id.device_state);
        mAdjustTripView = view.findViewById(R.id.adjust_trip_tip);

        mControlSeekBar = view.findViewById(R.id.control_bar);
        mSeekHook = view.findViewById(R.id.seek_hook);

        mCurtainDisable = view.findViewById(R.id.curtain_disable);
        mCurtainHengliang = view.findViewById(R.id.curtain_hengliang);
        mCurtainWindowLeft = view.findViewById(R.id.curtain_window_left);
        mCurtainWindowRight = view.findViewById(R.id.curtain_window_right);
        mCurtainWindowParent = view.findViewById(R.id.curtain_window_parent);

        mBlockLayoutView = view.findViewById(R.id.layout_block);
        View iv_close = view.findViewById(R.id.iv_close);

        mOpenView = view.findViewById(R.id.open);
        mPauseView = view.findViewById(R.id.pause);
        mCloseView = view.findViewById(R.id.close);

        mSeekTipsTextView = view.findViewById(R.id.tv_seek_tips);
        mSeekTipLayout = view.findViewById(R.id.seek_tip_layout);
        mSeekToRight = view.findViewById(R.id.seek_to_right);
        mSeekToLeft = view.findViewById(R.id.seek_to_left);

        mOpenView.setOnClickListener(this);
        mPauseView.setOnClickListener(this);
        mCloseView.setOnClickListener(this);
        mAdjustTripView.setOnClickListener(this);
        iv_close.setOnClickListener(this);
        mSeekHook.setOnClickListener(this);
        // The click and touch listeners share mTouchOnSeekHook so that one gesture opens only one
        // dialog.
        mSeekHook.setOnTouchListener(mTouchSeekHookListener);

        //关闭快捷键递进的保持滑动功能
        mControlSeekBar.setKeyProgressIncrement(0);
        mControlSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        // Runs before the seek bar handles the touch and records which half was touched, which the
        // two-panel mapping needs.
        mControlSeekBar.setOnTouchListener(mTouchSeekBarListener);

        mCurtainStyle = getCurtainStyle();

        mCurtainLoopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Loop broadcasts for other devices are ignored.
                if (Objects.equals(intent.getStringExtra("device_id"), mDeviceId))
                    onCurtainLoopDone();
            }
        };
        LocalBroadcastManager.getInstance(getActivity().getApplication())
                .registerReceiver(mCurtainLoopReceiver, new IntentFilter("com.meizu.smarthome.action.STATE_LOOP_DONE"));

        mCurtainStyleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Has no device filter; any style broadcast makes this container re-read its own
                // style and repaint.
                onCurtainStyleChanged();
            }
        };
        LocalBroadcastManager.getInstance(getActivity().getApplication())
                .registerReceiver(mCurtainStyleReceiver, new IntentFilter("com.meizu.smarthome.action.CURTAIN_STYLE_CHANGED"));

        return view;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed so it does not outlive the container.
        if (mTripDialog != null) {
            mTripDialog.dismiss();
            mTripDialog = null;
        }

        if (mCurtainLoopReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplication())
                    .unregisterReceiver(mCurtainLoopReceiver);
            mCurtainLoopReceiver = null;
        }
        if (mCurtainStyleReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplication())
                    .unregisterReceiver(mCurtainStyleReceiver);
            mCurtainStyleReceiver = null;
        }
    }

    /**
     * 当一轮检测完毕。
     */
    private void onCurtainLoopDone() {
        Log.i(TAG, "onCurtainLoopDone");
        // Without a curtain status there is no progress to compare against, so nothing is checked
        // or repainted.
        if (!(mDeviceStatus instanceof CurtainDeviceStatus)) return;

        CurtainDeviceStatus status = (CurtainDeviceStatus) mDeviceStatus;
        int real = status.progress;

        int target = isCurtainRunning() ? -1 : mTargetProgress;
        // Clearing the target makes the check one-shot. It also lets the endpoint seek tip appear
        // again, because onSetDeviceStatusEnable hides the tip while a target is pending.
        if (target != -1) mTargetProgress = -1;
        // Each target is checked only once, on the first loop after the curtain has stopped, and
        // not while a drag is in progress. A gap of more than 3 counts as blocked: target 100 and
        // real 96 is blocked, real 97 is not.
        if (target != -1 && mTrackingProgressValue == -1) {
            if (Math.abs(real - target) > ACCEPT_PROGRESS_TOLERANCES) {
                Log.w(TAG, "Curtain running is blocked. target=" + target + ", real=" + real);
                mShowBlockWarning = true;
                // Dropping the animated position lets onSetDeviceStatusEnable draw the real,
                // blocked progress instead of where the animation ended.
                mWindowAnimateProgress = -1.0f;
            } else if (real == 0 || real == 100) {
                Log.i(TAG, "Curtain stop on endpoint. Force show real progress. target=" + target + ", real=" + real);
                // Stopping at 0 or 100 snaps the picture to the reported endpoint even if the
                // animation ended slightly off it.
                mWindowAnimateProgress = -1.0f;
            }
        }

        updateShowState(true);
    }

    private void onCurtainStyleChanged() {
        Log.i(TAG, "onCurtainStyleChanged");
        mCurtainStyle = getCurtainStyle();
        mCurtainStylePending = true;
        updateShowState(true);
    }

    private String getCurtainStyle() {
        return CurtainDeviceManager.getCurtainStyle(mDeviceId);
    }

    // Only state 3 counts as stopped; getStateViewText treats 1 and 2 as opening and closing, and
    // any other value also counts as running. A non-curtain status counts as not running.
    private boolean isCurtainRunning() {
        return mDeviceStatus instanceof CurtainDeviceStatus &&
                ((CurtainDeviceStatus) mDeviceStatus).state != 3;
    }


    // Reads the bar with the same end-snapping that setFitUiProgress applies when writing.
    private int getFitUiProgress(VerticalSeekBar seekBar) {
        int progress = seekBar.getProgress();
        switch (mCurtainStyle) {
            case "\u53f3\u5f00":
                if (progress == 1) progress = 0;
                break;
            case "\u5de6\u5f00":
                if (progress == 99) progress = 100;
                break;
            case "\u53cc\u5f00":
                break;
        }
        return progress;
    }

    // Curtain progress 1 is treated as closed. In the style where ui equals curtain progress, ui 1
    // snaps to 0; in the style where ui is 100 minus curtain progress, ui 99 (curtain 1) snaps to
    // 100. Two-panel values pass through unchanged.
    private void setFitUiProgress(VerticalSeekBar seekBar, int progress) {
        if (seekBar == null) return;
        switch (mCurtainStyle == null ? "" : mCurtainStyle) {
            case "\u53f3\u5f00":
                if (progress == 1) {
                    progress = 0;
                }
                break;
            case "\u5de6\u5f00":
                if (progress == 99) {
                    progress = 100;
                }
                break;
            case "\u53cc\u5f00":
                break;
        }
        seekBar.setProgress(progress);
    }

    @Override
    public void onDeviceInfoLoaded() {
        if (mDeviceInfo != null) {
            mDeviceNameView.setText(mDeviceInfo.deviceName);
        }
        updateShowState(false);
    }

    @Override
    protected void onDeviceStatusLoaded() {
        if (!(mDeviceStatus instanceof CurtainDeviceStatus)) return;

        updateShowState(true);
        CurtainDeviceStatus status = (CurtainDeviceStatus) mDeviceStatus;
        // Once the device reports stopped, the animator is cancelled and the view repainted a
        // second time, because the bar only snaps to the real progress when no animator is
        // running.
        if (status.state == 3) {
            cancelSeekAnimation();
            updateShowState(true);
        }
    }

    @Override
    protected void onNetworkChanged() {
        // Not forced, so a repeated disabled state is not redrawn, while STATE_OK still repaints.
        updateShowState(false);
    }

    /**
     * 更新显示状态
     */
    private void updateShowState(boolean ui) {
        // Repaints when the state changes, when forced, or on every call while the state is
        // STATE_OK. Only a repeated disabled state without force is skipped.
        int newState = showWhichState();
        if (mShowState != newState || ui || newState == STATE_OK) {
            mShowState = newState;

            boolean enable = mShowState == STATE_OK;
            if (enable) {
                onSetDeviceStatusEnable(mShowState);
            } else {
                onSetDeviceStatusDisable(mShowState);
            }
        }
    }

    /**
     * 显示哪个状态
     */
    private int showWhichState() {
        // Checks run in priority order: no network, then reset, then disconnected, then connected.
        // STATE_DEVICE_UNKNOWN remains only when mDeviceInfo is null and the status is missing or
        // not connected.
        DeviceStatus deviceStatus = mDeviceStatus;
        DeviceInfo deviceInfo = mDeviceInfo;
        boolean networkOk = NetWorkUtil.isNetworkAvailable(getActivity().getApplication());
        if (!networkOk) {
            return STATE_NO_NETWORK;
        }
        if (deviceStatus != null && deviceStatus.deviceReset) {
            return STATE_DEVICE_RESET;
        }
        if (deviceInfo != null && (deviceStatus == null || !deviceStatus.connectState)) {
            return STATE_DEVICE_DISCONNECTED;
        } else if (deviceStatus != null && deviceStatus.connectState) {
            return STATE_OK;
        }
        return STATE_DEVICE_UNKNOWN;
    }

    /**
     * 根据设备的状态设置view的状态
     */
    private void onSetDeviceStatusEnable(int state) {
        // Paints the enabled panel from the reported status, but defers to a pending command, the
        // animator, the running curtain, an active drag and the pending style redraw, as each
        // guard below shows.
        boolean isCurtainRunning = isCurtainRunning();
        boolean hasTrip = hasTrip();
        int curtainState = getCurtainState();
        int progress = getCurtainProgress();

        // Without a trip, or with an out-of-range value such as 255, everything below is painted
        // as progress 0.
        if (!hasTrip || progress < 0 || progress > 100) progress = 0;
        int uiProgress = curtainProgressToUiProgress(progress);
        Log.i(TAG, "onSetDeviceStatusEnable hasTrip=" + hasTrip +
                ", state=" + curtainState +
                ", progress=" + progress +
                ", uiProgress=" + uiProgress +
                ", isCurtainRunning=" + isCurtainRunning +
                ", showBlockWarning=" + mShowBlockWarning +
                ", curtainStyle=" + mCurtainStyle);

        // 恢复设置按钮
        mSeekHook.setVisibility(hasTrip ? View.GONE : View.VISIBLE);

        // 恢复滑块
        mControlSeekBar.setEnabled(hasTrip);

        // The bar and picture jump to the reported progress only when no command is pending, no
        // animation is running, the curtain is stopped and no animated or dragged position is
        // drawn.
        if (mSendingCtlCmd == 0 && mSeekBarAnimator == null && !isCurtainRunning && mWindowAnimateProgress == -1.0f) {
            Log.i(TAG, "onSetDeviceStatusEnable seekbar setUiProgress to " + uiProgress);
            mCurtainStylePending = false;
            showCurtainWindowProgress(progress);
            setFitUiProgress(mControlSeekBar, uiProgress);
        }

        // A curtain stopped at progress 1 is redrawn as closed, because showCurtainWindowProgress
        // maps values of 1 or less to 0.
        if (mSendingCtlCmd == 0 && curtainState == 3 && !isCurtainRunning && progress == 1) {
            showCurtainWindowProgress(progress);
        }

        if (mCurtainStylePending) {
            mCurtainStylePending = false;
            // After a style change the picture keeps any animated or dragged position and uses the
            // reported progress only when none is active.
            float win_anim = mWindowAnimateProgress == -1 ? progress : mWindowAnimateProgress;
            showCurtainWindowProgress(win_anim);
            setFitUiProgress(mControlSeekBar, uiProgress);
        }

        // 恢复状态
        mOpenView.setEnabled(true);
        mPauseView.setEnabled(true);
        mCloseView.setEnabled(true);
        if (hasTrip) {
            mAdjustTripView.setVisibility(View.GONE);
            mStateTextView.setVisibility(View.VISIBLE);
            // While a progress command awaits its result, the text keeps whatever was last shown.
            if (mSendingCtlCmd != CMD_PROGRESS) {
                if (mTrackingProgressValue != -1) {
                    // The reported progress replaces the finger value only while the finger is
                    // down and has not moved yet, the two differ by less than 3, and the progress
                    // is strictly between 0 and 100. For example, tracking 40 shows a reported 42,
                    // but not a reported 44.
                    boolean realCurtainProgressMatchToTrackingProgress =
                            mDowningOnSeekBar && Math.abs(progress - mTrackingProgressValue) < ACCEPT_PROGRESS_TOLERANCES &&
                                    progress > 0 && progress < 100;
                    // 数值不确定时，不使用实际数值
                    int showProgress = realCurtainProgressMatchToTrackingProgress ? progress : mTrackingProgressValue;
                    mStateTextView.setHighLightText(showProgress);
                } else {
                    mStateTextView.setText(getStateViewText(progress, state));
                }
            }
        } else {
            mStateTextView.setVisibility(View.GONE);
            mAdjustTripView.setVisibility(View.VISIBLE);
        }

        // The block banner waits until no drag is active, the curtain has stopped and a trip
        // exists.
        if (mShowBlockWarning && mTrackingProgressValue == -1 && !isCurtainRunning && hasTrip) {
            mBlockLayoutView.setVisibility(View.VISIBLE);
        } else {
            mBlockLayoutView.setVisibility(View.INVISIBLE);
        }

        // The direction hint appears only for a known style and a trip set, with no target pending
        // and the curtain stopped.
        if (TextUtils.isEmpty(mCurtainStyle) || !hasTrip || mTargetProgress != -1 || isCurtainRunning) {
            mSeekTipLayout.setVisibility(View.GONE);
            return;
        }
        boolean needShowLeft = false;
        boolean needShowRight = false;
        boolean needInvertIcon = false;
        String tips = "";
        // Hints appear only at the ends of travel, where only one direction of motion is possible.
        if (progress == 0 || progress == 100) {
            Context context = mSeekTipsTextView.getContext();
            switch (mCurtainStyle) {
                case "\u5de6\u5f00":
                    needShowRight = progress == 0;
                    needShowLeft = progress == 100;
                    tips = context.getString(progress == 0 ? R.string.txt_seek_zuo_to_open : R.string.txt_seek_you_to_close);
                    needInvertIcon = false;
                    break;
                case "\u53f3\u5f00":
                    needShowRight = progress == 100;
                    needShowLeft = progress == 0;
                    tips = context.getString(progress == 0 ? R.string.txt_seek_you_to_open : R.string.txt_seek_zuo_to_close);
                    needInvertIcon = false;
                    break;
                default:
                    needShowRight = true;
                    needShowLeft = true;
                    tips = context.getString(progress == 0 ? R.string.txt_seek_zuo_you_to_open : R.string.txt_seek_zuo_you_to_close);
                    needInvertIcon = progress == 0;
                    break;
            }

            mSeekTipLayout.setVisibility(View.VISIBLE);
            mSeekTipsTextView.setText(tips);
            int gravity;
            // Text is centered when both arrows show, and pushed toward the side of the only
            // visible arrow otherwise.
            if (needShowLeft && needShowRight) {
                gravity = Gravity.CENTER_HORIZONTAL;
            } else if (needShowLeft) {
                gravity = Gravity.START;
            } else if (needShowRight) {
                gravity = Gravity.END;
            } else {
                gravity = 0;
            }

            mSeekTipsTextView.setGravity(gravity | Gravity.CENTER_VERTICAL);

            // mSeekToRight follows needShowLeft and mSeekToLeft follows needShowRight, and the
            // gravity above was chosen from the same flags.
            mSeekToRight.setVisibility(needShowLeft ? View.VISIBLE : View.GONE);
            mSeekToLeft.setVisibility(needShowRight ? View.VISIBLE : View.GONE);

            // With the two-panel style closed at 0, both arrow images are swapped.
            mSeekToRight.setImageResource(needInvertIcon ? R.drawable.curtain_seek_left : R.drawable.curtain_seek_right);
            mSeekToLeft.setImageResource(needInvertIcon ? R.drawable.curtain_seek_right : R.drawable.curtain_seek_left);
        }
    }

    /**
     * 禁用控制layout的子元素
     */
    private void onSetDeviceStatusDisable(int state) {
        // Clears the animated position and the animator so that re-enabling starts from the
        // reported progress.
        mWindowAnimateProgress = -1.0f;
        cancelSeekAnimation();
        mControlSeekBar.setEnabled(false);
        setFitUiProgress(mControlSeekBar, 0);
        mSeekHook.setVisibility(View.GONE);

        showCurtainWindowDisable();

        mOpenView.setEnabled(false);
        mPauseView.setEnabled(false);
        mCloseView.setEnabled(false);
        mBlockLayoutView.setVisibility(View.INVISIBLE);

        mAdjustTripView.setVisibility(View.GONE);
        mStateTextView.setVisibility(View.VISIBLE);
        // STATE_DEVICE_UNKNOWN and any other value fall through to the generic disabled text.
        if (state == STATE_NO_NETWORK) {
            mStateTextView.setText(R.string.mobile_no_network);
        } else if (state == STATE_DEVICE_DISCONNECTED) {
            mStateTextView.setText(R.string.device_is_offline);
        } else if (state == STATE_DEVICE_RESET) {
            mStateTextView.setText(R.string.device_is_reset);
        } else {
            mStateTextView.setText(R.string.device_disable);
        }
        mSeekTipLayout.setVisibility(View.GONE);
    }

    // Choices in order: device running state 1 or 2; an animation heading to a different target,
    // where direction is compared (target 100 from progress 40 reads opening); a pending open or
    // close command; progress 1 or less reads closed; otherwise the percentage, capped at 100.
    private String getStateViewText(int progress, int state) {
        if (!(mDeviceStatus instanceof CurtainDeviceStatus)) {
            return getString(R.string.txt_curtain_closed);
        }

        CurtainDeviceStatus deviceStatus = (CurtainDeviceStatus) mDeviceStatus;
        int runningState = deviceStatus.state;
        if (1 == runningState) {
            return getString(R.string.txt_curtain_opening);
        }
        if (2 == runningState) {
            return getString(R.string.txt_curtain_closing);
        }

        if (mSeekBarAnimator != null && progress != mTargetProgress) {
            return mTargetProgress > progress ? getString(R.string.txt_curtain_opening) : getString(R.string.txt_curtain_closing);
        }

        if (mSendingCtlCmd == CMD_OPEN) {
            return getString(R.string.txt_curtain_opening);
        }

        if (mSendingCtlCmd == CMD_CLOSE) {
            return getString(R.string.txt_curtain_closing);
        }

        if (progress <= 1) {
            return getString(R.string.txt_curtain_closed);
        } else {
            return mStateTextView.getContext().getString(R.string.curtain_progress_value, String.valueOf(Math.min(100, progress)));
        }
    }

    // Used with > in onCurtainLoopDone (a gap of 4 is blocked) and with < during drags (a gap of 2
    // shows the real value).
    private static final int ACCEPT_PROGRESS_TOLERANCES = 3;

    /**
     * uiProgress与实际窗帘进度的对应关系可能不是1:1的。
     */
    private int curtainProgressToUiProgress(int curtainProgress) {
        if (curtainProgress == -1 && curtainProgress == 255)
            return -1;

        // For example, curtain 40 gives ui 40 in the right-panel style, 60 in the left-panel
        // style, and 50 + 20 = 70 in the two-panel or unknown style, which uses only the upper
        // half of the bar.
        if (TextUtils.equals("\u53f3\u5f00", mCurtainStyle)) {
            return curtainProgress;
        } else if (TextUtils.equals("\u5de6\u5f00", mCurtainStyle)) {
            return 100 - curtainProgress;
        } else {
            return 50 + curtainProgress / 2;
        }
    }

    /**
     * uiProgress与实际窗帘进度的对应关系可能不是1:1的。
     */
    private int uiProgressToCurtainProgress(boolean touchOnLeft, int uiProgress) {
        if (uiProgress == -1 && uiProgress == 255)
            return -1;

        // The inverse mapping. In the two-panel style, each half mirrors around 50: ui 30 touched
        // on the left and ui 70 touched on the right both give curtain (20 clamped to 0..50) × 2 =
        // 40.
        if (TextUtils.equals("\u53f3\u5f00", mCurtainStyle)) {
            return uiProgress;
        } else if (TextUtils.equals("\u5de6\u5f00", mCurtainStyle)) {
            return 100 - uiProgress;
        } else {
            if (touchOnLeft) {
                return ((Math.min(50, Math.max(50 - uiProgress, 0))) * 2);
            } else {
                return ((Math.min(50, Math.max(uiProgress - 50, 0))) * 2);
            }
        }
    }

    /**
     * 左右移动优化
     */
    private int uiProgressLimit(boolean touchOnLeft, int uiProgress) {
        // In the two-panel style, a drag that crosses the middle is clamped back to 50 on its own
        // half. For example, left-touch ui 70 becomes 50, which maps to curtain 0.
        if (TextUtils.equals("\u53cc\u5f00", mCurtainStyle)) {
            return touchOnLeft ? Math.min(uiProgress, 50) : Math.max(uiProgress, 50);
        } else {
            return uiProgress;
        }
    }

    // A missing or non-curtain status reads as no trip, progress 0 and state 0.
    private boolean hasTrip() {
        return (mDeviceStatus instanceof CurtainDeviceStatus) && ((CurtainDeviceStatus)mDeviceStatus).hasTrip;
    }

    private int getCurtainProgress() {
        return mDeviceStatus instanceof CurtainDeviceStatus ? ((CurtainDeviceStatus) mDeviceStatus).progress : 0;
    }

    private int getCurtainState() {
        return mDeviceStatus instanceof CurtainDeviceStatus ? ((CurtainDeviceStatus) mDeviceStatus).state : 0;
    }

    // Hides the beam and both panels, resets the left panel's scale that progress drawing changes,
    // and shows the disabled image.
    private void showCurtainWindowDisable() {
        ImageView imageViewDisable = mCurtainDisable;
        ImageView imageViewLiang = mCurtainHengliang;
        ImageView windowLeft = mCurtainWindowLeft;
        ImageView windowRight = mCurtainWindowRight;

        imageViewLiang.setVisibility(View.INVISIBLE);
        windowRight.setVisibility(View.GONE);
        windowLeft.setVisibility(View.INVISIBLE);
        windowLeft.setScaleX(1.0f);

        imageViewDisable.setVisibility(View.VISIBLE);
        imageViewDisable.setImageResource(R.drawable.curtain_disable);
    }

    private void showCurtainWindowProgress(float uiProgress) {
        // Despite the parameter name, callers pass curtain progress. Values of 1 or less, and
        // values above 100, are drawn as 0.
        if (uiProgress <= 1.0f || uiProgress > 100) {
            uiProgress = 0.0f;
        }

        ImageView imageViewDisable = mCurtainDisable;
        ImageView imageViewLiang = mCurtainHengliang;
        ImageView windowLeft = mCurtainWindowLeft;
        ImageView windowRight = mCurtainWindowRight;

        // Before layout the measured width can be 0. A width above 20 is stored in SharedUtil, and
        // otherwise the last stored width is used for the pivots.
        int parentWidth = mCurtainWindowParent.getMeasuredWidth();
        if (parentWidth > 20) {
            int lastWidth = SharedUtil.getInt("curtant_window_parent_width", 0);
            if (lastWidth != parentWidth) {
                SharedUtil.setInt("curtant_window_parent_width", parentWidth);
            }
        } else {
            parentWidth = SharedUtil.getInt("curtant_window_parent_width", 0);
        }

        imageViewDisable.setVisibility(View.GONE);
        imageViewDisable.setImageDrawable(null);
        imageViewLiang.setVisibility(View.VISIBLE);
        // Right-panel style: only mCurtainWindowRight is shown, pivoted at the parent's width so
        // it shrinks toward that edge.
        if (TextUtils.equals("\u53f3\u5f00", mCurtainStyle)) {
            windowLeft.setVisibility(View.GONE);
            windowRight.setVisibility(View.VISIBLE);
            windowRight.setPivotX(parentWidth);
            windowRight.setPivotY(0);

            // The drawable id kept in the view tag prevents resetting the same image on every
            // animation frame.
            if (!(windowRight.getTag() instanceof Integer) ||
                    (int) windowRight.getTag() != R.drawable.curtain_window) {
                windowRight.setImageResource(R.drawable.curtain_window);
                windowRight.setTag(R.drawable.curtain_window);
            }

            if (!(imageViewLiang.getTag() instanceof Integer) ||
                    (int) imageViewLiang.getTag() != R.drawable.curtain_gan_youkai) {
                imageViewLiang.setImageResource(R.drawable.curtain_gan_youkai);
                imageViewLiang.setTag(R.drawable.curtain_gan_youkai);
            }

            // The scale runs from 1.0 at progress 0 to 0.15 at 100. For example, 40 gives 0.15 +
            // 60 × 0.0085 = 0.66.
            windowRight.setScaleX(0.15f + (100 - uiProgress) * 0.85f / 100f);
        } else if (TextUtils.equals("\u5de6\u5f00", mCurtainStyle)) {
            windowRight.setVisibility(View.GONE);
            windowLeft.setVisibility(View.VISIBLE);
            windowLeft.setPivotX(0);
            windowLeft.setPivotY(0);

            if (!(windowLeft.getTag() instanceof Integer) ||
                    (int) windowLeft.getTag() != R.drawable.curtain_window) {
                windowLeft.setImageResource(R.drawable.curtain_window);
                windowLeft.setTag(R.drawable.curtain_window);
            }

            if (!(imageViewLiang.getTag() instanceof Integer) ||
                    (int) imageViewLiang.getTag() != R.drawable.curtain_gan_zuokai) {
                imageViewLiang.setImageResource(R.drawable.curtain_gan_zuokai);
                imageViewLiang.setTag(R.drawable.curtain_gan_zuokai);
            }
            windowLeft.setScaleX(0.15f + (100 - uiProgress) * 0.85f / 100f);
        } else if (TextUtils.equals("\u53cc\u5f00", mCurtainStyle)) {
            windowLeft.setVisibility(View.VISIBLE);
            windowLeft.setPivotX(0);
            windowLeft.setPivotY(0);
            if (!(imageViewLiang.getTag() instanceof Integer) ||
                    (int) imageViewLiang.getTag() != R.drawable.curtain_gan_shuangkai) {
                imageViewLiang.setImageResource(R.drawable.curtain_gan_shuangkai);
                imageViewLiang.setTag(R.drawable.curtain_gan_shuangkai);
            }

            if (!(windowLeft.getTag() instanceof Integer) ||
                    (int) windowLeft.getTag() != R.drawable.curtain_window_left) {
                windowLeft.setImageResource(R.drawable.curtain_window_left);
                windowLeft.setTag(R.drawable.curtain_window_left);
            }
            // Both panels share one scale from 1.0 at 0 down to 0.2 at 100. For example, 50 gives
            // 0.2 + 0.4 = 0.6.
            float scale = 0.2f + (100 - uiProgress) * 0.8f / 100f;
            windowLeft.setScaleX(scale);


            windowRight.setVisibility(View.VISIBLE);
            // The right panel pivots at half the parent width, while the left panel pivots at 0.
            windowRight.setPivotX(parentWidth / 2f);
            windowRight.setPivotY(0);
            if (!(windowRight.getTag() instanceof Integer) ||
                    (int) windowRight.getTag() != R.drawable.curtain_window_right) {
                windowRight.setImageResource(R.drawable.curtain_window_right);
                windowRight.setTag(R.drawable.curtain_window_right);
            }
            windowRight.setScaleX(scale);
        }
    }

    // Resolves strings through the status view's context, so it needs onCreate to have run.
    private String getString(int id) {
        return mStateTextView.getContext().getString(id);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Each control button sends a command and then forces a repaint so the pending command
        // shows at once.
        switch (v.getId()) {
            case R.id.open:
                setCurtainState(CMD_OPEN);
                mSeekTipLayout.setVisibility(View.GONE);
                updateShowState(true);
                break;
            case R.id.pause:
                setCurtainState(CMD_STOP);
                mSeekTipLayout.setVisibility(View.GONE);
                updateShowState(true);
                break;
            // The hint is not hidden here; because setCurtainState sets the target to 0,
            // onSetDeviceStatusEnable hides it.
            case R.id.close:
                setCurtainState(CMD_CLOSE);
                updateShowState(true);
                break;
            case R.id.adjust_trip_tip: {
                showSetTripDialog();
                break;
            }
            case R.id.seek_hook: {
                // Skips the dialog if the touch listener already opened it during this gesture.
                if (!mTouchOnSeekHook) {
                    mTouchOnSeekHook = true;
                    showSetTripDialog();
                }
                break;
            }
            case R.id.iv_close: {
                // Dismisses the block banner until the next blocked run.
                mShowBlockWarning = false;
                updateShowState(true);
                break;
            }
        }
    }

    private boolean mTouchOnSeekHook;
    // Opens the trip dialog when the finger moves sideways past the touch slop, so sliding on the
    // disabled bar area also leads to trip setup.
    private final View.OnTouchListener mTouchSeekHookListener = new View.OnTouchListener() {
        private float downX;
        private int touchSlop;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Looked up on first touch, since the activity is needed to read the configuration.
            if (touchSlop == 0) {
                touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                mTouchOnSeekHook = false;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (!mTouchOnSeekHook && Math.abs(downX - event.getX()) > touchSlop) {
                   mTouchOnSeekHook = true;
                   showSetTripDialog();
                   return true;
                }
            }

            // Returning false lets the view still deliver the click when the finger did not slide.
            return false;
        }
    };

    private void showSetTripDialog() {
        // At most one trip dialog is open at a time.
        if (mTripDialog != null) {
            mTripDialog.dismiss();
            mTripDialog = null;
        }

        final Activity activity = getActivity();
        final CurtainControlContainer container = CurtainControlContainer.this;
        mTripDialog = ConfirmDialog.show(activity,
                getString(R.string.txt_trip_setting_note),
                getString(R.string.txt_trip_setting_note_detail),
                getString(R.string.txt_setting),
                getString(R.string.txt_cancel),
                confirm -> {
                    // Clears the field on either answer. On confirm, the trip setting screen opens
                    // for this device.
                    container.mTripDialog = null;
                    if (confirm) {
                        ActivityJumpUtils.startActivitySafely(activity, CurtainTripSettingActivity.makeIntent(activity, container.mDeviceInfo.deviceId));
                    }
                });
    }

    private void setCurtainState(int state) {
        mShowBlockWarning = false;
        mSendingCtlCmd = state;

        // Open targets 100 and close targets 0; stop has no target.
        mTargetProgress = state == CMD_OPEN ? 100 : (state == CMD_CLOSE ? 0 : -1);

        // The result arrives at onSetStateResult with the command that was sent.
        CurtainDeviceManager.setCurtainState(TAG, mDeviceId, state, mLivedRef.createOneshotAction1(
                (self, result) -> self.onSetStateResult(state, result)));
    }

    private void setCurtainProgress(int progress) {
        mShowBlockWarning = false;
        mSendingCtlCmd = CMD_PROGRESS;
        // The target is kept for onCurtainLoopDone to compare with where the curtain actually
        // stops.
        mTargetProgress = progress;
        CurtainDeviceManager.setCurtainProgress(TAG, mDeviceId, progress, mLivedRef.createOneshotAction1(
                (self, result) -> self.onSetProgressResult(progress, result)));
    }

    /**
     * 启动滑块Missile动画
     */
    private void startSeekAnimation(int targetProgress) {
        // Animates the bar and picture from the current position to the target. Nothing happens
        // without a trip or with an out-of-range reported progress.
        int curtainProgress = getCurtainProgress();
        if (!hasTrip() || curtainProgress < 0 || curtainProgress > 100) {
            return;
        }
        if (!(mDeviceStatus instanceof CurtainDeviceStatus)) return;

        cancelSeekAnimation();

        // 这里，可能窗帘已经在向终点位置移动过程中
        int realCurtainProgress = ((CurtainDeviceStatus) mDeviceStatus).progress;
        // If the picture is already mid-animation and that position lies on the same side of the
        // target as the reported progress, the animation continues from it. If the sides differ,
        // it starts from the reported progress. For example, reported 30, animated 60, target 100:
        // it starts at 60.
        if (mWindowAnimateProgress != -1.0f) {
            int runningDirection = targetProgress - realCurtainProgress;
            int startProgress = (int) (mWindowAnimateProgress + 0.5f);
            int targetDirection = targetProgress - startProgress;

            if (!((runningDirection > 0 && targetDirection < 0) || (runningDirection < 0 && targetDirection > 0))) {
                realCurtainProgress = startProgress;
            }
        }

        int fullRunningTime = CurtainDeviceManager.guessOneFullRunningTime(mDeviceId);
        ValueAnimator animator = ValueAnimator.ofFloat(realCurtainProgress, targetProgress);
        final CurtainControlContainer self = CurtainControlContainer.this;
        animator.addUpdateListener((animation) -> {
            // Frames are ignored while the panel is disabled, which leaves the disabled rendering
            // untouched.
            if (self.mShowState != STATE_OK) return;

            float value = (float) animation.getAnimatedValue();
            self.mWindowAnimateProgress = value;

            self.setFitUiProgress(self.mControlSeekBar, self.curtainProgressToUiProgress((int) value));
            // 窗帘动画进度
            self.showCurtainWindowProgress(value);
        });
        // Also reached on cancel. Clearing the field lets the next paint snap to the reported
        // progress.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mSeekBarAnimator = null;
                self.updateShowState(true);
            }
        });
        animator.setInterpolator(mPathInterpolator);
        // Integer math. For example, a full run of 11500 ms and a distance of 50 give 1000 + 10000
        // × 50 / 100 = 6000 ms.
        int showMs = (int) (1000 + (fullRunningTime - 1500) * Math.abs(realCurtainProgress - targetProgress) / 100);
        animator.setDuration(showMs);
        animator.start();
        mSeekBarAnimator = animator;
    }

    /**
     * 取消滑块Missile动画
     */
    private void cancelSeekAnimation() {
        if (mSeekBarAnimator != null) {
            mSeekBarAnimator.cancel();
            mSeekBarAnimator = null;
        }
    }

    private void onSetStateResult(int state, int result) {
        // Cleared first so the repaint below no longer treats the command as pending.
        mSendingCtlCmd = 0;
        if (result == 0) {
            Log.i(TAG, "onSetStateResult succeed.");
            if (mShowState == STATE_OK) {
                // Stop has no target, so any running animation halts; open and close animate
                // toward 100 or 0.
                if (mTargetProgress == -1) {
                    cancelSeekAnimation();
                } else {
                    startSeekAnimation(mTargetProgress);
                }
            }
        } else {
            Log.i(TAG, "onSetStateResult failed.");
            // On failure the target is dropped so onCurtainLoopDone does not report a block for a
            // command that never ran.
            mTargetProgress = -1;
            showErrorTip(result);
            cancelSeekAnimation();
        }

        updateShowState(true);
    }

    private void onSetProgressResult(int progress, int result) {
        mSendingCtlCmd = 0;
        if (result == 0) {
            Log.i(TAG, "onSetProgressResult succeed.");
            // On success the animation is cancelled only when the target has already been checked
            // and cleared.
            if (mShowState == STATE_OK && mTargetProgress == -1) {
                cancelSeekAnimation();
            }
        } else {
            Log.i(TAG, "onSetProgressResult failed.");
            mTargetProgress = -1;
            showErrorTip(result);
            cancelSeekAnimation();
        }
        updateShowState(true);
    }

    // Converts the finger position using the side touched at ACTION_DOWN and moves the picture
    // with the finger. Storing the value in mWindowAnimateProgress keeps reported progress from
    // overriding the picture.
    private void onCurtainSeekProgress(int uiProgress) {
        int curtainProgress = uiProgressToCurtainProgress(mTouchDownLeft, uiProgress);
        mTrackingProgressValue = curtainProgress;
        if (mShowState == STATE_OK) {
            mStateTextView.setHighLightText(curtainProgress);
            mWindowAnimateProgress = curtainProgress;
            showCurtainWindowProgress(mWindowAnimateProgress);
        }
    }

    // True from touch start until the first finger-driven change, so a tap with no movement sends
    // nothing on release.
    private boolean mDowningOnSeekBar;
    private final VerticalSeekBar.OnVerSeekBarChangeListener mOnSeekBarChangeListener = new VerticalSeekBar.OnVerSeekBarChangeListener() {
        @Override
        public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                mDowningOnSeekBar = false;
                onCurtainSeekProgress(getFitUiProgress(seekBar));
            }
        }

        @Override
        public void onStartTrackingTouch(VerticalSeekBar seekBar) {
            Log.i(TAG, "onStartTrackingTouch: " + seekBar.getProgress());
            // Stops any running animation so it does not move the bar under the finger.
            cancelSeekAnimation();
            int uiProgress = getFitUiProgress(seekBar);
            int curtainProgress = uiProgressToCurtainProgress(mTouchDownLeft, uiProgress);
            int realProgress = getCurtainProgress();

            mTrackingProgressValue = curtainProgress;
            mDowningOnSeekBar = true;
            mSeekTipLayout.setVisibility(View.GONE);
            // Same rule as in onSetDeviceStatusEnable, but the reported value must be above 1
            // rather than above 0.
            boolean showCurtainProgress = Math.abs(realProgress - curtainProgress) < ACCEPT_PROGRESS_TOLERANCES && realProgress > 1 && realProgress < 100;
            // 数值不确定时，不使用实际数值
            int showProgress = showCurtainProgress ? realProgress : curtainProgress;
            mStateTextView.setHighLightText(showProgress);
        }

        @Override
        public void onStopTrackingTouch(VerticalSeekBar seekBar) {
            // Captured before the reset below, which clears mDowningOnSeekBar.
            boolean moved = !mDowningOnSeekBar;
            mShowBlockWarning = false;
            mTrackingProgressValue = -1;
            mDowningOnSeekBar = false;

            boolean leftMoving = mTouchDownLeft;
            int uiProgressOri = getFitUiProgress(seekBar);

            // Settles a two-panel drag that crossed the middle back onto the touched half before
            // sending.
            int uiProgress = uiProgressLimit(leftMoving, uiProgressOri);
            if (uiProgress != uiProgressOri) {
                Log.i(TAG, "onStopTrackingTouch Adjust uiProgress from " + uiProgressOri + " to " + uiProgress);
                setFitUiProgress(seekBar, uiProgress);
            }

            int curtainProgress = uiProgressToCurtainProgress(leftMoving, uiProgress);
            // A command is sent only after real movement, with a trip set, and to a position
            // different from the reported one.
            boolean applyAction = moved && hasTrip() && curtainProgress != getCurtainProgress();
            Log.i(TAG, "onStopTrackingTouch. uiProgress=" + uiProgress +
                    ", uiProgressOriginal=" + uiProgressOri +
                    ", curtainProgress=" + curtainProgress +
                    ", moved=" + moved +
                    ", applyAction=" + applyAction);

            if (applyAction) {
                setCurtainProgress(curtainProgress);
            }
            updateShowState(true);

        }
    };

    // Returns false on every event, so the seek bar still handles the touch itself.
    private final View.OnTouchListener mTouchSeekBarListener = new View.OnTouchListener() {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The side is taken from the horizontal position of the touch within the bar's
                // measured width.
                mTouchDownLeft = event.getX() < v.getMeasuredWidth() / 2f;
                VerticalSeekBar seekBar = mControlSeekBar;
                if (TextUtils.equals("\u53cc\u5f00", mCurtainStyle)) {
                    int uiProgress = seekBar.getProgress();
                    // If the thumb sits on the other half, it is mirrored onto the touched half
                    // without changing curtain progress. For example, ui 70 touched on the left
                    // becomes 30, and both map to curtain 40.
                    if ((mTouchDownLeft && uiProgress > 50) || (!mTouchDownLeft && uiProgress < 50)) {
                        uiProgress = 100 - uiProgress;
                        Log.i(TAG, "onTouchDown adjust seekbar uiProgress to " + uiProgress + ", onLeft=" + mTouchDownLeft);
                        setFitUiProgress(seekBar, uiProgress);
                    } else {
                        Log.i(TAG, "onTouchDown seekbar uiProgress is " + uiProgress);
                    }
                }
            }
            return false;
        }
    };
}
