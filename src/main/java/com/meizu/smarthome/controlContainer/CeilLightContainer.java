/*
 * Drives the detail screen of a ceiling light: a vertical brightness seek bar, three
 * colour-temperature gear buttons and an on/off switch. Each time device info, device status or
 * the network changes, the container works out one display state and either binds the controls
 * with live listeners or disables them and shows a reason. User actions pass into three command
 * queues, which call DeviceManager and route each result back through mLivedRef to a result
 * handler on the container. A failed command puts the control back to the value last loaded or
 * last confirmed, and shows an error tip. A brightness error tip is held back while the user is
 * dragging the seek bar, and it is shown 500 ms after the drag ends.
 */
package com.meizu.smarthome.controlContainer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meizu.common.widget.VerticalSeekBar;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.dialog.DeviceColorTemperatureDialog;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.UsageStats;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.CommandQueue;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.RepeatTaskQueue;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.util.SimpleOnVerSeekBarChangeListener;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscription;

/**
 * The mShowState field keeps the last state that was applied, so the controls are only rebuilt
 * when the computed state changes or when a caller forces it.
 */
@SuppressLint("LogNotTimber")
public class CeilLightContainer extends BaseControlContainer {
    public static final String TAG = "SM_CeilLightContainer";

    /**
     * The value is true, so the gear is chosen as the one closest to the reported temperature, and
     * the exact-match branch in onSetDeviceStatusEnable is never taken.
     */
    private static final Boolean NEAREST_TEMPERATURE_AS_INDEX = true;

    /**
     * The display states come from showWhichState; STATE_OK binds the controls and every other
     * value disables them with its own message.
     */
    private static final int STATE_OK = 0;
    private static final int STATE_NO_NETWORK = 1;
    private static final int STATE_DEVICE_DISCONNECTED = 2;
    private static final int STATE_DEVICE_SWITCH_OFF = 3;
    private static final int STATE_DEVICE_UNKNOWN = 4;
    private static final int STATE_DEVICE_RESET = 5;

    /**
     * The switch and temperature queues are created on first use with a time gap; the brightness
     * queue is a RepeatTaskQueue instead.
     */
    private CommandQueue<Integer> mTemperatureCmdQueue;
    private CommandQueue<Integer> mSwitchCmdQueue;
    private RepeatTaskQueue mBrightnessCmdQueue;

    private final LivedRef<CeilLightContainer> mLivedRef = new LivedRef<>(this);

    private TextView mDeviceNameView;
    private TextView mStateView;
    private VerticalSeekBar mSeekBar;
    private ImageView mSeeKBarBrightView;
    /**
     * Array slots 0 to 2 match temperature gear indexes 0 to 2, and click handlers find their
     * index by looking for the view in this array.
     */
    private final ImageView[] mTemperatureViews = new ImageView[3];
    private ImageView mDeviceSwitch;
    /**
     * While this is true a finished brightness command only records its result, and
     * onStopTrackingTouch shows the tip afterwards.
     */
    private boolean mTouchingBrightnessBar;
    /**
     * The pending delayed error tip; it is cancelled before a new one is scheduled and when a drag
     * starts.
     */
    private Subscription mToastBrightnessErrorRun;
    /**
     * Set to null when each brightness command is queued and filled in by onSetBrightnessResult,
     * so a null value means no result has come back since the last drag step.
     */
    private Integer mLastSetBrightnessResult;

    private Dialog mColorTemperatureDialog;
    /**
     * The gear that is last confirmed or currently selected; a failed temperature command shows
     * this index again.
     */
    private int mTemperatureIndex;
    /**
     * Starts at -1, which matches no state, so the first updateShowState call always applies a
     * state.
     */
    private int mShowState = -1;

