/*
 * Drives a curtain control panel. It reads the device status, decides whether the panel can be
 * used, and shows the curtain position on a seekbar, a drawn window and a status line. It also
 * sends open, close, stop and set-position commands. Every redraw goes through updateShowState,
 * which picks a state from network and device flags and calls either onSetDeviceStatusEnable or
 * onSetDeviceStatusDisable. Button, seekbar and trip-hook input sets mSendingCtlCmd and
 * mTargetProgress and calls CurtainDeviceManager; the result callbacks clear the pending command,
 * may start a ValueAnimator toward the target, and redraw. A local broadcast sent after each
 * status loop compares the reached progress with the target, and a second broadcast reloads the
 * curtain style.
 */
package com.meizu.smarthome.component.control;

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

import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meizu.common.widget.VerticalSeekBar;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.CurtainTripSettingActivity;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.status.CurtainDeviceStatus;
import com.meizu.smarthome.component.base.BaseControlContainer;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.manager.CurtainDeviceManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.view.ColorTextView;
import com.meizu.smarthome.view.TransparentSeekBar;

import java.util.Objects;

@SuppressLint({"SetTextI18n", "LogNotTimber"})
public class CurtainControlContainer extends BaseControlContainer implements View.OnClickListener {

    private static final String TAG = "SM_CurtainControlContainer";

    // Values returned by showWhichState and kept in mShowState; only STATE_OK leads to the enabled
    // layout, and each other value picks a message in onSetDeviceStatusDisable (3 falls to the
    // generic disabled text).
    private static final int STATE_OK = 0;
    private static final int STATE_NO_NETWORK = 1;
    private static final int STATE_DEVICE_DISCONNECTED = 2;
    private static final int STATE_DEVICE_UNKNOWN = 3; // 未知
    private static final int STATE_DEVICE_RESET=4;//设备已重置

    // Command codes kept in mSendingCtlCmd while a request is pending (0 means none); the first
    // three are passed as-is to CurtainDeviceManager.setCurtainState, and CMD_PROGRESS marks a
    // set-position request.
    private static final int CMD_OPEN = 1;
    private static final int CMD_CLOSE = 2;
    private static final int CMD_STOP = 3;
    private static final int CMD_PROGRESS = 4;

    // Progress slack in percent: onCurtainLoopDone flags a block only when target and real differ
    // by more than 3, and the drag highlight treats differences below 3 as the same value.
    private static final int ACCEPT_PROGRESS_TOLERANCES = 3;

    private TextView mDeviceNameView;
    private ColorTextView mStateTextView;
    private TextView mAdjustTripView;
    private View mBlockLayoutView;
    private View mOpenView;
    private View mPauseView;
    private View mCloseView;
    private TransparentSeekBar mControlSeekBar;
    private View mSeekHook;
    private View mSeekTipLayout;
    private ImageView mSeekToRight;
    private ImageView mSeekToLeft;
    private TextView mSeekTipsTextView;
    private ImageView mCurtainDisable;      // 状态:滑轨不可用
    private ImageView mCurtainHengliang;    // 状态:滑轨
    private ImageView mCurtainWindowLeft;   // 状态:帘子
    private ImageView mCurtainWindowRight;  // 状态:帘子
    private View mCurtainWindowParent;      // 状态:帘子的父布局

    private BroadcastReceiver mCurtainLoopReceiver;
    private BroadcastReceiver mCurtainStyleReceiver;

    private ValueAnimator mSeekBarAnimator;

    // Source of the result callbacks given to CurtainDeviceManager; each callback is handed this
    // container as c and calls back into it.
    private final LivedRef<CurtainControlContainer> mLivedRef = new LivedRef<>(this);

    // Ease curve for the seekbar and window animation built in startSeekAnimation.
    private final PathInterpolator mPathInterpolator = new PathInterpolator(0.25f, 0.1f, 0.25f, 1);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private boolean mDowningOnSeekBar;      // seekbar按下标志
    private boolean mShowBlockWarning;      // 窗帘运行受阻提示标志
    private boolean mTouchOnSeekHook;       // 触摸滑杆上标志
    private boolean mTouchDownLeft;         // 初次点击在左侧标志
    // Starts true so that the first enabled redraw draws the window and seekbar for the loaded
    // style even while a command or animation is in progress.
    private boolean mCurtainStylePending = true; // 是否需要刷新窗帘样式标志

    // Cleared to 0 by both result callbacks, whatever the result; while not 0,
    // onSetDeviceStatusEnable does not sync the seekbar from the device and, for CMD_PROGRESS,
    // leaves the status text alone.
    private int mSendingCtlCmd;             // 正在发送的控制指令
    private int mShowState = -1;            // 当前状态
    // Set to 100 for open, 0 for close, -1 for stop, or the requested value for a set-position
    // command; read and reset to -1 by onCurtainLoopDone.
    private int mTargetProgress = -1;       // 目标进度通过控制指令指定
    private int mTrackingProgressValue = -1;// 拖动时显示值
    // While not -1, onSetDeviceStatusEnable will not copy the device progress to the seekbar; it
    // is set back to -1 only in onSetDeviceStatusDisable and on the blocked and endpoint paths of
    // onCurtainLoopDone.
    private float mWindowAnimateProgress=-1;// 窗帘示意图进度(动画或者拖动跟随)

    private String mCurtainStyle;

    // On a running animator, cancel() also fires onAnimationEnd, so the end listener in
    // startSeekAnimation clears the field and redraws before the field is cleared here.
    private void cancelSeekAnimation() {
        if (mSeekBarAnimator != null) {
            mSeekBarAnimator.cancel();
            mSeekBarAnimator = null;
        }
    }

