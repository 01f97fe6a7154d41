/*
 * Controls a heater's wind direction: a loop-mode switch plus a fixed angle of 30..80° chosen with
 * four gear buttons or a seek bar. At start it fetches device info, and onUpdateDeviceInfo sets
 * the switch and the fixed-angle controls from the status. Toggling the switch sends mode 1 (loop)
 * or 2 (fixed) and, on failure, redraws from the device info fetched before the request. Gear taps
 * send their angle at once, while seek-bar drags go through a RepeatTaskQueue built on the first
 * drag. setFixPartEnable prefers that queue's newest value over the device status when redrawing,
 * so a pending angle is not replaced by an older one.
 */
package com.meizu.smarthome.activity.heater;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.meizu.common.widget.Switch;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.status.HeaterDeviceStatus;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.HeaterDeviceManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.MathUtil;
import com.meizu.smarthome.util.RepeatTaskQueue;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

@SuppressLint("SetTextI18n")
public class HeaterWindDirectionSetActivity extends BaseActivity {

    private static final String TAG = "SM_HeaterWindDirectionSetActivity";

    /**
     * Angles map to bar progress by subtracting 24, so 30..80° becomes progress 6..56 and progress
     * = degree + PROGRESS_BASE, for example 45° gives 21.
     */
    private static final int FIX_DEGREE_MIN = 30;
    private static final int FIX_DEGREE_MAX = 80;
    private static final int PROGRESS_MIN = FIX_DEGREE_MIN - 24;
    private static final int PROGRESS_BASE = -24;
    private static final int PROGRESS_MAX = FIX_DEGREE_MAX - 24;
    private final LivedRef<HeaterWindDirectionSetActivity> mLiveRef = new LivedRef<>(this);
    private String mDeviceId;
    private Switch mLoopWindSwitch;
    private View mFixDegreeLine;
    private TextView mDegreeValue;
    private SeekBar mSeekBar;
    /**
     * Four preset gear buttons; each one's view tag holds its angle as text.
     */
    private TextView[] mGears = new TextView[4];
    /**
     * Kept so onUpdateDeviceInfo can detach and reattach it around programmatic setChecked calls.
     */
    private CompoundButton.OnCheckedChangeListener mOnLoopSwitchChangeListener;
    private RepeatTaskQueue<Integer> mDegreeCmdQueue;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceId = getIntent() != null ? getIntent().getStringExtra("device_id") : null;
        setActionBar(getString(R.string.wind_direction_setting));
        setContentView(R.layout.activity_wind_direction_setting);

        View root = findViewById(R.id.root);
        mLoopWindSwitch = root.findViewById(R.id.loop_switch);
        mFixDegreeLine = root.findViewById(R.id.fix_degree_title);
        mDegreeValue = root.findViewById(R.id.degree_value);
        mSeekBar = root.findViewById(R.id.seekbar);

        mGears[0] = root.findViewById(R.id.gear_0);
        mGears[1] = root.findViewById(R.id.gear_1);
        mGears[2] = root.findViewById(R.id.gear_2);
        mGears[3] = root.findViewById(R.id.gear_3);

        // Each toggle fetches device info first, then enables the fixed-angle controls only when
        // loop mode is off, and then sends the new mode.
        mLoopWindSwitch.setOnCheckedChangeListener(mOnLoopSwitchChangeListener = (buttonView, isChecked) ->
                DeviceManager.getDeviceInfo(mDeviceId, mLiveRef.createOneshotAction1((activity, deviceInfo) -> {
                    activity.setFixPartEnable(deviceInfo != null ? (HeaterDeviceStatus) deviceInfo.status : null, !isChecked);
                    // 1: loop mode, 2: fixed direction
                    int newMode = isChecked ? 1 : 2;
                    HeaterDeviceManager.setWindDirectionMode(TAG, activity.mDeviceId, newMode,
                            activity.mLiveRef.createOneshotAction1((activity1, retCode) -> {
                                if (retCode != 0) {
                                    activity1.showErrorTip(retCode);
                                    // Redraws from the info fetched before the request, putting
                                    // the switch back to the mode the device reported.
                                    activity1.onUpdateDeviceInfo(deviceInfo);
                                }
                            }));
                })));