    // lifecycle
    @Override
    protected View onCreate(ViewGroup rootView) {
        View root = LayoutInflater.from(rootView.getContext()).inflate(R.layout.activity_device_detail, rootView, true);

        mDeviceNameView = root.findViewById(R.id.device_name);
        mStateView = root.findViewById(R.id.device_state);
        mSeekBar = root.findViewById(R.id.seekbar);
        mSeeKBarBrightView = root.findViewById(R.id.iv_seekbar_bright);
        mTemperatureViews[0] = root.findViewById(R.id.color_temperature_1);
        mTemperatureViews[1] = root.findViewById(R.id.color_temperature_2);
        mTemperatureViews[2] = root.findViewById(R.id.color_temperature_3);
        mDeviceSwitch = root.findViewById(R.id.device_switch);

        View colorTemperatureLayout = root.findViewById(R.id.layout_color_temperature);
        // INVISIBLE rather than GONE, so the temperature row still takes up its space in the
        // layout when the device type has no temperature support.
        colorTemperatureLayout.setVisibility(DeviceManager.supportTemperature(mIotName,mDeviceType) ?  View.VISIBLE :View.INVISIBLE);
        return root;
    }

    @Override
    protected void onDeviceInfoLoaded() {
        if (mDeviceInfo != null) {
            mDeviceNameView.setText(mDeviceInfo.deviceName);
        }
        // Not forced, so when the computed state is unchanged the bound controls stay as they are.
        updateShowState(false);
    }

    @Override
    protected void onDeviceStatusLoaded() {
        updateShowState(false);
    }

    @Override
    protected void onNetworkChanged() {
        // The activity is checked before showWhichState runs, because showWhichState calls
        // getActivity().getApplication().
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        updateShowState(false);
    }

    /**
     * With force set to true the controls are rebuilt even when the state is unchanged;
     * onSetDeviceSwitchResult uses this so the views reflect mDeviceStatus after a switch command.
     */
    private void updateShowState(boolean force) {
        final int state = showWhichState();
        if (mShowState == state && !force) {
            return;
        }
        mShowState = state;
        if (mShowState == STATE_OK) {
            onSetDeviceStatusEnable(state);
        } else {
            onSetDeviceStatusDisable(state);
        }
    }

    /**
     * The checks run in priority order: no network comes first, then reset, then disconnected when
     * info exists but status is missing or offline, then on or off. For example, with the network
     * up, info loaded and status null, the result is STATE_DEVICE_DISCONNECTED.
     */
    private int showWhichState() {
        final DeviceStatus status = mDeviceStatus;
        final DeviceInfo deviceInfo = mDeviceInfo;
        if (!NetWorkUtil.isNetworkAvailable(getActivity().getApplication())) {
            // 移动设备无网络
            return STATE_NO_NETWORK;
        } else if (status != null && status.deviceReset) {
            // 设备恢复出厂状态，即重置
            return STATE_DEVICE_RESET;
        } else if (deviceInfo != null && (status == null || !status.connectState)) {
            // 设备已经下线或离线
            return STATE_DEVICE_DISCONNECTED;
        } else if (status != null && status.connectState) {
            if (!status.switchOn) {
                // 灯关闭
                return STATE_DEVICE_SWITCH_OFF;
            } else {
                // 在线，可以正常操作
                return STATE_OK;
            }
        }
        // 未知（没获取到设备信息，且设备状态未显示在线）
        return STATE_DEVICE_UNKNOWN;
    }

