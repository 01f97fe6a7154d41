/*
 * Drives a ceiling-light control screen. It works out a display state from network availability
 * and the loaded device status, then enables or disables the brightness seek bar, three
 * colour-temperature gear buttons, the power switch and the timer countdown to match. Switch and
 * gear taps go through lazily created CommandQueue instances whose callbacks call onExecuteDone.
 * Brightness drags go through a RepeatTaskQueue. Results arrive through one-shot callbacks from
 * mLivedRef; they update or roll back the UI and show error tips. onCreateView has to run before
 * the load callbacks, because they use the views it looks up.
 */
package com.meizu.smarthome.component.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import com.meizu.common.widget.VerticalSeekBar;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseControlActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.status.TimerState;
import com.meizu.smarthome.component.base.BaseControlContainer;
import com.meizu.smarthome.dialog.DeviceColorTemperatureDialog;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.device.LightDeviceManager;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.CommandQueue;
import com.meizu.smarthome.util.CountDownTimer;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.RepeatTaskQueue;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.util.SimpleOnVerSeekBarChangeListener;
import com.meizu.smarthome.util.TimeUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscription;

@SuppressLint("LogNotTimber")
public class CeilLightContainer extends BaseControlContainer {
    public static final String         TAG = "SM_CeilLightContainer";
    /**
     * Chooses how onSetDeviceStatusEnable maps the reported temperature to a gear. When true it
     * picks the nearest gear, falling back to lastGearIndex on ties. Otherwise it requires an
     * exact match, with the same fallback.
     */
    private static final Boolean          NEAREST_TEMPERATURE_AS_INDEX = true;

    /**
     * showWhichState returns one of these codes. STATE_OK routes to onSetDeviceStatusEnable and
     * every other code to onSetDeviceStatusDisable, where it picks the status text and whether the
     * switch and timer stay usable.
     */
    private static final int              STATE_OK                   = 0;
    private static final int              STATE_NO_NETWORK           = 1;
    private static final int              STATE_DEVICE_DISCONNECTED  = 2;
    private static final int              STATE_DEVICE_SWITCH_OFF    = 3;
    private static final int              STATE_DEVICE_NOT_CONNECTED = 4;
    private static final int              STATE_DEVICE_RESETED       = 5;

    /**
     * The three gear buttons. A view's position in this array is the gear index used with
     * temperatureGears. Each button is expected to hold children tagged tag_ring_view,
     * tag_temperature_view and tag_temp_edit_view.
     */
    private   final View[]                mTemperatureViews = new View[3];
    private         ImageView             mDeviceSwitch;
    private         ImageView             mSeeKBarBrightView;
    private         TextView              mDeviceNameView;
    private         TextView              mStateView;
    private         VerticalSeekBar mSeekBar;
    /**
     * Result code of the most recent brightness request. setDeviceBrightness resets it to null
     * when a value is queued, so onStopTrackingTouch only schedules a toast once a result for the
     * latest value has arrived.
     */
    private         Integer               mLastSetBrightnessResult;
    private         View                  mTemperatureLayout;
    private         ViewGroup             mTimerLayout;
    private         TextView              mTvTimerCountDown;
    private         CountDownTimer        mTimer;

    /**Device current temperature.*/
    private         int                   mCurTemperature;
    /**
     * Last gear index treated as confirmed. It is clamped into the gears range on enable, and
     * failed temperature requests restore the visual selection to it.
     */
    private         int                   mTemperatureIndex;
    /**
     * Starts at -1, which matches no state code, so the first updateShowState call always applies
     * a state even without forceUpdate.
     */
    private         int                   mShowState           = -1;
    /**
     * Set while the selection bounce on a ring view is playing, so rapid taps don't restart it
     * midway.
     */
    private         boolean               mRingViewAnimationRunning = false;

    /**
     * Created on first use. A command of 1 means on and 0 means off.
     */
    private         CommandQueue<Integer> mSwitchCmdQueue;
    private         CommandQueue<Integer> mTemperatureCmdQueue;
    private         RepeatTaskQueue<Integer> mBrightnessCmdQueue;
    private         Dialog                mColorTemperatureDialog;
    private         List<Integer> mTimerList = new ArrayList<>();
    /**
     * Pending delayed error toast. It is cancelled by a new touch, a new result and onDestroy.
     */
    private         Subscription          mToastBrightnessErrorRun;
    /**
     * While the bar is being dragged, brightness results are only recorded and no toast is
     * scheduled. onStopTrackingTouch shows the last recorded one instead.
     */
    private         boolean               mTouchingBrightnessBar;

    @Override
    protected View onCreateView(ViewGroup parent) {
        // With attachToRoot true, inflate returns the parent itself, so the lookups below search
        // the whole parent.
        final View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.activity_light_control, parent, true);