    // Maps device progress (0 closed, 100 open) to seekbar progress for the current style.
    private int curtainProgressToUiProgress(int realProgress) {
        if (realProgress == -1 && realProgress == 0xff) return -1;
        if (TextUtils.equals("\u53f3\u5f00", mCurtainStyle)) {
            return realProgress;
        }
        if (TextUtils.equals("\u5de6\u5f00", mCurtainStyle)) {
            return 100 - realProgress;
        }
        // Any other style puts closed at the centre and spreads toward the right edge: real 40
        // gives 50 + 20 = 70, real 100 gives 100. Odd values lose half a step to integer division.
        return 50 + realProgress / 2;
    }

    private String getCurtainStyle() {
        return CurtainDeviceManager.getCurtainStyle(mDeviceId);
    }

    // Returns 0 when no curtain status is loaded, which the callers treat the same as fully
    // closed.
    private int getCurtainProgress() {
        DeviceStatus deviceStatus = mDeviceStatus;
        if (deviceStatus instanceof CurtainDeviceStatus) {
            return ((CurtainDeviceStatus) deviceStatus).progress;
        }
        return 0;
    }

    private int getCurtainState() {
        DeviceStatus deviceStatus = mDeviceStatus;
        if (deviceStatus instanceof CurtainDeviceStatus) {
            return ((CurtainDeviceStatus) deviceStatus).state;
        }
        return 0;
    }

    private int getFitUiProgress(VerticalSeekBar seekbar) {
        int progress = seekbar.getProgress();
        switch (mCurtainStyle) {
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
        }
        return progress;
    }

    // Builds the status line text. A movement direction reported by the device wins over the
    // running animation, and the animation wins over the command still waiting for its result.
    private String getStateViewText(int progress, int showState) {
        String stateText = null;
        DeviceStatus deviceStatus = mDeviceStatus;
        if (!(deviceStatus instanceof CurtainDeviceStatus)) {
            return getString(R.string.txt_curtain_closed);
        }
        CurtainDeviceStatus curtainDeviceStatus = (CurtainDeviceStatus) deviceStatus;
        int currentCmd;
        if (curtainDeviceStatus.state == 1) {
            // 设备正在打开
            currentCmd = CMD_OPEN;
        } else if (curtainDeviceStatus.state == 2) {
            // 设备正在关闭
            currentCmd = CMD_CLOSE;
        } else if (mSeekBarAnimator != null && progress != mTargetProgress) {
            // During an animation the direction comes from the target: with target 100 and
            // progress 40 the text reads opening.
            currentCmd = mTargetProgress > progress ? CMD_OPEN : CMD_CLOSE;
        } else {
            currentCmd = mSendingCtlCmd;
        }
        if (currentCmd == CMD_OPEN) {
            stateText = getString(R.string.txt_curtain_opening);
        } else if (currentCmd == CMD_CLOSE) {
            stateText = getString(R.string.txt_curtain_closing);
        } else if (progress <= 1) {
            stateText = getString(R.string.txt_curtain_closed);
        } else {
            // Percentage text, capped at 100.
            stateText = mStateTextView.getContext().getString(R.string.curtain_progress_value, String.valueOf(Math.min(100, progress)));
        }
        return stateText;
    }

    private String getString(int id) {
        return mStateTextView.getContext().getString(id);
    }

    private boolean hasTrip() {
        DeviceStatus status = mDeviceStatus;
        if (status instanceof CurtainDeviceStatus) {
            return ((CurtainDeviceStatus) status).hasTrip;
        }
        return false;
    }

    // Any state other than 3 counts as running, and onCurtainLoopDone and onDeviceStatusLoaded
    // also treat 3 as stopped; without a curtain status the curtain counts as not running.
    private boolean isCurtainRunning() {
        DeviceStatus status = mDeviceStatus;
        if (status instanceof CurtainDeviceStatus) {
            return ((CurtainDeviceStatus) status).state != 3;
        }
        return false;
    }

    // Runs for each status-loop broadcast for this device. It checks whether the last command
    // reached its target, then redraws.
    private void onCurtainLoopDone() {
        Log.i(TAG, "onCurtainLoopDone");
        DeviceStatus status = mDeviceStatus;
        if (!(status instanceof CurtainDeviceStatus)) {
            return;
        }
        int progress = ((CurtainDeviceStatus) status).progress;
        int targetProgress = mTargetProgress;
        // The target is consumed here, so a later loop without a new command skips the check.
        mTargetProgress = -1;
        // Skipped while the user is dragging (tracking value set), since the seekbar then shows
        // the finger position rather than the command.
        if (targetProgress != -1 && mTrackingProgressValue == -1) {
            // Example: target 100 and real 90 differ by 10, which is more than 3, so the blocked
            // layout is shown and the window drops its animated value to show the real position.
            if (Math.abs(progress - targetProgress) > ACCEPT_PROGRESS_TOLERANCES) {
                Log.w(TAG, "Curtain running is blocked. target=" + targetProgress + ", real=" + progress);
                mShowBlockWarning = true;
                mWindowAnimateProgress = -1;
            } else if (progress == 0 || progress == 100) {
                Log.i(TAG, "Curtain stop on endpoint. Force show real progress. target=" + targetProgress + ", real=" + progress);
                mWindowAnimateProgress = -1;
            }
        }
        updateShowState(true);
    }

    // Called for every style-change broadcast; the pending flag makes the next enabled redraw
    // redraw the window and seekbar for the new style.
    private void onCurtainStyleChanged() {
        Log.i(TAG, "onCurtainStyleChanged");
        mCurtainStyle = getCurtainStyle();
        mCurtainStylePending = true;
        updateShowState(true);
    }