    // bind or enable
    private void onSetDeviceStatusEnable(int showState) {
        Log.i(TAG, "onSetDeviceStatusEnable.");
        DeviceStatus status = mDeviceStatus;
        DeviceConfigBean config = mConfig;
        // Without a loaded status nothing is bound, and the controls keep their previous state.
        if (status == null) return;

        // When no config is loaded, the brightness range falls back to 1..100.
        final int maxBrightness = (config != null) ? config.maxUserBrightness : 100;
        final int minBrightness = (config != null) ? config.minUserBrightness : 1;
        int deviceTemperature = status.temperature;
        final int[] temperatureGears = status.temperatureGears;
        final int curTemperatureIndex;
        if (NEAREST_TEMPERATURE_AS_INDEX) {
            int minIndex = 0;
            final List<Integer> minDiffTemperatures = new ArrayList<>();

            int minDiffTemperature = Integer.MAX_VALUE;
            // Keeps every index that has the smallest distance. For example, gears {2700, 4000,
            // 6500} with a temperature of 3000 give diffs 300, 1000 and 3500, so index 0 is
            // chosen; if the temperature is 4000 and two gears are 4000, it is a tie and
            // lastGearIndex is used.
            final int count = temperatureGears.length;
            for (int i = 0; i < count; ++i) {
                int diff = Math.abs(temperatureGears[i] - deviceTemperature);
                if (diff < minDiffTemperature) {
                    minDiffTemperatures.clear();
                    minDiffTemperatures.add(i);
                    minDiffTemperature = diff;
                } else if (diff == minDiffTemperature) {
                    minDiffTemperatures.add(i);
                }
            }
            // 中间的灯会和两边的灯色温相等
            if (minDiffTemperatures.size() == 1) {
                minIndex = minDiffTemperatures.get(0);
            } else if (minDiffTemperatures.size() > 1) {
                // 多个相等则取上次选中的
                minIndex = status.lastGearIndex;
            }
            curTemperatureIndex = minIndex;
        } else {
            // 如果设备搜不到设备的色温，就用用户上一次指定的
            mTemperatureIndex = ArrayUtil.indexOf(temperatureGears, deviceTemperature);
            // Falls back to the last gear chosen by the user when the reported temperature matches
            // no gear exactly.
            if (mTemperatureIndex < 0 || mTemperatureIndex >= temperatureGears.length) {
                mTemperatureIndex = status.lastGearIndex;
            }
            curTemperatureIndex = mTemperatureIndex;
        }
        // The chosen index is clamped into 0..length-1, so a lastGearIndex outside the array still
        // selects a real gear.
        mTemperatureIndex = Math.min(Math.max(curTemperatureIndex, 0), temperatureGears.length - 1);

        final int seekBarBrightness = status.userBrightness;
        // SEEK BAR
        mSeekBar.setEnabled(true);
        mSeeKBarBrightView.setImageResource(R.drawable.ic_seekbar_bright_enable);
        mStateView.setText(mStateView.getContext().getString(R.string.brightness_value, String.valueOf(seekBarBrightness)));
        // The seek bar works from zero, so progress equals brightness minus the minimum. For
        // example, with a range of 1..100 the max is 99, and a brightness of 50 shows as progress
        // 49.
        mSeekBar.setMax(maxBrightness - minBrightness);
        mSeekBar.setKeyProgressIncrement(0);
        // set a different value first so the following setProgress always changes the progress
        mSeekBar.setProgress(seekBarBrightness - minBrightness == 0 ? 1 : 0);
        mSeekBar.setProgress(seekBarBrightness - minBrightness);
        // A new listener is set on each binding, so it uses the minBrightness of the config that
        // is current at this point.
        mSeekBar.setOnSeekBarChangeListener(new SimpleOnVerSeekBarChangeListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The minimum is added back so that the value sent to the device is real
                    // brightness; a drag to progress 49 with minimum 1 sends 50.
                    progress += minBrightness;
                    mStateView.setText(mStateView.getContext().getString(R.string.brightness_value, String.valueOf(progress)));
                    setDeviceBrightness(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(VerticalSeekBar seekBar) {
                Log.i(TAG, "onStartTrackingTouch");
                // Marks the drag and cancels any error tip waiting to show, so it does not reset
                // the bar under the user's finger.
                mTouchingBrightnessBar = true;
                removeToastBrightnessError();
            }

            @Override
            public void onStopTrackingTouch(VerticalSeekBar seekBar) {
                Log.i(TAG, "onStopTrackingTouch");
                mTouchingBrightnessBar = false;
                // Only a result that arrived during the drag is shown now; a null value means the
                // last command is still pending, and onSetBrightnessResult will handle it.
                Integer result = mLastSetBrightnessResult;
                if (result != null) {
                    delayToastBrightnessError(result);
                }
            }
        });

        // TEMPERATURE VIEWS
        showCurrentTemperatureIndex(mTemperatureIndex);

        // When the controls are disabled these listeners stay attached, but disabled views do not
        // perform clicks.
        for (final ImageView view : mTemperatureViews) {
            view.setEnabled(true);
            view.setOnClickListener(v -> {
                // index of the clicked view
                int index = -1;
                for (int i = 0; i < mTemperatureViews.length; i++) {
                    ImageView it = mTemperatureViews[i];
                    if (it == v) {
                        index = i;
                        break;
                    }
                }

                // Clicking the gear that is already selected sends nothing. Otherwise the new
                // selection is shown right away, before the device replies.
                if (!v.isSelected()) {
                    showCurrentTemperatureIndex(index);
                    setDeviceTemperature(status, index);
                }
            });

            view.setOnLongClickListener(v -> {
                // index of the long-clicked view
                int index = -1;
                for (int i = 0; i < mTemperatureViews.length; i++) {
                    ImageView it = mTemperatureViews[i];
                    if (it == v) {
                        index = i;
                        break;
                    }
                }

                // A long click opens the gear editor for that gear instead of selecting it.
                UsageStats.onActionLongClickGear();
                showEditTemperatureGearDialog(status, index);
                return true;
            });
        }

        // SWITCH
        mDeviceSwitch.setEnabled(true);
        mDeviceSwitch.setAlpha(1);
        mDeviceSwitch.setActivated(status.switchOn);
        mDeviceSwitch.setOnClickListener(v -> {
            // The switch view flips at once, and it is flipped back in onSetDeviceSwitchResult if
            // the command fails.
            boolean on = !mDeviceSwitch.isActivated();
            mDeviceSwitch.setActivated(on);
            setDeviceSwitchStatus(status, on);
        });
    }