        this.mDeviceNameView   = view.findViewById(R.id.device_name);
        this.mStateView        = view.findViewById(R.id.device_state);
        this.mSeekBar          = view.findViewById(R.id.seekbar_bright);
        this.mSeeKBarBrightView = view.findViewById(R.id.iv_seekbar_bright);
        this.mTemperatureViews[0]
                = view.findViewById(R.id.fl_temperature_d1);
        this.mTemperatureViews[1]
                = view.findViewById(R.id.fl_temperature_d2);
        this.mTemperatureViews[2]
                = view.findViewById(R.id.fl_temperature_d3);
        this.mDeviceSwitch       = view.findViewById(R.id.device_switch);
        this.mTemperatureLayout  = view.findViewById(R.id.layout_color_temperature);
        this.mTimerLayout        = view.findViewById(R.id.rl_timer);
        this.mTvTimerCountDown   = view.findViewById(R.id.tv_timer_count_down);

        return view;
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Clears queued brightness values, cancels the pending toast, the dialog and the
        // countdown, so none of them touches these views after destruction.
        super.onDestroy(owner);
        if (mBrightnessCmdQueue != null) mBrightnessCmdQueue.clear();
        removeToastBrightnessError();
        dismissColorTemperatureDialog();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onDeviceInfoLoaded(Context context) {
        final DeviceInfo deviceInfo = mDeviceInfo;
        if (deviceInfo != null) {
            mDeviceNameView.setText(deviceInfo.deviceName);
            // INVISIBLE rather than GONE keeps the temperature area's space in the layout when the
            // device has no temperature support.
            this.mTemperatureLayout.setVisibility(DeviceManager.supportTemperature(deviceInfo)
                    ? View.VISIBLE : View.INVISIBLE);
        }
        // Without forcing, the UI is rebuilt only if the derived state changed. A fresh status
        // load forces a rebuild instead.
        updateShowState(false);
    }

    @Override
    protected void onDeviceStatusLoaded(Context context) {
        updateShowState(true);
    }

    @Override
    protected void onNetworkChanged() {
        final Activity activity = getActivity();
        // Skips the refresh once the activity is finishing or destroyed.
        if (activity == null || activity.isFinishing()) return;
        if (!activity.isDestroyed()) {
            this.updateShowState(false);
        }
    }

    /**
     * Checks run in priority order: network, then reset, then connection, then the switch. For
     * example, with the network up, device info present and no status yet, the result is
     * DISCONNECTED. With both info and status null, it is NOT_CONNECTED.
     */
    private int showWhichState() {
        final DeviceStatus deviceStatus = mDeviceStatus;
        final DeviceInfo deviceInfo = mDeviceInfo;

        if (!NetWorkUtil.isNetworkAvailable(getActivity().getApplication())) {
            return STATE_NO_NETWORK;
        }
        if (deviceStatus != null && deviceStatus.deviceReset) {
            return STATE_DEVICE_RESETED;
        }
        if (deviceInfo != null && (deviceStatus == null || !deviceStatus.connectState)) {
            return STATE_DEVICE_DISCONNECTED;
        }
        if (deviceStatus != null && deviceStatus.connectState) {
            if (deviceStatus.switchOn) {
                return STATE_OK;
            } else {
                return STATE_DEVICE_SWITCH_OFF;
            }
        }

        return STATE_DEVICE_NOT_CONNECTED;
    }

    /**
     * Used only for logging. NOT_CONNECTED and RESETED log as "default".
     */
    private static String stateToString(int state) {
        switch (state) {
            case STATE_OK:
                return "STATE_OK";
            case STATE_NO_NETWORK:
                return "STATE_NO_NETWORK";
            case STATE_DEVICE_DISCONNECTED:
                return "STATE_DEVICE_DISCONNECTED";
            case STATE_DEVICE_SWITCH_OFF:
                return "STATE_DEVICE_SWITCH_OFF";
            default:
                return "default";
        }
    }

    /**
     * forceUpdate reapplies the current state even when unchanged, so new status values
     * (brightness, gear, timer) reach the views.
     */
    private void updateShowState(boolean forceUpdate) {
        final int newState = showWhichState();
        if (mShowState != newState || forceUpdate) {
            mShowState = newState;
            if (newState == STATE_OK) {
                onSetDeviceStatusEnable(newState);
            } else {
                onSetDeviceStatusDisable(newState);
            }
        }
    }