    // Greys out the panel for every non-OK state. The seekbar is set to 0, buttons are disabled,
    // hints are hidden, and the status line shows a message chosen from showState.
    private void onSetDeviceStatusDisable(int showState) {
        // Clearing the animated value and animator here lets the next enabled redraw sync the
        // seekbar from the device again.
        mWindowAnimateProgress = -1;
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
        // 1, 2 and 4 are STATE_NO_NETWORK, STATE_DEVICE_DISCONNECTED and STATE_DEVICE_RESET; 3
        // (unknown) gets the generic text.
        if (showState == 1) {
            mStateTextView.setText(R.string.mobile_no_network);
        } else if (showState == 2) {
            mStateTextView.setText(R.string.device_is_offline);
        } else if(showState==4){
            mStateTextView.setText(R.string.device_is_reset);
        }
        else {
            mStateTextView.setText(R.string.device_disable);
        }
        mSeekTipLayout.setVisibility(View.GONE);
    }

    // Redraws the usable panel from the device status and the local command, animation and drag
    // state. It syncs the seekbar and window, the status text, the blocked layout and the endpoint
    // tips.
    private void onSetDeviceStatusEnable(int showState) {
        final boolean isCurtainRunning = isCurtainRunning();
        boolean hasTrip = hasTrip();
        int curtainState = getCurtainState();
        int progress = getCurtainProgress();
        // Without a trip, or with a value outside 0..100, the curtain is drawn as closed.
        if (!hasTrip || progress < 0 || progress > 100) {
            progress = 0;
        }
        int uiProgress = curtainProgressToUiProgress(progress);

        Log.i(TAG, "onSetDeviceStatusEnable hasTrip="+hasTrip
                + ", state="+curtainState
                + ", progress="+progress
                + ", uiProgress="+uiProgress
                + ", isCurtainRunning="+isCurtainRunning
                + ", showBlockWarning="+ mShowBlockWarning
                + ", curtainStyle="+mCurtainStyle);

        // The hook overlay covers the seekbar only when no trip is set; the seekbar is disabled in
        // that case and the hook opens the trip dialog instead.
        mSeekHook.setVisibility(hasTrip ? View.GONE : View.VISIBLE);
        mControlSeekBar.setEnabled(hasTrip);

        // Device progress is copied to the UI only when nothing local is moving it: no pending
        // command, no animator, device stopped and no animated window value; otherwise the seekbar
        // would jump back during a move.
        if (mSendingCtlCmd == 0 && mSeekBarAnimator==null && !isCurtainRunning && mWindowAnimateProgress==-1) {
            Log.i(TAG, "onSetDeviceStatusEnable seekbar setUiProgress to " + uiProgress);
            mCurtainStylePending = false;
            showCurtainWindowProgress(progress);
            setFitUiProgress(mControlSeekBar, uiProgress);
        }
        // 已停止状态下, 窗帘映射
        if (mSendingCtlCmd == 0 && curtainState == 3 && !isCurtainRunning && progress == 1) {
            showCurtainWindowProgress(progress);
        }
        // 样式变化后刷新窗帘示意图和滑杆
        if (mCurtainStylePending) {
            mCurtainStylePending = false;
            showCurtainWindowProgress(mWindowAnimateProgress==-1?progress:mWindowAnimateProgress);
            setFitUiProgress(mControlSeekBar, uiProgress);
        }

        mOpenView.setEnabled(true);
        mPauseView.setEnabled(true);
        mCloseView.setEnabled(true);

        if (hasTrip) {
            mAdjustTripView.setVisibility(View.GONE);
            mStateTextView.setVisibility(View.VISIBLE);
            // While a set-position request is waiting, the status text keeps whatever the drag
            // left on screen.
            if (mSendingCtlCmd != CMD_PROGRESS) {
                if (mTrackingProgressValue != -1) {
                    // Before the finger has moved (downing flag still set), the real progress is
                    // shown when it is within 2 of the touched value and strictly between 0 and
                    // 100; otherwise the dragged value is shown.
                    boolean highlight = mDowningOnSeekBar
                            && (Math.abs(progress-mTrackingProgressValue) < ACCEPT_PROGRESS_TOLERANCES)
                            && progress>0 && progress<100;
                    mStateTextView.setHighLightText(highlight ? progress : mTrackingProgressValue);
                } else {
                    String stateText = getStateViewText(progress, showState);
                    mStateTextView.setText(stateText);
                }
            }
        } else {
            mStateTextView.setVisibility(View.GONE);
            mAdjustTripView.setVisibility(View.VISIBLE);
        }

        // The blocked warning stays hidden while dragging or moving, and when there is no trip,
        // though the flag remains set until a new command or the close icon clears it.
        if (mShowBlockWarning && mTrackingProgressValue == -1 && !isCurtainRunning && hasTrip) {
            mBlockLayoutView.setVisibility(View.VISIBLE);
        } else {
            mBlockLayoutView.setVisibility(View.INVISIBLE);
        }

        // Endpoint tips are shown only when the curtain is idle at 0 or 100 with a trip and a
        // known style. Any other idle progress leaves the tip layout as it was, and every other
        // case hides it.
        if (!TextUtils.isEmpty(mCurtainStyle) && hasTrip && mTargetProgress == -1 && !isCurtainRunning) {
            if (progress == 0 || progress == 100) {
                final Context context = mSeekTipsTextView.getContext();
                final String tipsText;
                final boolean leftTip, rightTip, swapTipsIcons;
                // For each style the tip text depends on the end the curtain sits at, and leftTip
                // and rightTip pick which arrows are shown.
                switch (mCurtainStyle) {
                    case "\u5de6\u5f00":
                        tipsText = context.getString(progress == 0 ? R.string.txt_seek_zuo_to_open : R.string.txt_seek_you_to_close);
                        leftTip = progress == 100;
                        rightTip = progress == 0;
                        swapTipsIcons = false;
                        break;
                    case "\u53f3\u5f00":
                        tipsText = context.getString(progress == 0 ? R.string.txt_seek_you_to_open : R.string.txt_seek_zuo_to_close);
                        leftTip = progress == 0;
                        rightTip = progress == 100;
                        swapTipsIcons = false;
                        break;
                    // In the default two-sided layout both arrows are shown; at 0 their images are
                    // swapped so they point the other way.
                    case "\u53cc\u5f00":
                    default:
                        tipsText = context.getString(progress == 0 ? R.string.txt_seek_zuo_you_to_open : R.string.txt_seek_zuo_you_to_close);
                        leftTip = rightTip = true;
                        swapTipsIcons = progress == 0;
                        break;
                }
                mSeekTipLayout.setVisibility(View.VISIBLE);
                mSeekTipsTextView.setText(tipsText);
                int gravity;
                // Text alignment follows the arrows: centred with both, toward the start or end
                // with one.
                if (leftTip && rightTip) {
                    gravity = Gravity.CENTER;
                } else if (leftTip) {
                    gravity = Gravity.CENTER_VERTICAL | Gravity.START;
                } else if (rightTip) {
                    gravity = Gravity.CENTER_VERTICAL | Gravity.END;
                } else {
                    gravity = Gravity.CENTER_VERTICAL;
                }
                mSeekTipsTextView.setGravity(gravity);
                // leftTip shows the arrow view named seek_to_right, and rightTip shows the one
                // named seek_to_left.
                mSeekToRight.setVisibility(leftTip ? View.VISIBLE : View.GONE);
                mSeekToLeft.setVisibility(rightTip ? View.VISIBLE : View.GONE);
                mSeekToRight.setImageResource(swapTipsIcons ?
                        R.drawable.curtain_seek_left : R.drawable.curtain_seek_right);
                mSeekToLeft.setImageResource(swapTipsIcons ?
                        R.drawable.curtain_seek_right : R.drawable.curtain_seek_left);
            }
        } else {
            mSeekTipLayout.setVisibility(View.GONE);
        }
    }