    // action - SWITCH
    private void setDeviceSwitchStatus(DeviceStatus status, boolean newSwitch) {
        // The queue and its callbacks are built only on the first call, and they keep that call's
        // queueRef, lastTimeMs and status; queueRef is set before the first command is added, so
        // the result callback can reach the queue.
        final AtomicReference<CommandQueue<Integer>> queueRef = new AtomicReference<>();
        final AtomicLong lastTimeMs = new AtomicLong();

        if (mSwitchCmdQueue == null) {
            long defaultTimeGap = 500;
            defaultTimeGap = SharedUtil.getLong("cmd_switch_time_gap", defaultTimeGap);
            // The time gap comes from SharedUtil under its key, with 500 passed as the default.
            mSwitchCmdQueue = new CommandQueue<Integer>(defaultTimeGap) {
                @Override
                protected void onExecute(Integer executeValue, Integer previousExecuteValue) {
                    executeSetSwitch(executeValue, previousExecuteValue);
                }

                protected void executeSetSwitch(Integer executeValue, Integer previousExecuteValue) {
                    // lastTimeMs is only used in the log; it starts at 0, so the first command
                    // logs the whole elapsedRealtime as sinceLast.
                    long curTimeMs = SystemClock.elapsedRealtime();
                    long lastTime = lastTimeMs.getAndSet(curTimeMs);
                    boolean on = executeValue != 0;
                    Log.i(TAG, "start setDeviceSwitchStatus to " + on + ", sinceLast=" + (curTimeMs - lastTime));

                    final boolean switchStatus = on;
                    DeviceManager.setDeviceSwitchStatus(TAG, mDeviceId, on,
                            mLivedRef.createOneshotAction1((owner, result) -> onSwitchResult(status, switchStatus, queueRef, owner, result)));
                }

                // The result handler reaches the container only through owner and calls
                // onExecuteDone after the result is handled, so the queue can go on to the next
                // command.
                private static void onSwitchResult(DeviceStatus status, boolean switchStatus, AtomicReference<CommandQueue<Integer>> queueRef,
                                                   CeilLightContainer owner, Integer result) {
                    owner.onSetDeviceSwitchResult(status, switchStatus, result);

                    CommandQueue<Integer> queue = queueRef.get();
                    if (queue != null) {
                        queue.onExecuteDone();
                    }
                }
            };
        }
        Log.i(TAG, "setDeviceSwitchStatus addToCmdQueue on=" + newSwitch);
        queueRef.set(mSwitchCmdQueue);
        mSwitchCmdQueue.add(newSwitch ? 1 : 0);
    }