        for (TextView gear : mGears) {
            gear.setOnClickListener(v -> {
                Object tag = v.getTag();
                if (tag != null) {
                    // A tag that doesn't parse as a number falls back to 30°.
                    int degree = MathUtil.parseIntSafe(tag.toString(), FIX_DEGREE_MIN);
                    mDegreeValue.setText(degree + "°");
                    // Moves the bar to match the gear, for example tag 50 gives progress 26.
                    mSeekBar.setProgress(degree + PROGRESS_BASE);
                    for (TextView otherGear : mGears) {
                        otherGear.setSelected(otherGear == v);
                    }
                    HeaterDeviceManager.setDegreeOfFixDirection(
                            TAG, mDeviceId, degree,
                            mLiveRef.createOneshotAction1((activity, retCode) -> activity.callbackOfSetDegreeOfFixDirection(retCode)));
                }
            });
        }

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int degree, boolean fromUser) {
                if (fromUser) {
                    // Progress below 6 snaps to 6, so the angle never drops below 30°.
                    if (degree < PROGRESS_MIN) {
                        degree = PROGRESS_MIN;
                        seekBar.setProgress(PROGRESS_MIN);
                    }
                    // Converts progress back to degrees, for example 26 - (-24) = 50.
                    degree -= PROGRESS_BASE;
                    mDegreeValue.setText(degree + "°");
                    for (TextView gear : mGears) {
                        // A gear is highlighted only when its tag equals the dragged angle
                        // exactly.
                        gear.setSelected(gear.getTag() != null &&
                                Objects.equals(gear.getTag().toString(), String.valueOf(degree)));
                    }
                    // Drag values are queued rather than sent directly, unlike gear taps.
                    sendDegree(degree);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        DeviceManager.getDeviceInfo(mDeviceId, mLiveRef.createOneshotAction1((activity, deviceInfo) -> {
            activity.onUpdateDeviceInfo(deviceInfo);
        }));
    }

    private void callbackOfSetDegreeOfFixDirection(int retCode) {
        if (retCode != 0) {
            showErrorTip(retCode);
        }
    }

    private void onUpdateDeviceInfo(DeviceInfo deviceInfo) {
        boolean loopSwitch = false;
        if (deviceInfo != null && deviceInfo.status instanceof HeaterDeviceStatus
                && deviceInfo.status.connectState) {
            HeaterDeviceStatus status = (HeaterDeviceStatus) deviceInfo.status;
            // Mode 1 is loop mode; any other value counts as fixed direction here.
            loopSwitch = status.windDirectionMode == 1;
            // The listener is removed so setting the switch from device state doesn't send a mode
            // command back to the device.
            mLoopWindSwitch.setOnCheckedChangeListener(null);
            mLoopWindSwitch.setChecked(loopSwitch);
            mLoopWindSwitch.setOnCheckedChangeListener(mOnLoopSwitchChangeListener);
            setFixPartEnable(status, !loopSwitch);
        } else {
            // Missing, non-heater or disconnected devices get a disabled switch and disabled
            // fixed-angle controls.
            mLoopWindSwitch.setEnabled(false);
            setFixPartEnable(null, false);
        }
    }

    private void sendDegree(int degree) {
        AtomicLong lastSend = new AtomicLong();
        String deviceId = mDeviceId;

        // The queue is built only on the first drag, so it keeps the device id and send-time
        // counter captured on that call.
        if (mDegreeCmdQueue == null) {
            mDegreeCmdQueue = new RepeatTaskQueue<Integer>() {

                @Override
                protected void onExecute(Integer data, Integer newData) {
                    // 检测是否频繁发送
                    final long now = SystemClock.elapsedRealtime();
                    // Logs the time since the previous send; the first send compares against 0.
                    long last = lastSend.getAndSet(now);
                    LogUtil.i(TAG, "start sendDegree to " + data + ", sinceLast=" + (now - last));
                    HeaterDeviceManager.setDegreeOfFixDirection(
                            TAG, deviceId, data,
                            mLiveRef.createOneshotAction1((activity, retCode) ->
                                    onDegreeSetResult(now, activity, retCode)));
                }

                // Reports errors through the activity and logs how long the device took since the
                // send began.
                private void onDegreeSetResult(long start, HeaterWindDirectionSetActivity activity, int retCode) {
                    activity.callbackOfSetDegreeOfFixDirection(retCode);
                    long end = SystemClock.elapsedRealtime();
                    LogUtil.i("RepeatTaskQueue", "task cost: " + (end - start) + " ms");
                }
            };
        }
        LogUtil.i(TAG, "sendDegree addToCmdQueue value=" + degree);
        mDegreeCmdQueue.add(degree);
    }

    private void setFixPartEnable(@Nullable HeaterDeviceStatus status, boolean enable) {
        // A queued drag value wins, so redrawing doesn't jump the bar back to an older device
        // angle.
        Integer extraCmd = mDegreeCmdQueue != null ? mDegreeCmdQueue.getNewValue() : null;
        // Without a queued value the device angle is used, for example 60°, and without a status
        // the angle falls back to 30°.
        int degree = extraCmd != null ? extraCmd : status != null ? status.degreeOfFixDirection : FIX_DEGREE_MIN;

        mFixDegreeLine.setEnabled(enable);
        mSeekBar.setEnabled(enable);
        mDegreeValue.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        for (TextView gear : mGears) {
            gear.setEnabled(enable);
            if (!enable) {
                gear.setSelected(false);
            } else {
                // Gear highlighting also requires a status, so a redraw with no status leaves
                // every gear unselected.
                gear.setSelected(status != null && gear.getTag() != null &&
                        Objects.equals(gear.getTag().toString(), String.valueOf(degree)));
            }
        }
        mDegreeValue.setText(degree + "°");
        // Max is set before progress so a value up to 56 is not cut off by the bar's default
        // range.
        mSeekBar.setMax(PROGRESS_MAX);
        mSeekBar.setProgress(degree + PROGRESS_BASE);
    }

    public static Intent makeIntent(Context context, String deviceId) {
        return new Intent(context, HeaterWindDirectionSetActivity.class).putExtra("device_id", deviceId);
    }
}