    // Result callback for setCurtainProgress; result 0 means success and anything else is passed
    // to showErrorTip.
    private void onSetProgressResult(int progress, int result) {
        mSendingCtlCmd = 0;
        if (result == 0) {
            Log.i(TAG, "onSetProgressResult succeed.");
            // On success the animation is stopped only when no target is pending, that is when
            // onCurtainLoopDone has already consumed it.
            if (mShowState == STATE_OK && mTargetProgress == -1) {
                cancelSeekAnimation();
            }
        } else {
            Log.i(TAG, "onSetProgressResult failed.");
            // On failure the target is dropped so onCurtainLoopDone will not report a block for a
            // command that never ran.
            mTargetProgress = -1;
            showErrorTip(result);
            cancelSeekAnimation();
        }
        updateShowState(true);
    }

    // Result callback for setCurtainState. After an accepted open or close in the OK state, it
    // animates the seekbar and window toward the target.
    private void onSetStateResult(int cmdType, int result) {
        mSendingCtlCmd = 0;
        if (result == 0) {
            Log.i(TAG, "onSetStateResult succeed.");
            if (mShowState == STATE_OK) {
                // -1 here means stop (or a target already consumed by onCurtainLoopDone), so any
                // animation is halted where it is.
                final int progress = mTargetProgress;
                if (progress == -1) {
                    cancelSeekAnimation();
                } else {
                    startSeekAnimation(progress);
                }
            }
        } else {
            Log.i(TAG, "onSetStateResult failed.");
            mTargetProgress = -1;
            showErrorTip(result);
            cancelSeekAnimation();
        }
        updateShowState(true);
    }

    // Sends a set-position request in device progress. A new command clears any earlier blocked
    // warning, and the target set here is later checked by onCurtainLoopDone.
    private void setCurtainProgress(int progress) {
        mShowBlockWarning = false;
        mSendingCtlCmd = CMD_PROGRESS;
        mTargetProgress = progress;
        CurtainDeviceManager.setCurtainProgress(TAG, mDeviceId, progress, mLivedRef.createOneshotAction1((c, result) ->
                        c.onSetProgressResult(progress, result)));
    }

    // Sends an open, close or stop request. Unlike set-position, an accepted open or close
    // animates the UI through onSetStateResult.
    private void setCurtainState(int state) {
        mShowBlockWarning = false;
        mSendingCtlCmd = state;
        // Open targets 100, close targets 0, and stop clears the target.
        mTargetProgress = state == CMD_OPEN ? 100 : (state == CMD_CLOSE ? 0 : -1);
        CurtainDeviceManager.setCurtainState(TAG, mDeviceId, state, mLivedRef.createOneshotAction1((c, result) ->
                        c.onSetStateResult(state, result)));
    }

    // Writes a UI progress to the seekbar, first snapping the one step next to closed onto closed
    // for the single-side styles, as getFitUiProgress does on reading.
    private void setFitUiProgress(VerticalSeekBar seekbar, int uiProgress) {
        if (seekbar == null) return;
        switch (mCurtainStyle) {
            case "\u53f3\u5f00":
                if (uiProgress == 1) uiProgress = 0;
                break;
            case "\u5de6\u5f00":
                if (uiProgress == 99) uiProgress = 100;
                break;
        }
        seekbar.setProgress(uiProgress);
    }