    /**
     * On failure the switch view goes back to status.switchOn, and the error tip is shown. Success
     * or failure, the state is then rebuilt with force.
     */
    public void onSetDeviceSwitchResult(DeviceStatus status, boolean switchStatus, Integer result) {
        int errorCode = result;
        if (errorCode == 0) {
            Log.i(TAG, "setDeviceSwitchStatus succeed. to " + switchStatus);
            UsageStats.onReportDeviceStatus(mDeviceId);
        } else {
            Log.e(TAG, "setDeviceSwitchStatus to " + switchStatus + " failed!");
            showErrorTip(result);
            mDeviceSwitch.setActivated(status.switchOn);
        }
        updateShowState(true);
    }
    
    // action - GEAR
    private void showEditTemperatureGearDialog(DeviceStatus status, int index) {
        // Only one editor dialog is kept open at a time.
        if (mColorTemperatureDialog != null) {
            mColorTemperatureDialog.dismiss();
            mColorTemperatureDialog = null;
        }
        // The gear's temperature is read before the dialog opens and is passed along only for
        // logging in onColorTemperatureAdjustDone.
        final int temperature = status.temperatureGears[index];
        mColorTemperatureDialog = DeviceColorTemperatureDialog.show(getActivity(), mDeviceId, index, true,
                mLivedRef.createOneshotAction2((owner1, result, selectedIndex) -> {
                            owner1.onColorTemperatureAdjustDone(temperature, index, result, selectedIndex);
                        }
                ));
    }

    /**
     * The result codes handled are -1 (failed, logged only), 0 (unchanged), 1 (new value, gear
     * selected) and 2 (reset to default, gear selected, then a reset command sent). Any other code
     * only clears the dialog reference.
     */
    private void onColorTemperatureAdjustDone(int temperature, int editTempIndex, int result, int selectedIndex) {
        mColorTemperatureDialog = null;
        if (result == -1) {
            Log.w(TAG, "Result=RESULT_UNKNOWN. Adjust temperature failed. editTempIndex=" + editTempIndex);
        } else if (result == 0) {
            Log.i(TAG, "Result=RESULT_UNCHANGED. editTempIndex=" + editTempIndex);
        } else if (result == 2) {
            Log.i(TAG, "Result=RESULT_RESET_DEFAULT. Start resetDeviceTemperatureAndGear. editTempIndex=" + editTempIndex + ", newValue=" + selectedIndex + ", isCurrentIndex=" + (editTempIndex == mTemperatureIndex));
            // oldIndex is saved so that onResetTemperatureResult can restore the previous
            // selection if the device rejects the reset.
            int oldIndex = mTemperatureIndex;
            mTemperatureIndex = editTempIndex;
            showCurrentTemperatureIndex(mTemperatureIndex);
            boolean modifyShard = true;
            // If the device reports a failure, the selection set above goes back to oldIndex.
            DeviceManager.resetDeviceTemperatureGear(TAG, mDeviceId, editTempIndex, modifyShard,
                    mLivedRef.createOneshotAction1((owner, errorCode) -> owner.onResetTemperatureResult(errorCode, editTempIndex, oldIndex)));
        } else if (result == 1) {
            Log.i(TAG, "Result=RESULT_NEW. Change editTempIndex to " + editTempIndex + ", newValue=" + selectedIndex + ", originGearTemperature=" + temperature);
            // A new value only moves the selection here; no temperature command is sent from this
            // method.
            mTemperatureIndex = editTempIndex;
            showCurrentTemperatureIndex(mTemperatureIndex);
        }
    }