    /**
     * Does nothing until a status is loaded. Without a config, brightness is limited to 1..100.
     */
    private void onSetDeviceStatusEnable(int reason) {
        Log.i(TAG, "onSetDeviceStatusEnable.");
        final DeviceStatus deviceStatus = mDeviceStatus;
        final DeviceConfigBean deviceConfig = mConfig;
        if (deviceStatus == null) {
            return;
        }

        final int maxUserBrightness = deviceConfig != null ? deviceConfig.maxUserBrightness : 100;
        final int minUserBrightness = deviceConfig != null ? deviceConfig.minUserBrightness : 1;

        final int temperature = deviceStatus.temperature;
        mCurTemperature = temperature;
        final int[] temperatureGears = deviceStatus.temperatureGears;

        // Keeps every gear tied for the smallest distance. Example: gears [2700, 4000, 5700] with
        // temperature 3300 give diffs 600, 700, 2400, so index 0. Gears [3000, 5000] with 4000 tie
        // at 1000, so lastGearIndex is used.
        final int index;
        if (NEAREST_TEMPERATURE_AS_INDEX) {
            List<Integer> nearestIndices = new ArrayList<>();
            int currDiff = Integer.MAX_VALUE;
            for (int i = 0; i < temperatureGears.length; i++) {
                final int diff = Math.abs(temperatureGears[i] - temperature);
                if (diff < currDiff) {
                    nearestIndices.clear();
                    nearestIndices.add(i);
                    currDiff = diff;
                } else if (diff == currDiff) {
                    nearestIndices.add(i);
                }
            }
            if (nearestIndices.size() == 1) {
                index = nearestIndices.get(0);
            } else if (nearestIndices.size() > 1) {
                index = deviceStatus.lastGearIndex;
            } else {
                index = 0;
            }
        } else {
            int equalIndexOfTemperature = ArrayUtil.indexOf(temperatureGears, temperature);
            if (equalIndexOfTemperature < 0 || equalIndexOfTemperature >= temperatureGears.length){
                equalIndexOfTemperature = deviceStatus.lastGearIndex;
            }
            index = equalIndexOfTemperature;
        }
        // Example: with 3 gears, a lastGearIndex of 5 becomes 2 and -1 becomes 0. For an empty
        // gears array, the upper bound is -1, so the result is -1.
        mTemperatureIndex = Math.min(Math.max(index, 0), temperatureGears.length - 1);

        final int brightness = (int) deviceStatus.userBrightness;

        mSeekBar.setEnabled(true);
        mSeeKBarBrightView.setImageResource(R.drawable.ic_seekbar_bright_enable);
        mStateView.setText(mStateView.getContext().getString(R.string.brightness_value, String.valueOf(brightness)));
        mSeekBar.setKeyProgressIncrement(0);

        Drawable seekbarDrawable = mSeekBar.getProgressDrawable();
        // Use a mutated copy of the progress drawable.
        seekbarDrawable = seekbarDrawable.mutate();
        mSeekBar.setProgressDrawable(seekbarDrawable);

        mSeekBar.setMax(maxUserBrightness);
        // Example: a reported brightness of 0 with a minimum of 1 shows the bar at 1.
        mSeekBar.setProgress(Math.max(brightness, minUserBrightness));
        // The listener is replaced on every enable and captures this call's minUserBrightness.
        mSeekBar.setOnSeekBarChangeListener(new SimpleOnVerSeekBarChangeListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (progress < minUserBrightness) {
                        seekBar.setProgress(minUserBrightness); // Keep progress at or above the minimum.
                    }
                    // Every user-driven progress change queues a brightness command. A drag to 0
                    // with a minimum of 1 sends 1.
                    final int realProgress = Math.max(minUserBrightness, progress);
                    mStateView.setText(mStateView.getContext().getString(R.string.brightness_value, String.valueOf(realProgress)));
                    setDeviceBrightness(realProgress);
                }
            }

            @Override
            public void onStartTrackingTouch(VerticalSeekBar seekBar) {
                Log.i(TAG, "onStartTrackingTouch");
                // Starting a drag cancels any pending error toast so it does not appear
                // mid-gesture.
                mTouchingBrightnessBar = true;
                removeToastBrightnessError();
            }