    // Replaces the window drawing with the disabled image and hides the rail and both curtains;
    // the left curtain scale is reset to 1.
    private void showCurtainWindowDisable() {
        final ImageView disableIv = mCurtainDisable;
        final ImageView hengliangIv = mCurtainHengliang;
        final ImageView windowLeftIv = mCurtainWindowLeft;
        final ImageView weindowRightIv = mCurtainWindowRight;
        int resId;

        hengliangIv.setVisibility(View.INVISIBLE);
        weindowRightIv.setVisibility(View.GONE);
        windowLeftIv.setVisibility(View.INVISIBLE);
        windowLeftIv.setScaleX(1);
        disableIv.setVisibility(View.VISIBLE);
        resId = R.drawable.curtain_disable;
        disableIv.setImageResource(resId);
    }

    // Draws the curtain panels scaled horizontally by progress. Values of 1 or less, or above 100,
    // are drawn as closed (0), which gives a full-width panel with scale 1.
    private void showCurtainWindowProgress(float progress) {
        final float fProgress = (progress > 1 && progress <= 100) ? progress : 0;

        final ImageView disableIv = mCurtainDisable;
        final ImageView hengliangIv = mCurtainHengliang;
        final ImageView windowLeftIv = mCurtainWindowLeft;
        final ImageView weindowRightIv = mCurtainWindowRight;
        final View windowParentView = mCurtainWindowParent;
        int resId;

        // Uses the measured parent width when layout has run (over 20 px) and stores it; before
        // layout, the cached width is used, or 0 if none was ever stored.
        int windowParentWidth = windowParentView.getMeasuredWidth();
        if (windowParentWidth > 20) {
            int cacheWidth = SharedUtil.getInt("curtant_window_parent_width", 0);
            if (cacheWidth != windowParentWidth) {
                SharedUtil.setInt("curtant_window_parent_width", windowParentWidth);
            }
        } else {
            windowParentWidth = SharedUtil.getInt("curtant_window_parent_width", 0);
        }

        disableIv.setVisibility(View.GONE);
        disableIv.setImageDrawable(null);
        hengliangIv.setVisibility(View.VISIBLE);

        if (TextUtils.equals("\u53f3\u5f00", mCurtainStyle)) {
            windowLeftIv.setVisibility(View.GONE);
            weindowRightIv.setVisibility(View.VISIBLE);
            weindowRightIv.setPivotX(windowParentWidth);
            weindowRightIv.setPivotY(0);
            resId = R.drawable.curtain_window;
            // The image is set only when the view tag holds a different resource, so the many
            // calls made per animation frame do not reload the drawable.
            if (!(weindowRightIv.getTag() instanceof Integer)
                || (Integer)weindowRightIv.getTag()!=resId) {
                weindowRightIv.setImageResource(resId);
                weindowRightIv.setTag(resId);
            }
            resId = R.drawable.curtain_gan_youkai;
            if (!(hengliangIv.getTag() instanceof Integer)
                    || (Integer)hengliangIv.getTag()!=resId) {
                hengliangIv.setImageResource(resId);
                hengliangIv.setTag(resId);
            }
            // A single panel shrinks from 1 when closed to 0.15 when open; for example progress 40
            // gives 0.15 + 60 × 0.85 / 100 = 0.66. The pivot at the parent width makes it shrink
            // toward the right edge.
            weindowRightIv.setScaleX(0.15f + (100 - fProgress)*0.85f/100);
        } else if (TextUtils.equals("\u5de6\u5f00", mCurtainStyle)) {
            weindowRightIv.setVisibility(View.GONE);
            windowLeftIv.setVisibility(View.VISIBLE);
            windowLeftIv.setPivotX(0);
            windowLeftIv.setPivotY(0);
            resId = R.drawable.curtain_window;
            if (!(windowLeftIv.getTag() instanceof Integer)
                    || (Integer)windowLeftIv.getTag()!=resId) {
                windowLeftIv.setImageResource(resId);
                windowLeftIv.setTag(resId);
            }
            resId = R.drawable.curtain_gan_zuokai;
            if (!(hengliangIv.getTag() instanceof Integer)
                || (Integer)hengliangIv.getTag()!=resId) {
                hengliangIv.setImageResource(resId);
                hengliangIv.setTag(resId);
            }
            windowLeftIv.setScaleX(0.15f + (100 - fProgress)*0.85f/100);
        } else if (TextUtils.equals("\u53cc\u5f00", mCurtainStyle)) {
            windowLeftIv.setVisibility(View.VISIBLE);
            windowLeftIv.setPivotX(0);
            windowLeftIv.setPivotY(0);
            resId = R.drawable.curtain_gan_shuangkai;
            if (!(hengliangIv.getTag() instanceof Integer)
                    || (Integer)hengliangIv.getTag()!=resId) {
                hengliangIv.setImageResource(resId);
                hengliangIv.setTag(resId);
            }

            resId = R.drawable.curtain_window_left;
            if (!(windowLeftIv.getTag() instanceof Integer)
                    || (Integer)windowLeftIv.getTag()!=resId) {
                windowLeftIv.setImageResource(resId);
                windowLeftIv.setTag(resId);
            }
            // Both halves share one scale from 1 when closed down to 0.2 when open; for example
            // progress 40 gives 0.2 + 60 × 0.8 / 100 = 0.68.
            float scaleX = 0.2f + (100 - fProgress)*0.8f/100;
            windowLeftIv.setScaleX(scaleX);
            weindowRightIv.setVisibility(View.VISIBLE);
            // The right half pivots at half the parent width, while the left half pivots at 0.
            weindowRightIv.setPivotX(windowParentWidth/2.f);
            weindowRightIv.setPivotY(0);
            resId = R.drawable.curtain_window_right;
            if (!(weindowRightIv.getTag() instanceof Integer)
                    || (Integer)weindowRightIv.getTag()!=resId) {
                weindowRightIv.setImageResource(resId);
                weindowRightIv.setTag(resId);
            }
            weindowRightIv.setScaleX(scaleX);
        }
    }