    /**
     * Marks one gear view as selected and changes the seek bar track to match it: index 1 and
     * index 2 have their own drawables, and index 0 or any other value gets the default one.
     */
    private void showCurrentTemperatureIndex(int selectedIndex) {
        for (int i = 0; i < mTemperatureViews.length; i++) {
            mTemperatureViews[i].setSelected(i == selectedIndex);
        }
        int seekBarDrawable;
        if (selectedIndex == 1) {
            seekBarDrawable = (R.drawable.device_brightness_seekbar_2);
        } else if (selectedIndex == 2) {
            seekBarDrawable = (R.drawable.device_brightness_seekbar_3);
        } else {
            seekBarDrawable = (R.drawable.device_brightness_seekbar);
        }
        mSeekBar.setProgressDrawableResource(seekBarDrawable);
    }

    /**
     * The oldTemperatureIndex comes from onColorTemperatureAdjustDone before it selected the
     * edited gear.
     */
    private void onResetTemperatureResult(Integer errorCode, int editTempIndex, int oldTemperatureIndex) {
        if (errorCode != 0) {
            Log.i(TAG, "resetDeviceTemperatureAndGear failed. RESET to oldIndex: " + oldTemperatureIndex);
            showErrorTip(errorCode);
            // 失败，重置到原来的色温。
            mTemperatureIndex = oldTemperatureIndex;
            showCurrentTemperatureIndex(mTemperatureIndex);
        } else {
            Log.i(TAG, "resetDeviceTemperatureAndGear succeed.");
        }
    }

    /**
     * Called from onDestroy so the dialog does not stay open after the container is gone.
     */
    private void dismissColorTemperatureDialog() {
        if (mColorTemperatureDialog != null) {
            mColorTemperatureDialog.dismiss();
            mColorTemperatureDialog = null;
        }
    }

    // action - temperature
    private void onSetDeviceTemperatureResult(int gearIndex, Integer result) {
        // Success records the new gear. Failure shows the previous mTemperatureIndex again, which
        // undoes the selection made at click time.
        int errorCode = result;
        if (errorCode == 0) {
            Log.i(TAG, "setDeviceTemperature succeed. gearIndex=" + gearIndex);
            mTemperatureIndex = gearIndex;
        } else {
            Log.e(TAG, "setDeviceTemperature failed. gearIndex=" + gearIndex);
            showCurrentTemperatureIndex(mTemperatureIndex);
            showErrorTip(result);
        }
    }

    private void setDeviceTemperature(DeviceStatus status, int gearIndex) {
        // As with the switch, queueRef and lastTimeMs are captured only on the first call; the
        // same call sets queueRef before any command runs.
        final AtomicReference<CommandQueue<Integer>> queueRef = new AtomicReference<>();
        final AtomicLong lastTimeMs = new AtomicLong();

        if (mTemperatureCmdQueue == null) {
            long defaultTimeGap = 500;
            defaultTimeGap = SharedUtil.getLong("cmd_select_temperature_time_gap", defaultTimeGap);
            // Built once, like the switch queue. The gear temperature is read from the latest
            // loaded status at the time each command runs, else from the status of the first call.
            mTemperatureCmdQueue = new CommandQueue<Integer>(defaultTimeGap) {
                @Override
                protected void onExecute(Integer executeValue, Integer previousExecuteValue) {
                    executeSetTemperature(executeValue, previousExecuteValue);
                }

                protected void executeSetTemperature(Integer executeValue, Integer previousExecuteValue) {
                    long curTimeMs = SystemClock.elapsedRealtime();
                    long lastTime = lastTimeMs.getAndSet(curTimeMs);
                    int gearIndex = executeValue;
                    // Reading the gear from mDeviceStatus at run time means the latest loaded gear
                    // values are used.
                    DeviceStatus curStatus = mDeviceStatus != null ? mDeviceStatus : status;
                    int lum = curStatus.temperatureGears[gearIndex];
                    Log.i(TAG, "start setDeviceTemperature with gearIndex " + gearIndex + ", to temperature " + lum + ", sinceLast=" + (curTimeMs - lastTime));

                    DeviceManager.setDeviceTemperature(TAG, mDeviceId, lum, gearIndex,
                            mLivedRef.createOneshotAction1((owner, result) -> onTemperatureResult(gearIndex, queueRef, owner, result)));
                }

                // Handles the result before calling onExecuteDone, so the next queued gear change
                // starts after the UI is updated.
                private static void onTemperatureResult(int gearIndex, AtomicReference<CommandQueue<Integer>> queueRef, CeilLightContainer owner, Integer result) {
                    owner.onSetDeviceTemperatureResult(gearIndex, result);

                    CommandQueue<Integer> queue = queueRef.get();
                    if (queue != null) {
                        queue.onExecuteDone();
                    }
                }
            };
        }
        Log.i(TAG, "setDeviceTemperature addToCmdQueue gearIndex=" + gearIndex);
        queueRef.set(mTemperatureCmdQueue);
        mTemperatureCmdQueue.add(gearIndex);
    }