            @Override
            public void onStopTrackingTouch(VerticalSeekBar seekBar) {
                Log.i(TAG, "onStopTrackingTouch");
                mTouchingBrightnessBar = false;
                // A null result means the latest request is still pending. Its callback then finds
                // the flag cleared and schedules the toast itself.
                if (mLastSetBrightnessResult != null) {
                    delayToastBrightnessError(mLastSetBrightnessResult);
                }
            }
        });

        // Syncs the selection ring and seek bar tint to the confirmed gear, without the bounce.
        showCurrentTemperatureIndex(mTemperatureIndex, false);
        for (final View temperatureView : mTemperatureViews) {
            temperatureView.setEnabled(true);
            // Resolves the tapped index by identity. An unselected gear is selected
            // optimistically, with animation, before its command is queued. Tapping the
            // already-selected gear opens the edit dialog instead. deviceStatus is the one
            // captured by this enable call.
            temperatureView.setOnClickListener(v -> {
                int clickedIndex = -1;
                for (int i = 0; i < mTemperatureViews.length; i++) {
                    if (mTemperatureViews[i] == v) {
                        clickedIndex = i;
                        break;
                    }
                }

                if (!v.isSelected()) {
                    showCurrentTemperatureIndex(clickedIndex, true);
                    CeilLightContainer.this.setDeviceTemperature(deviceStatus, clickedIndex);
                } else {
                    CeilLightContainer.this.showEditTemperatureGearDialog(deviceStatus, clickedIndex);
                }
            });
        }

        mDeviceSwitch.setEnabled(true);
        mDeviceSwitch.setAlpha(1f);
        // setLightSwitchUiState skips when the switch's tag already holds this state, so repeated
        // enables don't replay the animation.
        setLightSwitchUiState(deviceStatus.switchOn, false);
        // The command is sent only when the UI state actually changed. A click during the same
        // state is ignored.
        mDeviceSwitch.setOnClickListener(v -> {
            final boolean on = !mDeviceSwitch.isActivated();
            if (setLightSwitchUiState(on, true)) {
                CeilLightContainer.this.setDeviceSwitchStatus(deviceStatus, on);
            }
        });

        mTimerLayout.setEnabled(true);
        mTimerLayout.setAlpha(1f);
        // Restarts or clears the countdown from the current status.
        updateTimerState(deviceStatus);
    }

    /**
     * Returns without touching the UI if no status has loaded. The seek bar still shows the last
     * reported brightness, just disabled.
     */
    private void onSetDeviceStatusDisable(int reason) {

        Log.i(TAG, "onSetDeviceStatusDisable: " + stateToString(reason));

        final DeviceStatus deviceStatus = mDeviceStatus;
        if (deviceStatus == null) {
            return;
        }
        final int brightness    = (int) deviceStatus.userBrightness;
        final DeviceConfigBean deviceConfig = this.mConfig;

        mSeekBar.setProgress(Math.max(brightness,         deviceConfig != null ? deviceConfig.minUserBrightness : 1));
        mSeekBar.setEnabled(false);
        mSeeKBarBrightView.setImageResource(R.drawable.ic_seekbar_bright_disable);

        // When switched off, the switch stays clickable but can only turn the light on. For other
        // reasons it is disabled and dimmed to 0.3.
        if (reason == STATE_DEVICE_SWITCH_OFF) {
            mDeviceSwitch.setEnabled(true);
            mDeviceSwitch.setAlpha(1f);
            setLightSwitchUiState(false, false);
            mDeviceSwitch.setOnClickListener(v -> {
                if (CeilLightContainer.this.setLightSwitchUiState(true, true)) {
                    CeilLightContainer.this.setDeviceSwitchStatus(deviceStatus, true);
                }
            });
        } else {
            mDeviceSwitch.setEnabled(false);
            mDeviceSwitch.setAlpha(0.3f);
            setLightSwitchUiState(false, false);
        }

        // The countdown keeps running for switch-off. Otherwise it is cancelled, its text cleared
        // and the timer row dimmed to 0.4.
        if (reason == STATE_DEVICE_SWITCH_OFF
                || reason == STATE_OK) {
            updateTimerState(deviceStatus);
        } else {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            mTimerLayout.setEnabled(false);
            mTimerLayout.setAlpha(0.4f);
            mTvTimerCountDown.setText(null);
        }

        // Disabling also deselects all gears, which hides the selection ring state.
        for (final View temperatureView : mTemperatureViews) {
            temperatureView.setEnabled(false);
            temperatureView.setSelected(false);
        }

        // NOT_CONNECTED and any unknown code fall back to the generic disabled text.
        if (reason == STATE_DEVICE_SWITCH_OFF){
            mStateView.setText(R.string.device_is_off);
        } else if (reason == STATE_NO_NETWORK){
            mStateView.setText(R.string.mobile_no_network);
        } else if (reason == STATE_DEVICE_DISCONNECTED){
            mStateView.setText(R.string.device_is_offline);
        } else if (reason == STATE_DEVICE_RESETED){
            mStateView.setText(R.string.device_is_reset);
        } else {
            mStateView.setText(R.string.device_disable);
        }
    }

    /**
     * Code 0 is success. On failure the switch is put back to deviceStatus.switchOn without
     * animation. The forced update then rebuilds the whole UI from mDeviceStatus.
     */
    public void onSetDeviceSwitchResult(DeviceStatus deviceStatus, boolean on, Integer code) {
        if (code == 0) {
            Log.i(TAG, "setDeviceSwitchStatus succeed. to " + on);
        } else {
            Log.e(TAG, "setDeviceSwitchStatus to " + on + " failed!");
            showErrorTip(code);
            setLightSwitchUiState(deviceStatus.switchOn, false);
        }
        updateShowState(true);
    }

    /**
     * The switch's tag stores the last applied state. The method returns false when there is no
     * activity or the state is unchanged. It returns true only after applying a new state, which
     * callers take as permission to send the command.
     */
    private boolean setLightSwitchUiState(boolean activated, boolean anim) {
        if (getActivity() == null) return false;
        Log.i(TAG, "setLightSwitchUiState : on = "
                + activated + ", anim = " + anim);
        final Object oldState = mDeviceSwitch.getTag();
        if (oldState instanceof Boolean && (boolean) oldState == (activated)) {
            Log.i(TAG, "setLightSwitchUiState : skip same state");
            return false;
        }
        mDeviceSwitch.setTag(activated);
        mDeviceSwitch.setActivated(activated);
        // findViewWithTag yields null for a missing child, and the animation loop skips those
        // entries.
        final ImageView[] temperatureViews = new ImageView[3];
        final ImageView[] ringViews        = new ImageView[3];
        final ImageView[] editViews        = new ImageView[3];

        for (int i = 0; i < mTemperatureViews.length; i++) {
            final View view = mTemperatureViews[i];
            view.setEnabled(activated);
            ringViews[i] = view.findViewWithTag("tag_ring_view");
            temperatureViews[i] = view.findViewWithTag("tag_temperature_view");
            editViews[i] = view.findViewWithTag("tag_temp_edit_view");
        }

        // A zero duration with fillAfter jumps straight to the end state. Non-animated calls use
        // this to set the look immediately.
        final int duration = anim ? 300 : 0;

        final Animation ringAnim;
        final Animation tempAnim;
        final Animation editAnim;

        // Turning on grows the gear icons from 25% to full size around their centre. Turning off
        // shrinks them to 25%. Rings and edit icons use 10% instead.
        if (activated) {
            tempAnim = new ScaleAnimation(0.25f, 1f, 0.25f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            tempAnim = new ScaleAnimation(1f, 0.25f, 1f, 0.25f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        // fillAfter keeps the final scale after the animation ends, so the off state stays shrunk.
        tempAnim.setFillAfter(true);
        tempAnim.setDuration(duration);

        if (activated) {
            ringAnim = new ScaleAnimation(0.1f, 1f, 0.1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            ringAnim = new ScaleAnimation(1f, 0.1f, 1f, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        }
        ringAnim.setFillAfter(true);
        ringAnim.setDuration(duration);

        final ScaleAnimation editScaleAnim;
        if (activated) {
            editScaleAnim = new ScaleAnimation(0.1f, 1f, 0.1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            editScaleAnim = new ScaleAnimation(1f, 0.1f, 1f, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        }
        final AlphaAnimation editAlphaAnim;
        if (activated) {
            editAlphaAnim = new AlphaAnimation(0f, 1f);
        } else {
            editAlphaAnim = new AlphaAnimation(1f, 0f);
        }
        // The set's duration is applied to both children, so the scale and the fade of the edit
        // icon run together.
        editAnim = new AnimationSet(true);
        ((AnimationSet) editAnim).addAnimation(editScaleAnim);
        ((AnimationSet) editAnim).addAnimation(editAlphaAnim);
        editAnim.setFillAfter(true);
        editAnim.setDuration(duration);

        for (int i = 0; i < 3; i++) {
            final ImageView temperatureView = temperatureViews[i];
            if (temperatureView != null) {
                temperatureView.startAnimation(tempAnim);
                Drawable drawable = temperatureView.getDrawable();
                // Off plays the drawable's transition to its second layer over the same duration.
                // On resets it to the first layer instantly.
                if (drawable instanceof TransitionDrawable) {
                    if (activated) {
                        ((TransitionDrawable) drawable).resetTransition();
                    } else {
                        ((TransitionDrawable) drawable).startTransition(duration);
                    }
                }
            }

            final View ringView = ringViews[i];
            if (ringView != null) {
                ringView.startAnimation(ringAnim);
            }

            final View editView = editViews[i];
            // Hidden edit icons are left alone. The same animation objects are shared by all three
            // buttons.
            if (editView != null && editView.getVisibility() == View.VISIBLE) {
                editView.startAnimation(editAnim);
            }
        }
        return true;
    }

    /**
     * Any pending toast is cancelled first, so only the last result within 500 ms is shown. A
     * success code only cancels. Failures are delivered on the Android main thread after the
     * delay.
     */
    private void delayToastBrightnessError(int code) {
        removeToastBrightnessError();
        if (code != 0) {
            Log.i(TAG, "delayToastBrightnessError start");
            mToastBrightnessErrorRun = Observable.timer(500, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(tick -> {
                Log.i(TAG, "delayToastBrightnessError do");
                onToastBrightnessError(code);
            });
        }
    }

    /**
     * The field is cleared before unsubscribing, so a later call never sees a subscription that is
     * already cancelled.
     */
    private void removeToastBrightnessError() {
        Subscription run = mToastBrightnessErrorRun;
        mToastBrightnessErrorRun = null;
        if (run != null) {
            run.unsubscribe();
        }
    }

    /**
     * Moves the bar back to the device's reported brightness, floored at the minimum, only while
     * the bar is enabled and a status exists. The error tip is shown either way.
     */
    private void onToastBrightnessError(int code) {
        final DeviceStatus deviceStatus = mDeviceStatus;
        if (mSeekBar.isEnabled() && deviceStatus != null) {
            final int brightness = (int) deviceStatus.userBrightness;
            Log.w(TAG, "onToastBrightnessError. Reset brightness Succeed. To " + brightness);
            mSeekBar.setProgress(Math.max(brightness,          mConfig != null ? mConfig.minUserBrightness : 1));
            mStateView.setText(mStateView.getContext().getString(R.string.brightness_value, String.valueOf(brightness)));
        } else {
            Log.w(TAG, "onToastBrightnessError. Reset brightness Failed: ." +
                    " SeekBar.enable=" + mSeekBar.isEnabled() +
                    ", deviceStatus=" + deviceStatus);
        }

        showErrorTip(code);
    }

    /**
     * Selects the view at tDIndex and deselects the rest. Only the selected button's edit icon is
     * opaque. Buttons missing a ring or edit child are skipped entirely. An index of -1 deselects
     * everything and uses the default seek bar drawable.
     */
    private void showCurrentTemperatureIndex(int tDIndex, boolean startTempRingAnim) {
        final View[] allTemperatures = this.mTemperatureViews;
        for (int i = 0; i < allTemperatures.length; i++) {
            final View view = allTemperatures[i];
            final ImageView ringView = view.findViewWithTag("tag_ring_view");
            final ImageView editView = view.findViewWithTag("tag_temp_edit_view");
            if (ringView == null || editView == null) continue;
            final boolean selected = i == tDIndex;
            view.setSelected(selected);
            ringView.setSelected(selected);
            editView.setAlpha(selected ? 1 : 0);

            // The bounce scales the ring from 10% to 102% over 100 ms, then settles from 102% to
            // 100% starting at 100 ms, for 200 ms in total.
            if (selected && startTempRingAnim && !mRingViewAnimationRunning) {
                ScaleAnimation animation1 = new ScaleAnimation(0.1f, 1.02f, 0.1f, 1.02f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation1.setFillAfter(true);
                animation1.setDuration(100);

                ScaleAnimation animation2 = new ScaleAnimation(1.02f, 1f, 1.02f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation2.setFillAfter(true);
                animation2.setDuration(100);
                animation2.setStartOffset(100);

                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(animation1);
                animationSet.addAnimation(animation2);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mRingViewAnimationRunning = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRingViewAnimationRunning = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                ringView.startAnimation(animationSet);
            }
        }

        // The bar's tint follows the gear: index 1 and 2 have their own drawables, and any other
        // index uses the default.
        int seekBarTempDrawable = R.drawable.device_brightness_seekbar;
        if (tDIndex == 1) {
            seekBarTempDrawable = R.drawable.device_brightness_seekbar_2;
        } else if (tDIndex == 2) {
            seekBarTempDrawable = R.drawable.device_brightness_seekbar_3;
        }
        mSeekBar.setProgressDrawableResource(seekBarTempDrawable);
    }

    private void dismissColorTemperatureDialog() {
        if (mColorTemperatureDialog != null) {
            mColorTemperatureDialog.dismiss();
            mColorTemperatureDialog = null;
        }
    }

    /**
     * Any open dialog is replaced. The gear's current value is read before opening, for logging in
     * the result. The dialog gets mCurTemperature, the temperature captured at the last enable,
     * and reports through a one-shot callback from mLivedRef.
     */
    private void showEditTemperatureGearDialog(DeviceStatus deviceStatus, int index) {
        if (mColorTemperatureDialog != null) {
            mColorTemperatureDialog.dismiss();
            mColorTemperatureDialog = null;
        }

        final int originGearTemperature = deviceStatus.temperatureGears[index];
        this.mColorTemperatureDialog = DeviceColorTemperatureDialog.show(getActivity(), CeilLightContainer.this.mDeviceId, index,
                this.mCurTemperature, true, mLivedRef.createOneshotAction2((activity, code, newValue) ->
                        onColorTemperatureAdjustDone(originGearTemperature, index,
                                code, newValue)));
    }

    /**
     * The field is cleared because the dialog has finished. Per the log texts, -1 is unknown, 0 is
     * unchanged and 1 is new. Only 1 moves the selection, and the bounce plays only if a different
     * gear becomes selected.
     */
    private void onColorTemperatureAdjustDone(int originGearTemperature,
                                              int index /* index of this temperature button */,
                                              int code,
                                              int newTemperature) {
        mColorTemperatureDialog = null;
        if (code == -1) {
            Log.w(TAG, "Result=RESULT_UNKNOWN. Adjust temperature failed. editTempIndex=" + index);
        } else if (code == 0) {
            Log.i(TAG, "Result=RESULT_UNCHANGED. editTempIndex=" + index);
        } else if (code == 1) {
            Log.i(TAG, "Result=RESULT_NEW. Change editTempIndex to " + index
                    + ", newValue="+ newTemperature + ", originGearTemperature=" + originGearTemperature);

            final boolean animation = mTemperatureIndex != index;
            mTemperatureIndex = index;
            showCurrentTemperatureIndex(index, animation);
        }
    }

    /**
     * The queue is built once with a gap read from SharedUtil, defaulting to 500 ms. Its onExecute
     * keeps the queueRef, lastCmdTime and deviceStatus of the call that created it. The reference
     * is set before add, so the first command's callback can reach the queue.
     */
    private void setDeviceSwitchStatus(DeviceStatus deviceStatus, boolean on) {
        final AtomicReference<CommandQueue<?>> queueRef = new AtomicReference<>();
        final AtomicLong lastCmdTime = new AtomicLong();
        if (this.mSwitchCmdQueue == null) {
            final long timeGap = SharedUtil.getLong("cmd_switch_time_gap", 500);
            this.mSwitchCmdQueue = new CommandQueue<Integer>(timeGap) {
                @Override
                protected void onExecute(Integer command, Integer extra) {

                    final long now = SystemClock.elapsedRealtime();
                    // lastCmdTime starts at 0, so the first logged gap is the whole elapsed
                    // realtime. The value is used only for logging.
                    final long sinceLast = now - lastCmdTime.getAndSet(now);

                    final boolean bSwitch = command != 0;

                    Log.i(TAG, "start setDeviceSwitchStatus to " + bSwitch + ", sinceLast=" + sinceLast);
                    DeviceManager.setDeviceSwitchStatus(TAG, CeilLightContainer.this.mDeviceId, bSwitch,
                            mLivedRef.createOneshotAction1((activity, code) -> {
                        // Handles the result first, then calls onExecuteDone so the queue can run
                        // its next command.
                        CeilLightContainer.this.onSetDeviceSwitchResult(deviceStatus, bSwitch, code);
                        //noinspection unchecked
                        final CommandQueue<Integer> queue = (CommandQueue<Integer>) queueRef.get();
                        if (queue != null) queue.onExecuteDone();
                    }));
                }
            };
        }
        Log.i(TAG, "setDeviceSwitchStatus addToCmdQueue on=" + on);
        queueRef.set(mSwitchCmdQueue);
        this.mSwitchCmdQueue.add(on ? 1 : 0);
    }

    private void setDeviceTemperature(DeviceStatus deviceStatus, int gearIndex) {
        final AtomicReference<CommandQueue<?>> queueRef = new AtomicReference<>();
        final AtomicLong lastCmdTime = new AtomicLong();

        if (this.mTemperatureCmdQueue == null) {
            final long timeGap = SharedUtil.getLong("cmd_select_temperature_time_gap", 500);
            // Same pattern as the switch queue. The command is a gear index, looked up in the
            // latest loaded status's temperatureGears when it runs, and the next command waits for
            // onExecuteDone.
            this.mTemperatureCmdQueue = new CommandQueue<Integer>(timeGap) {
                @Override
                protected void onExecute(Integer command, Integer extra) {
                    final long now = SystemClock.elapsedRealtime();
                    final long sinceLast = now - lastCmdTime.getAndSet(now);

                    final int setTo = command;
                    // Prefers the latest loaded status, so edited gear values are used. Example:
                    // gear index 2 with gears [2700, 4000, 5700] sends 5700 along with index 2.
                    final DeviceStatus curStatus = mDeviceStatus != null ? mDeviceStatus : deviceStatus;
                    final int newTemperature = curStatus.temperatureGears[setTo];

                    Log.i(TAG, "start setDeviceTemperature with gearIndex " + setTo + ", to temperature " + newTemperature
                            + ", sinceLast=" + sinceLast);
                    DeviceManager.setDeviceTemperature(TAG, CeilLightContainer.this.mDeviceId, newTemperature, setTo,
                            mLivedRef.createOneshotAction1((activity, code) -> {
                        CeilLightContainer.this.onSetDeviceTemperatureResult(setTo, code);
                        //noinspection unchecked
                        final CommandQueue<Integer> queue = (CommandQueue<Integer>) queueRef.get();
                        if (queue != null) queue.onExecuteDone();
                    }));
                }
            };
        }

        Log.i(TAG, "setDeviceTemperature addToCmdQueue gearIndex=" + gearIndex);
        queueRef.set(mTemperatureCmdQueue);
        this.mTemperatureCmdQueue.add(gearIndex);
    }

    /**
     * Success records the index as confirmed. Failure moves the optimistic selection back to the
     * last confirmed gear and shows the tip.
     */
    private void onSetDeviceTemperatureResult(int setTo, Integer result) {
        final int code = result.intValue();
        if (code == 0) {
            Log.i(TAG, "setDeviceTemperature succeed. gearIndex=" + setTo);
            mTemperatureIndex = setTo;
        } else {
            Log.e(TAG, "setDeviceTemperature failed. gearIndex=" + setTo);
            showCurrentTemperatureIndex(this.mTemperatureIndex, false);
            showErrorTip(code);
        }
    }

    /**
     * A non-zero code restores previousIndex as both the confirmed and the shown gear, without
     * animation.
     */
    private void onResetTemperatureResult(Integer result, int setTo, int previousIndex) {
        final int code = result.intValue();
        if (code != 0) {
            Log.i(TAG, "resetDeviceTemperatureAndGear failed. RESET to oldIndex: " + previousIndex);
            showErrorTip(code);

            mTemperatureIndex = previousIndex;
            showCurrentTemperatureIndex(previousIndex, false);
        } else {
            Log.i(TAG, "resetDeviceTemperatureAndGear succeed.");
        }
    }

    /**
     * The brightness queue is created once without a time gap. Each call clears the recorded
     * result before queueing, so a release before this value's result arrives won't toast an older
     * outcome.
     */
    private void setDeviceBrightness(int brightness) {
        final AtomicLong lastCmdTime = new AtomicLong();

        if (this.mBrightnessCmdQueue == null) {
            this.mBrightnessCmdQueue = new RepeatTaskQueue<Integer>() {
                @Override
                protected void onExecute(Integer command, Integer extra) {
                    final long now = SystemClock.elapsedRealtime();
                    final long sinceLast = now - lastCmdTime.getAndSet(now);

                    final int setTo = command;
                    Log.i(TAG, "start setDeviceBrightness to " + setTo + ", sinceLast=" + sinceLast);
                    // now is passed through so onBrightnessResult can log how long the request
                    // took.
                    LightDeviceManager.setBrightness(TAG, CeilLightContainer.this.mDeviceId, setTo, false,
                            mLivedRef.createOneshotAction1(
                            (activity, code) -> onBrightnessResult(setTo, now, activity, code)));
                }

                private void onBrightnessResult(int setTo, long start, BaseControlActivity activity, Integer code) {

                    CeilLightContainer.this.onSetBrightnessResult(setTo, code);
                    final long cost = SystemClock.elapsedRealtime() - start;
                    Log.i("RepeatTaskQueue", "task cost: " + cost + " ms");
                }
            };
        }

        Log.i(TAG, "setDeviceBrightness addToCmdQueue value=" + brightness);
        mLastSetBrightnessResult = null;
        this.mBrightnessCmdQueue.add(brightness);
    }

    /**
     * Success is recorded too. When no drag is active, code 0 cancels any pending toast and a
     * failure schedules one.
     */
    private void onSetBrightnessResult(int brightness, int code) {
        mLastSetBrightnessResult = code;
        if (code == 0) {
            Log.i(TAG, "setDeviceBrightness succeed.");
        } else {
            Log.i(TAG, "setDeviceBrightness failed.");
        }
        if (!mTouchingBrightnessBar) {
            delayToastBrightnessError(code);
        }
    }

    /**
     * The old countdown is cancelled but the field is kept, since the early returns below leave it
     * as it is.
     */
    private void updateTimerState(DeviceStatus deviceStatus) {

        if (mTimer != null) {
            mTimer.cancel();
        }

        // STARTED runs a live countdown. PAUSED shows a fixed remaining time. Any other state
        // clears the text.
        if (deviceStatus.timerState == TimerState.STARTED) {
            // Remaining seconds are the end stamp minus now, both in seconds.
            // Anything at or below 0, or at or above 4 * 60 * 60 = 14400 (four hours), returns
            // early. That leaves the countdown text as it was, and no new timer is started.
            final Long stamp = deviceStatus.timerEndStamp - System.currentTimeMillis() / 1000;
            final int remainSeconds = stamp.intValue();
            if (remainSeconds <= 0 || remainSeconds >= 4 * 60 * 60) {
                return;
            } else {
                // Each tick rewrites the text. When the countdown finishes, the text and the timer
                // field are cleared.
                mTimer = new CountDownTimer() {
                    @Override
                    public void onFinish() {
                        mTvTimerCountDown.setText(null);
                        mTimer = null;
                    }

                    @Override
                    public void onTick(int remainSeconds) {
                        mTvTimerCountDown.setText(TimeUtil.formatTime(remainSeconds));
                    }
                };
                mTimer.start(remainSeconds);
            }
        } else if (deviceStatus.timerState == TimerState.PAUSED){
            // A paused timer's remaining time is the end stamp minus the pause stamp. Example: end
            // 1000 and pause 700 give 300 seconds, shown once with no timer. Values outside (0,
            // 14400) return early and leave the text unchanged.
            final Long stamp = deviceStatus.timerEndStamp - deviceStatus.timerPauseStamp;
            final int remainSeconds = stamp.intValue();
            if (remainSeconds <= 0 || remainSeconds >= 4 * 60 * 60) {
                return;
            } else {
                mTvTimerCountDown.setText(TimeUtil.formatTime(remainSeconds));
            }
        } else {
            mTvTimerCountDown.setText(null);
        }
    }
}