    // Open trip dialog, if any; replaced by showSetTripDialog, cleared when the user answers, and
    // dismissed in onDestroy.
    private Dialog mTripDialog;

    // Shows a confirm dialog about the trip setting, closing any earlier one first so only one is
    // open; confirming opens CurtainTripSettingActivity for this device.
    private void showSetTripDialog() {
        if (mTripDialog != null) {
            mTripDialog.dismiss();
            mTripDialog = null;
        }

        final Activity activity = getActivity();
        mTripDialog = ConfirmDialog.show(activity,
                getString(R.string.txt_trip_setting_note),
                getString(R.string.txt_trip_setting_note_detail),
                getString(R.string.txt_setting),
                getString(R.string.txt_cancel), confirmed -> {
                    // Cleared on either answer so onDestroy does not dismiss a dialog that is
                    // already closed.
                    mTripDialog = null;

                    if (confirmed) {
                        ActivityJumpUtils.startActivitySafely(activity,
                                CurtainTripSettingActivity.makeIntent(activity, mDeviceInfo.deviceId));
                    }
                });
    }

    // Order matters: no network wins over everything, then the reset flag, then a missing or
    // disconnected status.
    private int showWhichState() {
        DeviceStatus deviceStatus = mDeviceStatus;
        DeviceInfo deviceInfo = mDeviceInfo;

        if (!NetWorkUtil.isNetworkAvailable(getActivity().getApplication())) {
            return STATE_NO_NETWORK;
        } else if (deviceStatus!=null && deviceStatus.deviceReset){
            return STATE_DEVICE_RESET;
        }else if (deviceInfo != null && (deviceStatus == null || !deviceStatus.connectState)) {
            return STATE_DEVICE_DISCONNECTED;
        } else if (deviceStatus != null && deviceStatus.connectState) {
            return STATE_OK;
        }
        return STATE_DEVICE_UNKNOWN;
    }

    // Animates the seekbar and window from the current position to targetProgress (device scale)
    // over a time scaled to the distance. It does nothing without a trip or with out-of-range
    // progress.
    private void startSeekAnimation(int targetProgress) {
        int realProgress = getCurtainProgress();
        boolean hasTrip = hasTrip();
        if (!hasTrip || realProgress < 0 || realProgress > 100) {
            return;
        }

        DeviceStatus deviceStatus = mDeviceStatus;
        if (!(deviceStatus instanceof CurtainDeviceStatus)) {
            return;
        }

        // Any earlier animation is stopped first; because of its end listener this also triggers a
        // redraw.
        cancelSeekAnimation();

        int currentProgress = ((CurtainDeviceStatus) deviceStatus).progress;
        // If the window already shows an animated value and the new target lies the same way from
        // it as from the real position, the animation continues from the drawn value. Example:
        // real 30, drawn 60, target 100 gives 70 and 40, so it starts at 60; drawn 20 with target
        // 25 gives -5 and 5, so it starts at 30.
        if (mWindowAnimateProgress != -1) {
            int d1 = targetProgress - currentProgress;
            int currentWindowProgress = (int)(mWindowAnimateProgress+0.5f);
            int d2 = targetProgress - currentWindowProgress;
            if ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) {
                // 方向相反时从实际进度开始动画
            } else {
                currentProgress = currentWindowProgress;
            }
        }