    // action - BRIGHTNESS
    private void delayToastBrightnessError(int result) {
        removeToastBrightnessError();
        if (result != 0) {
            Log.i(TAG, "delayToastBrightnessError start");
            // The timer runs on WorkerScheduler.AndroidMain.GET, because the callback changes
            // views.
            mToastBrightnessErrorRun = Observable.timer(500, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                    .subscribe(aLong -> {
                        Log.i(TAG, "delayToastBrightnessError do");
                        onToastBrightnessError(result);
                    });
        }
    }

    /**
     * Resets the bar to the last loaded userBrightness, but only while the bar is enabled and a
     * status exists; the error tip is shown in both cases.
     */
    private void onToastBrightnessError(int errorCode) {
        final DeviceStatus status = mDeviceStatus;
        if (mSeekBar.isEnabled() && status != null) {
            int brightness = status.userBrightness;
            Log.w(TAG, "onToastBrightnessError. Reset brightness Succeed. To " + brightness);
            final DeviceConfigBean config = mConfig;
            final int minBrightness = config != null ? config.minUserBrightness : 1;
            // Same mapping as binding: for example, a brightness of 30 with minimum 1 gives
            // progress 29.
            mSeekBar.setProgress(brightness - minBrightness);
            mStateView.setText(mStateView.getContext().getString(R.string.brightness_value, String.valueOf(brightness)));
        } else {
            Log.w(TAG, "onToastBrightnessError. Reset brightness Failed: . SeekBar.enable=" + mSeekBar.isEnabled() + ", deviceStatus=" + status);
        }
        showErrorTip(errorCode);
    }

    /**
     * Each drag step adds a value to one RepeatTaskQueue, which is built on the first call and is
     * cleared in onDestroy.
     */
    private void setDeviceBrightness(int progress) {
        final AtomicLong lastTimeMs = new AtomicLong();
        if (mBrightnessCmdQueue == null) {
            mBrightnessCmdQueue = new RepeatTaskQueue() {
                @Override
                protected void onExecute(Integer executeValue, Integer previousExecuteValue) {
                    long curTimeMs = SystemClock.elapsedRealtime();
                    long lastTime = lastTimeMs.getAndSet(curTimeMs);
                    int brightness = executeValue;
                    Log.i(TAG, "start setDeviceBrightness to " + brightness + ", sinceLast=" + (curTimeMs - lastTime));

                    // startTimeMs is passed to the result handler so it can log how long the
                    // command took.
                    final long startTimeMs = curTimeMs;
                    DeviceManager.setDeviceBrightness(TAG, mDeviceId, brightness,
                            mLivedRef.createOneshotAction1((owner, result) -> onBrightnessResult(brightness, startTimeMs, owner, result)));
                }

                private static void onBrightnessResult(int brightness, long startTimeMs, CeilLightContainer owner, Integer result) {
                    int errorCode = result;
                    owner.onSetBrightnessResult(brightness, errorCode);
                    Log.i("RepeatTaskQueue", "task cost: " + (SystemClock.elapsedRealtime() - startTimeMs) + " ms");
                }
            };
        }
        Log.i(TAG, "setDeviceBrightness addToCmdQueue value=" + progress);
        // Clearing the result first means a stale error from an earlier step is not shown when the
        // drag ends.
        mLastSetBrightnessResult = null;
        mBrightnessCmdQueue.add(progress);
    }

    /**
     * Stores the newest result for onStopTrackingTouch and schedules the tip now only when no drag
     * is in progress.
     */
    private void onSetBrightnessResult(int brightness, int errorCode) {
        mLastSetBrightnessResult = errorCode;
        if (errorCode == 0) {
            Log.i(TAG, "setDeviceBrightness succeed.");
        } else {
            Log.i(TAG, "setDeviceBrightness failed.");
        }
        if (!mTouchingBrightnessBar) {
            delayToastBrightnessError(errorCode);
        }
    }

    private void removeToastBrightnessError() {
        // The field is cleared before unsubscribing, so a later call finds nothing to cancel.
        final Subscription toast = mToastBrightnessErrorRun;
        mToastBrightnessErrorRun = null;
        if (toast != null) {
            toast.unsubscribe();
        }
    }

    // disable - disconnected / no network / off
    private void onSetDeviceStatusDisable(int showState) {
        Log.i(TAG, "onSetDeviceStatusDisable: " + stateToString(showState));
        final DeviceStatus status = mDeviceStatus;
        // With no loaded status nothing is changed, and the previous view state is left in place.
        if (status == null) return;

        DeviceConfigBean config = mConfig;
        final int minBrightness = (config != null) ? config.minUserBrightness : 1;
        int seekBarBrightness = status.userBrightness;
        int progress = seekBarBrightness - minBrightness;
        // set a different value first so the following setProgress always changes the progress
        mSeekBar.setProgress(progress == 0 ? 1 : 0);
        mSeekBar.setProgress(progress);
        // The bar still shows the last brightness but cannot be moved.
        mSeekBar.setEnabled(false);
        mSeeKBarBrightView.setImageResource(R.drawable.ic_seekbar_bright_disable);
        // Only in the switched-off state does the switch stay usable, and its listener always
        // turns the light on.
        if (showState == STATE_DEVICE_SWITCH_OFF) {
            mDeviceSwitch.setEnabled(true);
            mDeviceSwitch.setAlpha(1);
            mDeviceSwitch.setActivated(false);
            mDeviceSwitch.setOnClickListener(v -> {
                mDeviceSwitch.setActivated(true);
                setDeviceSwitchStatus(status, true);
            });
        } else {
            // The switch is dimmed to 30% alpha and disabled in the no-network, reset,
            // disconnected and unknown states.
            mDeviceSwitch.setEnabled(false);
            mDeviceSwitch.setAlpha((float) 0.3);
            mDeviceSwitch.setActivated(false);
        }
        // All gear views are deselected, so no gear shows as selected while the controls are
        // disabled.
        for (final ImageView view : mTemperatureViews) {
            view.setEnabled(false);
            view.setSelected(false);
        }

        // The message is picked by state, and STATE_DEVICE_UNKNOWN falls through to the generic
        // disabled text.
        if (showState == STATE_DEVICE_SWITCH_OFF) {
            mStateView.setText(R.string.device_is_off);
        } else if (showState == STATE_NO_NETWORK) {
            mStateView.setText(R.string.mobile_no_network);
        } else if (showState == STATE_DEVICE_DISCONNECTED) {
            mStateView.setText(R.string.device_is_offline);
        }else if(showState == STATE_DEVICE_RESET){
            mStateView.setText(R.string.device_is_reset);
        }else {
            mStateView.setText(R.string.device_disable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears queued brightness values, cancels a pending error tip and closes any open gear
        // dialog.
        if (mBrightnessCmdQueue != null) mBrightnessCmdQueue.clear();
        removeToastBrightnessError();
        dismissColorTemperatureDialog();
    }

    /**
     * A name for log lines only; STATE_DEVICE_RESET and STATE_DEVICE_UNKNOWN both map to
     * "default".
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
}