        // Expected time for one full run in milliseconds, as estimated by CurtainDeviceManager.
        final int expectedRunningTime = CurtainDeviceManager.guessOneFullRunningTime(mDeviceId);
        ValueAnimator seekBarAnimator = ValueAnimator.ofFloat(currentProgress, targetProgress);
        seekBarAnimator.addUpdateListener(animator -> {
            // Frames are drawn only while the panel is in the OK state, so a disabled panel is not
            // overwritten; the value is still stored as mWindowAnimateProgress for a later start
            // point.
            if (mShowState == STATE_OK) {
                float fProgress = (float) animator.getAnimatedValue();
                mWindowAnimateProgress = fProgress;
                int uiProgress = curtainProgressToUiProgress((int)(fProgress));
                setFitUiProgress(mControlSeekBar, uiProgress);
                showCurtainWindowProgress(fProgress);
            }
        });
        seekBarAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mSeekBarAnimator = null;
                updateShowState(true);
            }
        });
        seekBarAnimator.setInterpolator(mPathInterpolator);
        // Integer milliseconds: the full-run time minus 1500, scaled by the distance, plus 1000.
        // For example 11500 ms and a move from 20 to 80 give 10000 × 60 / 100 + 1000 = 7000 ms.
        seekBarAnimator.setDuration((expectedRunningTime - 1500) *Math.abs(currentProgress-targetProgress) / 100 + 1000);
        seekBarAnimator.start();

        mSeekBarAnimator = seekBarAnimator;
    }

    // In the two-sided layout, a drag that started on the left half is held at or below 50 and one
    // on the right at or above 50, so the finger cannot cross the centre. For example a left-side
    // release at 70 becomes 50, which is closed.
    private int uiProgressLimit(boolean onLeft, int uiProgress) {
        if ("\u53cc\u5f00".equals(mCurtainStyle)) {
            return onLeft ? Math.min(uiProgress, 50) : Math.max(uiProgress, 50);
        }
        return uiProgress;
    }

    // Reverse of curtainProgressToUiProgress. In the two-sided layout the touched side decides
    // which half is read.
    private int uiProgressToCurtainProgress(boolean onLeft, int uiProgress) {
        if (uiProgress == -1 && uiProgress == 0xff) return -1;
        if (TextUtils.equals("\u53f3\u5f00", mCurtainStyle)) {
            return uiProgress;
        }
        if (TextUtils.equals("\u5de6\u5f00", mCurtainStyle)) {
            return 100 - uiProgress;
        }
        // Distance from the centre, doubled and clamped to 0..100: left UI 30 gives 2 × 20 = 40,
        // right UI 70 gives 40, and left UI 70 gives 0.
        if (onLeft) {
            return 2*Math.min(50, Math.max(50-uiProgress, 0));
        } else {
            return 2*Math.min(50, Math.max(uiProgress-50, 0));
        }
    }

    // Single entry for redraws. A non-OK state is redrawn only when it changes or reset is true,
    // while the OK state is redrawn on every call.
    private void updateShowState(boolean reset) {
        int state = showWhichState();
        if (mShowState != state || reset || state == STATE_OK) {
            mShowState = state;
            if (state == STATE_OK) {
                onSetDeviceStatusEnable(state);
            } else {
                onSetDeviceStatusDisable(state);
            }
        }
    }

    // The button handlers send their command first, so mSendingCtlCmd and mTargetProgress are set
    // before the redraw.
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.seek_hook:
                // The flag is set by the touch listener when a horizontal move already opened the
                // dialog in this gesture, which prevents a second dialog from the click.
                if (!mTouchOnSeekHook) {
                    mTouchOnSeekHook = true;
                    showSetTripDialog();
                }
                break;
            case R.id.open: {
                setCurtainState(CMD_OPEN);
                mSeekTipLayout.setVisibility(View.GONE);
                updateShowState(true);
            } break;
            case R.id.pause: {
                setCurtainState(CMD_STOP);
                mSeekTipLayout.setVisibility(View.GONE);
                updateShowState(true);
            } break;
            case R.id.close: {
                setCurtainState(CMD_CLOSE);
                updateShowState(true);
            } break;
            // The close icon of the blocked layout dismisses the warning until the next command
            // sets it again.
            case R.id.iv_close: {
                mShowBlockWarning = false;
                updateShowState(true);
            } break;
            case R.id.adjust_trip_tip:
                showSetTripDialog();
                break;
            default: break;
        }
    }

    // Inflates the panel, binds views and listeners, loads the style, and registers the two local
    // broadcast receivers that onDestroy unregisters.
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected View onCreateView(ViewGroup parent) {
        // With attachToRoot true, inflate returns parent itself, so the lookups below search the
        // whole parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_device_control_curtain,
                parent, true);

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
        View closeIvView = view.findViewById(R.id.iv_close);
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
        closeIvView.setOnClickListener(this);
        mSeekHook.setOnClickListener(this);
        mSeekHook.setOnTouchListener(mTouchSeekHookListener);
        mControlSeekBar.setKeyProgressIncrement(0);
        mControlSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mControlSeekBar.setOnTouchListener(mTouchSeekBarListener);

        // The style must be loaded before any redraw, since the mapping and drawing methods depend
        // on it.
        mCurtainStyle = getCurtainStyle();

        //刷新进度广播
        mCurtainLoopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The loop broadcast is shared by all devices, so only intents whose device_id
                // matches this container are handled.
                if (Objects.equals(intent.getStringExtra("device_id"), mDeviceId)) {
                    onCurtainLoopDone();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity().getApplication()).registerReceiver(mCurtainLoopReceiver,
                new IntentFilter("com.meizu.smarthome.action.STATE_LOOP_DONE"));

        //刷新控制样式广播
        mCurtainStyleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Style changes are not filtered by device id; every broadcast makes this
                // container reload its style.
                onCurtainStyleChanged();
            }
        };
        LocalBroadcastManager.getInstance(getActivity().getApplication()).registerReceiver(mCurtainStyleReceiver,
                new IntentFilter("com.meizu.smarthome.action.CURTAIN_STYLE_CHANGED"));
        return view;
    }

    // Releases what onCreateView and showSetTripDialog created: the dialog and both receivers,
    // each only if still held.
    @Override
    public void onDestroy(LifecycleOwner owner) {
        super.onDestroy(owner);
        if (mTripDialog != null) {
            mTripDialog.dismiss();
            mTripDialog = null;
        }
        if (mCurtainLoopReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplication()).unregisterReceiver(mCurtainLoopReceiver);
            mCurtainLoopReceiver = null;
        }
        if (mCurtainStyleReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplication()).unregisterReceiver(mCurtainStyleReceiver);
            mCurtainStyleReceiver = null;
        }
    }

    // Shows the device name, then redraws only if the state changed or is OK.
    @Override
    public void onDeviceInfoLoaded(Context context) {
        DeviceInfo deviceInfo = mDeviceInfo;
        if (deviceInfo != null) {
            mDeviceNameView.setText(deviceInfo.deviceName);
        }
        updateShowState(false);
    }

    // Redraws for each curtain status. When the device reports stopped (3), the animation is
    // cancelled and the panel redrawn again, so the idle sync in onSetDeviceStatusEnable can run
    // without an animator.
    @Override
    protected void onDeviceStatusLoaded(Context context) {
        DeviceStatus deviceStatus = mDeviceStatus;

        if (deviceStatus instanceof CurtainDeviceStatus) {
            updateShowState(true);
            int state = ((CurtainDeviceStatus) deviceStatus).state;
            if (state == 3) {
                cancelSeekAnimation();
                updateShowState(true);
            }
        }
    }

    // The network check comes first in showWhichState, so a network change can switch the panel
    // between usable and disabled.
    @Override
    protected void onNetworkChanged() {
        updateShowState(false);
    }

    // Touch handler for the hook overlay shown when no trip is set: a horizontal move beyond the
    // system touch slop opens the trip dialog once per gesture.
    private final View.OnTouchListener mTouchSeekHookListener = new View.OnTouchListener() {
        private float downX;
        private int touchSlop;
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            // The touch slop is read on the first event, since 0 means not yet loaded.
            if (touchSlop == 0) {
                touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                mTouchOnSeekHook = false;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Consuming the move event stops further handling once the dialog is shown; the
                // flag also blocks onClick from opening it again.
                if (!mTouchOnSeekHook && Math.abs((downX-event.getX())) > touchSlop) {
                    mTouchOnSeekHook = true;
                    showSetTripDialog();
                    return true;
                }
            }
            return false;
        }
    };

    // Records which half of the seekbar the finger went down on, for the two-sided mapping. It
    // returns false so the seekbar still handles the touch.
    private final View.OnTouchListener mTouchSeekBarListener = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Left means left of the horizontal centre of the view.
                mTouchDownLeft = event.getX() < v.getMeasuredWidth()/2.f;
                TransparentSeekBar sb = mControlSeekBar;
                if (TextUtils.equals("\u53cc\u5f00", mCurtainStyle)) {
                    int uiProgress = sb.getProgress();
                    // In the two-sided layout the same curtain position has a mirror value on each
                    // half; the seekbar is flipped to the touched half so dragging starts from the
                    // right place. Example: UI 70 touched on the left becomes 30, and both mean
                    // curtain 40.
                    if ((mTouchDownLeft && uiProgress > 50) || (!mTouchDownLeft && uiProgress < 50)) {
                        uiProgress = 100-uiProgress;
                        Log.i(TAG, "onTouchDown adjust seekbar uiProgress to " + uiProgress + ", onLeft=" + mTouchDownLeft);
                        setFitUiProgress(sb, uiProgress);
                    } else {
                        Log.i(TAG, "onTouchDown seekbar uiProgress is " + uiProgress);
                    }
                }
            }
            return false;
        }
    };


    // Seekbar drag handling. A press sets the downing flag, the first move clears it, and release
    // sends a set-position request only if the finger moved.
    private final VerticalSeekBar.OnVerSeekBarChangeListener mOnSeekBarChangeListener = new VerticalSeekBar.OnVerSeekBarChangeListener() {
        @Override
        public void onProgressChanged(VerticalSeekBar seekBar, int uiProgress, boolean fromUser) {
            // Only user moves are handled; programmatic setProgress calls from the animation and
            // redraws are ignored here.
            if (fromUser) {
                mDowningOnSeekBar = false;
                int curtainProgress = uiProgressToCurtainProgress(mTouchDownLeft, getFitUiProgress(seekBar));
                mTrackingProgressValue = curtainProgress;
                if (mShowState == STATE_OK) {
                    mStateTextView.setHighLightText(curtainProgress);
                    mWindowAnimateProgress = curtainProgress;
                    showCurtainWindowProgress(curtainProgress);
                }
            }
        }

        // Stops any animation so it cannot fight the finger, records the touched value, marks the
        // press and hides the endpoint tips.
        @Override
        public void onStartTrackingTouch(VerticalSeekBar seekBar) {
            Log.i(TAG, "onStartTrackingTouch: " + seekBar.getProgress());
            cancelSeekAnimation();
            int fitUiProgress = getFitUiProgress(seekBar);
            int curtainProgress = uiProgressToCurtainProgress(mTouchDownLeft, fitUiProgress);
            int realProgress = getCurtainProgress();

            mTrackingProgressValue = curtainProgress;
            mDowningOnSeekBar = true;
            mSeekTipLayout.setVisibility(View.GONE);
            int progress = curtainProgress;
            // If the touched value is within 2 of the real progress and the real value is strictly
            // between 1 and 100, the real value is shown. For example real 42 with touch 41 shows
            // 42.
            if ((Math.abs(realProgress-curtainProgress)<ACCEPT_PROGRESS_TOLERANCES)
                    && realProgress > 1 && realProgress < 100) {
                progress = realProgress;
            }
            mStateTextView.setHighLightText(progress);
        }

        // Clamps the release position to the touched half, converts it to device progress and may
        // send it, then redraws with tracking cleared.
        @Override
        public void onStopTrackingTouch(VerticalSeekBar seekBar) {
            // The downing flag is cleared by the first user move in onProgressChanged, so false
            // here means the finger actually dragged.
            boolean draging = !mDowningOnSeekBar;
            mShowBlockWarning = false;
            mTrackingProgressValue = -1;
            mDowningOnSeekBar = false;

            final boolean onLeft = mTouchDownLeft;
            int uiProgressOr = getFitUiProgress(seekBar);
            // If the clamp changed the value, the seekbar is moved to the clamped position first
            // so it matches what is sent.
            int uiProgress = uiProgressLimit(onLeft, uiProgressOr);
            if (uiProgress != uiProgressOr) {
                Log.i(TAG, "onStopTrackingTouch Adjust uiProgress from " + uiProgressOr +" to " + uiProgress);
                setFitUiProgress(seekBar, uiProgress);
            }

            int curtainProgress = uiProgressToCurtainProgress(onLeft, uiProgress);
            int realProgress = getCurtainProgress();
            // A request is sent only after a real drag, with a trip set, and when the target
            // differs from the current device progress.
            boolean doit = draging && hasTrip();
            if (doit && curtainProgress != realProgress) {
                doit = true;
            } else {
                doit = false;
            }
            Log.i(TAG, "onStopTrackingTouch. uiProgress="+uiProgress
                    +", uiProgressOriginal=" + uiProgressOr
                    +", curtainProgress="+curtainProgress
                    +", moved="+draging
                    +", applyAction="+doit);
            if (doit) {
                setCurtainProgress(curtainProgress);
            }
            // Redraws after tracking is cleared, so the status text switches from the dragged
            // value back to the state text.
            updateShowState(true);
        }
    };


}
