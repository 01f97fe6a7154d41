/*
 * Drives the light-control screen by copying the loaded DeviceStatus into local fields (power,
 * brightness, temperature gear, infant mode, rhythm bits), drawing them on ILightControlComponent,
 * and turning the component's callbacks into device commands through LightDeviceManager. The
 * base-class hooks set the order: onDeviceInfoLoaded sets up the name, timer and rhythm, and
 * onDeviceStatusLoaded fills the fields with setUpDeviceState before updateDeviceState draws them
 * and then runs updateExtraState. Brightness, temperature and power commands pass through lazily
 * built RepeatTaskQueue instances. A command whose result is 0 records an applied value, and a
 * failed one rolls the fields and UI back to it. Mesh property reports can overwrite the shared
 * DeviceStatus in place.
 */
package com.meizu.smarthome.logic.control;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.TimerActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.LightRhythmItem;
import com.meizu.smarthome.bean.status.BedsideLightDeviceStatus;
import com.meizu.smarthome.bean.status.TimerState;
import com.meizu.smarthome.component.base.IComponent;
import com.meizu.smarthome.component.control.light.ILightControlComponent;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.dialog.DeviceColorTemperatureDialog;
import com.meizu.smarthome.dialog.LightRhythmDialog;
import com.meizu.smarthome.event.custom.TimerListChangeEvent;
import com.meizu.smarthome.iot.mesh.connect.MeshConnection;
import com.meizu.smarthome.iot.mesh.connect.prop.LightDeviceProperty;
import com.meizu.smarthome.iot.mesh.connect.prop.MeshDeviceProperty;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.logic.base.SceneMode;
import com.meizu.smarthome.logic.control.abs.BaseConnectLogic;
import com.meizu.smarthome.logic.control.abs.BaseControlLogic;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.TimerManager;
import com.meizu.smarthome.manager.device.LightDeviceManager;
import com.meizu.smarthome.manager.mesh.MeshInfoParser;
import com.meizu.smarthome.report.DeviceControlAction;
import com.meizu.smarthome.report.Reporter;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.CountDownTimer;
import com.meizu.smarthome.util.DateUtils;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.RepeatTaskQueue;
import com.meizu.smarthome.util.TimeUtil;
import com.meizu.smarthome.util.ToastUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class LightControlLogic extends BaseConnectLogic {


    private static final String TAG = "SM_LightControlLogic";

    /**
     * Brightness the UI shows and last asked for. It can be fractional below 1 on million-dimming
     * devices, and it is rendered by updateDeviceState.
     */
    private float mBrightness;
    /**
     * Last brightness the device confirmed with result 0. It is the rollback target when a later
     * brightness command fails.
     */
    private float mAppliedBrightness;
    private boolean mLightOn;
    /**
     * Selected gear index into deviceStatus.temperatureGears, or -1 when calculateTemperatureIndex
     * finds no match.
     */
    private int mTemperatureIndex;
    /**
     * Last gear index the device confirmed. It is passed to onSendDeviceTemperatureResult so a
     * failure restores it.
     */
    private int mAppliedTemperatureIndex;

    /**
     * True only when brightness is exactly 1 and mTemperatureValue is 0. setUpDeviceState and
     * updateInfantMode recompute it from that rule, and onInfantModeClick sets it to true
     * directly.
     */
    private boolean mInfantMode;

    private ILightControlComponent mComponent;

    private Dialog mBedsideLightTipDialog;
    private Dialog mColorTemperatureDialog;

    /**
     * Each queue is created on the first command of its kind and is cleared in onDestroy, so any
     * of the three may still be null there.
     */
    private RepeatTaskQueue<Float> mBrightnessCmdQueue;
    private RepeatTaskQueue<Integer> mTemperatureCmdQueue;
    private RepeatTaskQueue<Integer> mSwitchCmdQueue;

    /**
     * 色温实际值
     */
    private int mTemperatureValue;

    /**
     * Rhythm bit field copied from the device status and read through LightDeviceManager helpers.
     * The click handlers set or clear the bit with value 4 locally, before or without any device
     * reply.
     */
    private int mRhythmState;

    /**
     * Replaced by a non-empty TimerManager query result or by any timer_list_change event. A copy
     * of it is handed to TimerActivity.
     */
    private List<Integer> mTimerList = new ArrayList<>();

    /**
     * Makes setupRhythm start its cache and remote rhythm fetch at most once per instance.
     */
    private boolean mHasQueryRhythm = false;
    private String mRemoteTime;
    /**
     * Final list reused across fetches and cleared before each refill. It is accepted only when a
     * source returns at least 4 items.
     */
    private final ArrayList<LightRhythmItem> mRhythmItemList = new ArrayList<>();

    /**
     * Recomputed on each updateDeviceState as "not reset and online". updateRhythmState and the
     * scene-mode enable state read it.
     */
    private boolean mDeviceEnable = true;

    /**
     * Set once a battery value has been shown. From then on, updateExtraState refreshes the
     * battery from mesh info while the mesh connection is down.
     */
    private boolean mHasShowBattery = false;

    @Override
    public void onCreate(LifecycleOwner owner) {
        super.onCreate(owner);
        LogUtil.i(TAG, "onCreate");
        // The cast relies on setupComponentType returning ILightControlComponent.class.
        mComponent = (ILightControlComponent) getComponent();
        mComponent.setOnViewListener(new ILightControlComponent.OnViewListener() {
            @Override
            public void onLightSwitchClick() {
                // The power flag flips before the command is sent. onSendDevicePowerStateResult
                // flips it back if the device reports a failure.
                mLightOn = !mLightOn;
                updateDeviceState(true);
                sendLightPowerState();
                // Turning the light on while the rhythm state is 3 changes it to 7, which adds the
                // bit with value 4 and redraws the rhythm row.
                if (mLightOn && mRhythmState == 3) {
                    mRhythmState = 7;
                    updateRhythmState();
                }
            }

            @Override
            public void onSceneModeClick(SceneMode mode) {
                updateSceneModeState(mode);
                sendSceneModeCmd(mode);
                // Masking with 0xFB clears the bit with value 4, for example 7 becomes 3, and the
                // rhythm row is redrawn.
                mRhythmState &= 0xFB;
                updateRhythmState();
            }

            @Override
            public void onInfantModeClick() {
                // Only the transition into infant mode is handled, so a click while it is already
                // on does nothing.
                if (!mInfantMode) {
                    mInfantMode = true;
                    // Brightness 1 and temperature 0 are exactly the values that define infant
                    // mode. With mInfantMode already true, calculateTemperatureIndex returns the
                    // first gear whose value is 0.
                    mBrightness = 1;
                    mTemperatureValue = 0;
                    mComponent.setInfantMode(true, true);
                    mComponent.setSeekBarProgress(1);
                    mTemperatureIndex = calculateTemperatureIndex();
                    mComponent.setTemperatureIndex(mTemperatureIndex, true);
                    sendInfantModeState();
                    updateDeviceState(false);
                    // Same rhythm bit clear as a scene-mode choice. It is applied after the
                    // infant-mode command is queued.
                    mRhythmState &= 0xFB;
                    updateRhythmState();
                }
            }

            @Override
            public void onRhythmDescClick() {
                // The rhythm detail dialog opens only while LightDeviceManager reports the rhythm
                // as running.
                if (!LightDeviceManager.isRhythmRunning(mRhythmState)) {
                    return;
                }
                Activity activity = getActivity();
                if (activity instanceof FragmentActivity) {
                    FragmentActivity fragmentActivity = (FragmentActivity) activity;
                    Bundle bundle = new Bundle();
                    // The dialog is built lazily so the same code can run immediately on cached
                    // items or later inside the fetch callback.
                    Runnable runnable = () -> {
                        bundle.putString("remote_time", mRemoteTime);
                        bundle.putParcelableArrayList("rhythm_items", mRhythmItemList);
                        LightRhythmDialog lightRhythmDialog = new LightRhythmDialog();
                        lightRhythmDialog.setArguments(bundle);
                        lightRhythmDialog.show(fragmentActivity.getSupportFragmentManager(), TAG);
                    };
                    // Cached items are reused when there are at least 4. Otherwise a loading
                    // dialog covers a remote fetch.
                    if (!mRhythmItemList.isEmpty() && mRhythmItemList.size() >= 4) {
                        runnable.run();
                    } else {
                        showLoadingDialog();
                        LightDeviceManager.getRhythmInfo(deviceId, livedRef.createOneshotAction3((logic, result, remoteTime, rhythmInfoList) -> {
                            dismissLoadingDialog();
                            if (rhythmInfoList == null || rhythmInfoList.size() < 4) {
                                LogUtil.w(TAG, "get rhythm info error.");
                                // A fetch error is shown as a toast only when nothing was cached
                                // and the result code is non-zero. A short list with result 0 is
                                // only logged.
                                if (mRhythmItemList.isEmpty() && result != 0) {
                                    ToastUtils.showErrorTip(getActivity(), result);
                                }
                            } else {
                                // An empty remote time is replaced by the phone's current
                                // formatted time.
                                mRemoteTime = TextUtils.isEmpty(remoteTime) ? DateUtils.getCurrentTimeFormat() : remoteTime;
                                mRhythmItemList.clear();
                                mRhythmItemList.addAll(rhythmInfoList);
                                LogUtil.i(TAG, "get rhythm info: " + mRhythmItemList);
                                runnable.run();
                            }
                        }));
                    }
                }
            }

            @Override
            public void onRhythmResumeClick() {
                // ORing 0x06 sets the bits with values 2 and 4 before the request is sent. A
                // failed resume shows a toast but leaves the bits set.
                mRhythmState |= 0x06;
                updateRhythmState();
                recordOptTime();
                LightDeviceManager.setRhythmResume("SM_LightControlLogic", deviceId, livedRef.createOneshotAction1((logic, result) -> {
                    if (result != 0) {
                        ToastUtils.showErrorTip(getContext(), result);
                    }
                }));
            }

            @Override
            public void onSeekBarProgressChange(float brightness) {
                // Each seek-bar change redraws the status text and queues one brightness command.
                mBrightness = brightness;
                updateDeviceState(false);
                sendDeviceBrightness(mBrightness);
            }

            @Override
            public void onTempClick(int position) {
                LogUtil.i(TAG, "temp click index: " + position);
                // Tapping the gear that is already selected opens the edit dialog for that gear
                // instead of sending it again.
                if (mTemperatureIndex == position) {
                    showEditTemperatureGearDialog(mTemperatureIndex);
                } else {
                    mTemperatureIndex = position;
                    mComponent.setTemperatureIndex(mTemperatureIndex, true);
                    sendDeviceTemperature(mTemperatureIndex);
                }
            }

            @Override
            public void onTimerClick() {
                if (deviceStatus == null) {
                    return;
                }
                TimerState timerState = deviceStatus.timerState;
                // A timer counts as in progress when it is either started or paused.
                boolean processing = timerState == TimerState.STARTED || timerState == TimerState.PAUSED;
                ActivityJumpUtils.startActivitySafely(getContext(),
                        TimerActivity.makeIntent(getContext(), deviceId, new ArrayList<>(mTimerList), processing));
            }

            @Override
            public void onBrightnessSettingClick() {
                mComponent.showBrightnessSettingWindow(mBrightness);
            }
        });
        // The activity is the lifecycle owner, so events stop arriving with the activity. Each
        // event replaces the whole timer list.
        LiveEventBus.get("timer_list_change", TimerListChangeEvent.class).observe((LifecycleOwner) getActivity(), event -> {
            mTimerList = event.timerList;
        });
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        LogUtil.i(TAG, "onDestroy");
        // Pending queue entries, the countdown and both dialogs are released before the base class
        // is destroyed.
        if (mTemperatureCmdQueue != null)
            mTemperatureCmdQueue.clear();
        if (mBrightnessCmdQueue != null)
            mBrightnessCmdQueue.clear();
        if (mSwitchCmdQueue != null)
            mSwitchCmdQueue.clear();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mBedsideLightTipDialog != null) {
            mBedsideLightTipDialog.dismiss();
            mBedsideLightTipDialog = null;
        }
        if (mColorTemperatureDialog != null) {
            mColorTemperatureDialog.dismiss();
            mColorTemperatureDialog = null;
        }
        dismissLoadingDialog();
        super.onDestroy(owner);
    }

    @Override
    protected void onDeviceInfoLoaded() {
        LogUtil.i(TAG, "onDeviceInfoLoaded");
        updateDeviceInfo();
        showBedsideLightTipDialog();
    }

    @Override
    protected void onDeviceStatusLoaded() {
        LogUtil.i(TAG, "onDeviceStatusLoaded");
        // setUpDeviceState must run first because updateDeviceState only draws the local fields.
        setUpDeviceState();
        updateDeviceState(false);
    }

    @Override
    protected void onExtraStatusLoaded() {
        updateExtraState(deviceStatus);
    }

    @NonNull
    @Override
    protected Class<? extends IComponent> setupComponentType() {
        return ILightControlComponent.class;
    }

    @Override
    protected boolean parseDeviceStatusByMeshProp(MeshDeviceProperty meshDeviceProperty) {
        // Returns true only when the property is a LightDeviceProperty and a status already
        // exists. The status object is then edited in place and also attached to deviceInfo.
        if (meshDeviceProperty instanceof LightDeviceProperty && deviceStatus != null) {
            LightDeviceProperty lightProp = (LightDeviceProperty) meshDeviceProperty;
            DeviceStatus status = deviceStatus;
            LogUtil.i(TAG, "update status by mesh prop = " + lightProp);
            deviceInfo.status = status;
            // Version and MAC are replaced only when the report carries a non-empty value. Every
            // other field is always overwritten.
            if (!TextUtils.isEmpty(lightProp.version)) {
                status.version = lightProp.version;
            }
            if (!TextUtils.isEmpty(lightProp.mac)) {
                status.mac = lightProp.mac;
            }
            status.millionDimming = lightProp.isSupportMillionDimming;
            status.temperature = lightProp.tempPercent;
            status.temperatureGears = lightProp.tempGear;
            status.userBrightness = DeviceStatus.parseUserBrightness(lightProp.brightness, lightProp.brightnessDecimal, deviceInfo);
            status.switchOn = lightProp.powerOn;
            status.fadeState = lightProp.fade;
            // The boolean is stored as the string "1" or "0".
            status.wallGearTempSwitchState = lightProp.switchGearOnReboot ? "1" : "0";
            status.isSupportDefaultPowerState = lightProp.isSupportDefaultPowerState;
            status.defaultPowerState = lightProp.defaultPowerState;
            return true;
        }
        return false;
    }

    @Override
    protected void onBatteryLoaded(int batteryVal, boolean charging) {
        LogUtil.d(TAG, "设备当前电量: " + batteryVal + ", 是否充电: " + charging);
        // Until the component exists, a battery reading is ignored and mHasShowBattery stays
        // false.
        if (mComponent != null) {
            mHasShowBattery = true;
            mComponent.setBatteryVisible(true, batteryVal, charging);
        }
    }

    private void updateDeviceState(boolean needAnimation) {
        // Limits default to 1 to 100 and are replaced by the device config when one is loaded.
        float minUserBrightness = 1;
        int maxUserBrightness = 100;
        if (deviceStatus == null) {
            // Without a status, the whole control is disabled and nothing else is drawn.
            mComponent.setEnable(false);
            return;
        }
        if (config != null) {
            maxUserBrightness = config.maxUserBrightness;
            minUserBrightness = config.minUserBrightness;
        }
        LogUtil.i(TAG, "max bri = " + maxUserBrightness + ", min bri = " + minUserBrightness);

        boolean deviceReset = deviceStatus.deviceReset;
        boolean isWiFiDevice = DeviceManager.isNeedConnect(deviceInfo);
        boolean isBleConnected = isConnected();

        boolean onlineState;
        // When isNeedConnect is false, the device counts as online if either BLE is connected or
        // the status reports a connection. When it is true, only a live BLE connection counts.
        if (!isWiFiDevice) {
            onlineState = isBleConnected || deviceStatus.connectState;
        } else {
            onlineState = isBleConnected;
        }

        mDeviceEnable = !deviceReset && onlineState;
        // val clamps brightness up to the minimum and truncates it. For example, 37.6 gives 37 and
        // 0.4 with a minimum of 1 gives 1. The text uses val only when brightness is at least 1.
        int val = (int) Math.max(mBrightness, minUserBrightness);
        String valStr = mBrightness >= 1 ? String.valueOf(val) : String.valueOf(mBrightness);
        LogUtil.i(TAG, "enable= " + mDeviceEnable + ", online= " + onlineState + ", mLightOn= " + mLightOn + ", mTemperatureIndex= " + mTemperatureIndex);
        // Status text priority is: no phone network, then device reset, then the online, off and
        // brightness states.
        if (!isNetworkAvailable) {
            mComponent.setDeviceState(getString(R.string.mobile_no_network));
        } else if (deviceReset) {
            mComponent.setDeviceState(getString(R.string.device_is_reset));
        } else if (!isWiFiDevice) {
            if (!onlineState) {
                mComponent.setDeviceState(getString(R.string.device_is_offline));
            } else if (!mLightOn) {
                mComponent.setDeviceState(getString(R.string.device_is_off));
            } else {
                String premStr;
                // brightness string 非整型
                if (valStr.contains(".")) {
                    try {
                        double v = Double.parseDouble(valStr);
                        DecimalFormat df = new DecimalFormat("0.00");
                        premStr = df.format(v) + "%";
                    } catch (NumberFormatException e) {
                        // 解析失败时直接显示原值
                        premStr = valStr + "%";
                    }
                } else {
                    premStr = valStr + "%";
                }
                mComponent.setDeviceState(getString(R.string.brightness), premStr);
            }
        } else {
            // Devices that need a connection prefix their status with the Bluetooth state string
            // and show brightness only while BLE is connected.
            String str = getBluetoothStateStr();
            if (isBleConnected) {
                String statusStr = mLightOn ? getString(R.string.brightness) : getString(R.string.device_is_off);
                String premStr;
                // brightness string 非整型
                if (valStr.contains(".")) {
                    try {
                        double v = Double.parseDouble(valStr);
                        DecimalFormat df = new DecimalFormat("0.00");
                        premStr = df.format(v) + "%";
                    } catch (NumberFormatException e) {
                        // 解析失败时直接显示原值
                        premStr = valStr + "%";
                    }
                } else {
                    premStr = valStr + "%";
                }
                mComponent.setDeviceState(str, statusStr, premStr);
            } else {
                mComponent.setDeviceState(str);
            }
        }
        mComponent.setEnable(mDeviceEnable);
        mComponent.setBrightnessSeekBarLimit(maxUserBrightness, minUserBrightness);
        mComponent.setSeekBarProgress(val);
        mComponent.setInfantMode(mInfantMode, false);
        // The fine-brightness entry appears only for million-dimming devices that are enabled, on,
        // and at a brightness above 0 and no higher than 1.
        boolean isMinBriVisible = deviceStatus.millionDimming && mDeviceEnable && mLightOn &&
                (mBrightness > 0 && mBrightness <= 1);
        mComponent.setMinBrightnessSettingVisible(isMinBriVisible);

        // The gear highlight is refreshed only while the light is usable. Otherwise only the
        // switch is drawn off.
        if (mDeviceEnable && mLightOn) {
            mComponent.setTemperatureIndex(mTemperatureIndex, needAnimation);
            mComponent.setLightSwitchOn(true, needAnimation);
        } else {
            mComponent.setLightSwitchOn(false, needAnimation);
        }
        // Every redraw also reruns updateExtraState, which queries timers again when they are
        // supported.
        updateExtraState(deviceStatus);
    }

    private void updateExtraState(DeviceStatus status) {
        LogUtil.d(TAG, "updateExtraState");
        setupTimer();
        setupRhythm(false);
        updateTimerState();
        // Scene modes are hidden when the status is null or does not support them.
        boolean isSupportSceneMode = status != null && status.isSupportSceneMode;
        mComponent.setSceneModeVisible(isSupportSceneMode);
        // Scene buttons accept input only while the light is on and the device is enabled.
        mComponent.setSceneModeEnable(mLightOn && mDeviceEnable);
        int sceneMode = status != null ? status.sceneMode : 0;
        // A mode value of 0 or less clears the selection. A positive value that matches no
        // SceneMode entry also clears it, through orElse(null).
        if (sceneMode <= 0) {
            updateSceneModeState(null);
        } else {
            updateSceneModeState(SceneMode.getEntries().stream().filter(it -> it.getValue() == sceneMode).findFirst().orElse(null));
        }
        setupInfantMode(isSupportSceneMode);
        // Applies only to bedside-light statuses, after a battery value was shown once, and only
        // while the mesh connection is down. In that case the battery is parsed from the stored
        // mesh info and shown again.
        if (status instanceof BedsideLightDeviceStatus && mHasShowBattery && !MeshConnection.get().isConnected()) {
            BedsideLightDeviceStatus bedsideLightDeviceStatus = (BedsideLightDeviceStatus) status;
            MeshInfoParser.getBatteryState(bedsideLightDeviceStatus, bedsideLightDeviceStatus.meshInfo);
            onBatteryLoaded(bedsideLightDeviceStatus.battery, bedsideLightDeviceStatus.charging);
        }
    }

    /**
     * Displayed and applied values are seeded from the same status, so later rollbacks start from
     * what the device reported.
     */
    private void setUpDeviceState() {
        if (deviceStatus != null) {
            mLightOn = deviceStatus.switchOn;
            mBrightness = deviceStatus.userBrightness;
            mAppliedBrightness = mBrightness;
            mTemperatureValue = deviceStatus.temperature;
            // mInfantMode is set before calculateTemperatureIndex because that method reads it to
            // pick its search rule.
            mInfantMode = Float.compare(mBrightness, 1) == 0 && mTemperatureValue == 0;
            mTemperatureIndex = calculateTemperatureIndex();
            mAppliedTemperatureIndex = mTemperatureIndex;
            mRhythmState = deviceStatus.rhythmState;
        }
    }

    /**
     * Returns the index of the gear closest to deviceStatus.temperature, taking the lowest index
     * on ties. For example, gears {0, 30, 60, 100} with temperature 45 give offsets 45, 15, 15,
     * 55, so the result is 1. In infant mode it returns the first gear equal to 0, or -1 if none
     * is. It also returns -1 when the status is null or has no gears, because min(0, -1) is -1.
     */
    private int calculateTemperatureIndex() {
        if (deviceStatus == null) {
            LogUtil.w(TAG, "can not calculate temperature when device status is null.");
            return -1;
        }
        int temperature = deviceStatus.temperature;
        int[] temperatureGears = deviceStatus.temperatureGears;
        if (mInfantMode) {
            int index = -1;
            for (int i = 0; i < temperatureGears.length; i++) {
                if (temperatureGears[i] == 0) {
                    index = i;
                    break;
                }
            }
            return index;
        }
        int type = Integer.MAX_VALUE;
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < temperatureGears.length; i++) {
            int offset = Math.abs(temperatureGears[i] - temperature);
            if (offset < type) {
                list.clear();
                list.add(i);
                type = offset;
            } else if (offset == type) {
                list.add(i);
            }
        }
        int index = list.isEmpty() ? 0 : list.get(0);
        return Math.min(Math.max(index, 0), temperatureGears.length - 1);
    }

    private void setupInfantMode(boolean isSupportSceneMode) {
        // The infant-mode entry is shown only when scene modes are unsupported and the config
        // supports it. Nothing here hides it again.
        if (!isSupportSceneMode && config != null && config.isSupportInfantMode()) {
            mComponent.setInfantModeVisible();
        }
    }

    private void updateSceneModeState(@Nullable SceneMode mode) {
        LogUtil.d(TAG, "updateSceneModeState: " + mode);
        if (mComponent != null) {
            mComponent.setSceneModeValue(mode);
        }
    }

    private void sendDeviceTemperature(int position) {
        AtomicLong lastExecTime = new AtomicLong();
        DeviceStatus localStatus = deviceStatus;
        if (localStatus == null) {
            return;
        }
        // The temperature value comes from the tapped gear, so infant mode is recomputed and the
        // rhythm bit with value 4 is cleared before the command is queued.
        mTemperatureValue = localStatus.temperatureGears[position];
        updateInfantMode(true);
        mRhythmState &= 0xFB;
        updateRhythmState();
        if (mTemperatureCmdQueue == null) {
            // The queue is built once. Its task therefore keeps the localStatus and lastExecTime
            // captured on that first call, and later calls only add to it.
            mTemperatureCmdQueue = new RepeatTaskQueue<Integer>(false) {

                @Override
                protected void onExecute(Integer index, Integer temperatureIndex) {
                    long startTime = SystemClock.elapsedRealtime();
                    long diff = lastExecTime.getAndSet(startTime);
                    int gearIndex = index;
                    // The gear table is read from the current status when there is one, falling
                    // back to the captured one, at the time the task runs rather than when it was
                    // queued.
                    DeviceStatus curStatus = deviceStatus != null ? deviceStatus : localStatus;
                    int temperature = curStatus.temperatureGears[gearIndex];
                    LogUtil.i(TAG, "start setDeviceTemperature with gearIndex " + gearIndex + ", to temperature " + temperature + ", sinceLast=" + (startTime - diff));
                    recordOptTime();
                    Reporter.onActionDeviceControl(getDeviceIotName(), DeviceControlAction.TEMPERATURE);
                    LightDeviceManager.setDeviceTemperature("SM_BaseControlLogic", deviceId, temperature, gearIndex, DeviceManager.isNeedConnect(deviceInfo),
                            livedRef.createOneshotAction1((logic, result) -> onResult(gearIndex, logic, result)));
                }

                private void onResult(int index, BaseControlLogic logic, Integer result) {
                    if (result == 0) {
                        mAppliedTemperatureIndex = index;
                    }
                    // Passes the last confirmed index, so a failure restores the highlight to the
                    // gear that last succeeded.
                    onSendDeviceTemperatureResult(mAppliedTemperatureIndex, result);
                }
            };
        }
        LogUtil.i(TAG, "setDeviceTemperature addToCmdQueue gearIndex=" + position);
        mTemperatureCmdQueue.add(position);
    }

    private void sendDeviceBrightness(float brightness) {
        AtomicLong lastExecTime = new AtomicLong();
        // Brightness is stored before queuing so infant mode is recomputed with the new value.
        mBrightness = brightness;
        updateInfantMode(false);
        if (mBrightnessCmdQueue == null) {
            mBrightnessCmdQueue = new RepeatTaskQueue<Float>() {

                // Only a result of 0 advances the applied brightness. The task's duration is
                // logged from its start time either way.
                private void onResult(float brightness, long startTime, BaseControlLogic logic, Integer result) {
                    if (result == 0) {
                        mAppliedBrightness = brightness;
                    }
                    onSendBrightnessResult(mAppliedBrightness, result);
                    long costTime = SystemClock.elapsedRealtime() - startTime;
                    LogUtil.i("RepeatTaskQueue", "task cost: " + costTime + " ms");
                }

                @Override
                protected void onExecute(Float argument, Float secondArgument) {
                    long startTime = SystemClock.elapsedRealtime();
                    long diff = lastExecTime.getAndSet(startTime);
                    LogUtil.i(TAG, "start setDeviceBrightness to " + argument + ", sinceLast=" + (startTime - diff));
                    recordOptTime();
                    Reporter.onActionDeviceControl(getDeviceIotName(), DeviceControlAction.BRIGHTNESS);
                    LightDeviceManager.setBrightness("SM_BaseControlLogic", deviceId, argument, DeviceManager.isNeedConnect(deviceInfo),
                            livedRef.createOneshotAction1((logic, result) -> onResult(argument, startTime, logic, result)));
                }
            };
        }
        LogUtil.i(TAG, "setDeviceBrightness addToCmdQueue value=" + brightness);
        mBrightnessCmdQueue.add(brightness);
    }

    private void sendLightPowerState() {
        // The power flag is queued as 1 or 0 and turned back into a boolean when the task runs.
        int powerValue = mLightOn ? 1 : 0;
        AtomicLong lastExecTime = new AtomicLong();
        if (mSwitchCmdQueue == null) {
            mSwitchCmdQueue = new RepeatTaskQueue<Integer>(false) {

                @Override
                protected void onExecute(Integer argument, Integer secondArgument) {
                    long startTime = SystemClock.elapsedRealtime();
                    long diff = lastExecTime.getAndSet(startTime);
                    boolean powerOn = argument != 0;
                    LogUtil.i(TAG, "start setDeviceSwitchStatus to " + powerOn + ", sinceLast=" + (startTime - diff));
                    recordOptTime();
                    Reporter.onActionDeviceControl(getDeviceIotName(), powerOn ?
                            DeviceControlAction.OPEN_LIGHT : DeviceControlAction.CLOSE_LIGHT);
                    LightDeviceManager.setLightPowerOn("SM_BaseControlLogic", deviceId, powerOn, DeviceManager.isNeedConnect(deviceInfo),
                            livedRef.createOneshotAction1((logic, result) -> onResult(powerOn, logic, result)));

                }

                private void onResult(boolean powerOn, BaseControlLogic logic, Integer result) {
                    // powerOn is the value that was requested, not the previous state.
                    onSendDevicePowerStateResult(powerOn, result);
                }
            };
        }
        LogUtil.i(TAG, "setDeviceSwitchStatus addToCmdQueue on= " + (powerValue != 0));
        mSwitchCmdQueue.add(powerValue);
    }

    private void onSendDeviceTemperatureResult(int lastTemperatureIndex, Integer result) {
        if (result == 0) {
            LogUtil.i(TAG, "setDeviceTemperature succeed. gearIndex=" + mTemperatureIndex);
        } else {
            LogUtil.e(TAG, "setDeviceTemperature failed. gearIndex=" + mTemperatureIndex);
            // On failure, both the field and the highlight return to the given index without
            // animation, and the error is shown.
            mTemperatureIndex = lastTemperatureIndex;
            mComponent.setTemperatureIndex(lastTemperatureIndex, false);
            mComponent.showErrorTip(result);
        }
    }

    private void sendSceneModeCmd(SceneMode mode) {
        LogUtil.d(TAG, "sendSceneModeCmd: " + mode);
        int value = mode.getValue();
        // Scene-mode failures only raise a toast. The scene selection already drawn is not
        // reverted.
        LightDeviceManager.setSceneMode("SM_BaseControlLogic", deviceId, value, livedRef.createOneshotAction1((logic, result) -> {
            if (result != 0) {
                ToastUtils.showErrorTip(getActivity(), result);
            }
        }));
    }

    private void sendInfantModeState() {
        recordOptTime();
        LightDeviceManager.setInfantMode("SM_BaseControlLogic", deviceId, livedRef.createOneshotAction1((logic, result) -> {
            if (result == 0) {
                LogUtil.i(TAG, "sendInfantModeState succeed. to " + mLightOn);
            } else {
                LogUtil.e(TAG, "sendInfantModeState failed! to " + mLightOn);
                // A failed infant-mode command clears only the flag and its UI. The brightness,
                // temperature and gear fields set by the click stay as they were.
                mInfantMode = false;
                mComponent.setInfantMode(false, false);
            }
        }));
    }

    private void onSendDevicePowerStateResult(boolean oldPowerOn, Integer result) {
        if (result == 0) {
            LogUtil.i(TAG, "setDeviceSwitchStatus succeed. to " + mLightOn);
        } else {
            LogUtil.e(TAG, "setDeviceSwitchStatus failed! to " + mLightOn);
            // The requested value is inverted to restore the previous state, and then the whole
            // view is redrawn.
            mLightOn = !oldPowerOn;
            mComponent.showErrorTip(result);
            updateDeviceState(false);
        }
    }

    private void onSendBrightnessResult(float argument, int result) {
        if (result == 0) {
            LogUtil.i(TAG, String.format(Locale.ROOT, "setDeviceBrightness to %f succeed.", mBrightness));
        } else {
            LogUtil.i(TAG, String.format(Locale.ROOT, "setDeviceBrightness to %f failed.", mBrightness));
            // The argument is the last confirmed brightness, so the seek bar and text return to
            // it.
            mBrightness = argument;
            mComponent.showErrorTip(result);
            updateDeviceState(false);
        }
    }

    private void setupTimer() {
        // The check reads deviceInfo.status, which parseDeviceStatusByMeshProp keeps pointed at
        // the same status object.
        boolean isSupportTimer = deviceInfo.status != null && deviceInfo.status.isSupportTimer;
        mComponent.setTimerVisible(isSupportTimer);
        if (isSupportTimer) {
            TimerManager.queryTimer(deviceId, livedRef.createOneshotAction2((logic, result, timerList) -> {
                // An empty or null result keeps the list that is already held.
                if (timerList != null && !timerList.isEmpty()) {
                    mTimerList = timerList;
                }
            }));
        }
    }

    /**
     * Countdown for a running device timer. It is replaced on each updateTimerState and nulled
     * when it finishes or on destroy.
     */
    private CountDownTimer mTimer;

    private void updateTimerState() {
        if (deviceStatus == null) {
            return;
        }
        if (mTimer != null) {
            // Any previous countdown is cancelled first so two never tick at once.
            mTimer.cancel();
        }
        TimerState timerState = deviceStatus.timerState;
        if (timerState == TimerState.STARTED) {
            // 计时器已启动
            long cur = System.currentTimeMillis() / 1000;
            long endTime = deviceStatus.timerEndStamp;
            // Remaining seconds are the end stamp minus the current epoch seconds. For example, an
            // end 600 s ahead gives 600, which is below the 14400 limit, so a countdown starts.
            // Values of 0 or less, or 4 hours or more, show nothing.
            int remainTime = Long.valueOf(endTime - cur).intValue();
            if (remainTime > 0 && remainTime < 4 * 60 * 60) { // 4小时内的计时
                mTimer = new CountDownTimer() {
                    @Override
                    public void onFinish() {
                        mComponent.setTimerText(null);
                        mTimer = null;
                    }

                    @Override
                    public void onTick(int millisUntilFinished) {
                        mComponent.setTimerText(TimeUtil.formatTime(millisUntilFinished));
                    }
                };
                mTimer.start(remainTime);
            }
        } else if (timerState == TimerState.PAUSED) {
            // 计时器处于暂停状态
            long endTime = deviceStatus.timerEndStamp;
            long pauseTime = deviceStatus.timerPauseStamp;
            // A paused timer shows a fixed remaining time (end stamp minus pause stamp) under the
            // same 4-hour limit, with no countdown.
            int remainTime = Long.valueOf(endTime - pauseTime).intValue();
            if (remainTime > 0 && remainTime < 4 * 60 * 60) {
                mComponent.setTimerText(TimeUtil.formatTime(remainTime));
            }
        } else {
            mComponent.setTimerText(null);
        }
    }

    private void setupRhythm(boolean needSetupQuery) {
        if (deviceInfo.status == null) {
            return;
        }
        // Only updateDeviceInfo passes true. Other callers keep the local rhythm bits rather than
        // reloading them from the status.
        if (needSetupQuery) {
            mRhythmState = deviceInfo.status.rhythmState;
        }
        updateRhythmState();
        boolean isOpenRhythm = LightDeviceManager.isOpenRhythm(mRhythmState);
        if (needSetupQuery && isOpenRhythm && !mHasQueryRhythm) {
            mHasQueryRhythm = true;
            // The cache and the remote request run together. Each accepts only lists of at least 4
            // items, and a later arrival overwrites the earlier one.
            LightDeviceManager.getRhythmCache(deviceId, rhythmInfoList -> {
                if (rhythmInfoList != null && rhythmInfoList.size() >= 4) {
                    mRemoteTime = DateUtils.getCurrentTimeFormat();
                    mRhythmItemList.clear();
                    mRhythmItemList.addAll(rhythmInfoList);
                    LogUtil.i(TAG, "get rhythm info from cache: " + mRhythmItemList);
                }
            });
            LightDeviceManager.getRhythmInfo(deviceId, livedRef.createOneshotAction3((logic, result, remoteTime, rhythmInfoList) -> {
                if (rhythmInfoList == null || rhythmInfoList.size() < 4) {
                    LogUtil.w(TAG, "get rhythm info error.");
                } else {
                    mRemoteTime = TextUtils.isEmpty(remoteTime) ? DateUtils.getCurrentTimeFormat() : remoteTime;
                    mRhythmItemList.clear();
                    mRhythmItemList.addAll(rhythmInfoList);
                    LogUtil.i(TAG, "get rhythm info: " + mRhythmItemList);
                }
            }));
        }
    }

    private void updateRhythmState() {
        // The rhythm row is hidden when the state reports no rhythm support or the device is
        // disabled. Otherwise it shows only while the light is on and the rhythm is open.
        boolean isSupportRhythm = LightDeviceManager.isSupportRhythm(mRhythmState) && mDeviceEnable;
        if (!isSupportRhythm) {
            mComponent.setRhythmVisible(false, false);
            return;
        }
        boolean isOpenRhythm = LightDeviceManager.isOpenRhythm(mRhythmState);
        boolean isRhythmRunning = LightDeviceManager.isRhythmRunning(mRhythmState);
        boolean visible = mLightOn && isOpenRhythm;
        mComponent.setRhythmVisible(visible, isRhythmRunning);
    }

    private void updateInfantMode(boolean needAnimation) {
        LogUtil.i(TAG, "updateInfantMode: mBrightness = " + mBrightness + ", mTemperatureValue = " + mTemperatureValue);
        // Float.compare demands brightness exactly 1, so 0.99 or 1.01 turns infant mode off.
        mInfantMode = Float.compare(mBrightness, 1) == 0 && mTemperatureValue == 0;
        if (mComponent != null) {
            mComponent.setInfantMode(mInfantMode, needAnimation);
        }
    }

    private void showEditTemperatureGearDialog(int position) {
        DeviceStatus localStatus = deviceStatus;
        if (localStatus == null) {
            return;
        }
        // Any open color-temperature dialog is dismissed so only one edits a gear at a time.
        if (mColorTemperatureDialog != null) {
            mColorTemperatureDialog.dismiss();
            mColorTemperatureDialog = null;
        }
        // The gear's value is captured before the dialog opens so the result handler can log it
        // after the user edits.
        int originGearTemperature = localStatus.temperatureGears[position];
        mColorTemperatureDialog = DeviceColorTemperatureDialog.show(getContext(), deviceId, position, mTemperatureValue, true,
                livedRef.createOneshotAction2((logic, result,
                        newGearValue) -> onColorTemperatureAdjustDone(originGearTemperature, position, result, newGearValue)));
    }

    private void onColorTemperatureAdjustDone(int originGearTemperature, int lastSelectedIndex, int result, int newGearValue) {
        mColorTemperatureDialog = null;
        if (result == -1) { // RESULT_UNKNOWN
            LogUtil.w(TAG, "Result=RESULT_UNKNOWN. Adjust temperature failed. editTempIndex=" + lastSelectedIndex);
        } else if (result == 0) { // RESULT_UNCHANGED
            // Only the working temperature value changes here. Neither the selected index nor the
            // device is touched.
            mTemperatureValue = newGearValue;
            LogUtil.i(TAG, "Result=RESULT_UNCHANGED. editTempIndex=" + lastSelectedIndex);
        } else if (result == 2) { // RESULT_RESET_DEFAULT
            LogUtil.i(TAG, "Result=RESULT_RESET_DEFAULT. Start resetDeviceTemperatureAndGear. editTempIndex=" + lastSelectedIndex + ", newValue=" + newGearValue
                    + ", isCurrentIndex=" + (lastSelectedIndex == mTemperatureIndex));
            DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
            if (config != null) {
                // The default value for this gear comes from the device config when one exists, or
                // else from the dialog. The reset request is sent without a callback, so a failure
                // does not roll back.
                mTemperatureValue = config.getDefaultGears()[lastSelectedIndex];
            } else {
                mTemperatureValue = newGearValue;
            }
            mTemperatureIndex = lastSelectedIndex;
            mComponent.setTemperatureIndex(lastSelectedIndex, true);
            Reporter.onActionDeviceControl(getDeviceIotName(), DeviceControlAction.TEMPERATURE);
            LightDeviceManager.resetDeviceTemperatureGear("SM_BaseControlLogic", deviceId, lastSelectedIndex, DeviceManager.isNeedConnect(deviceInfo), null);
        } else if (result == 1) { // RESULT_NEW
            LogUtil.i(TAG, "Result=RESULT_NEW. Change editTempIndex to " + lastSelectedIndex + ", newValue=" + newGearValue
                    + ", originGearTemperature=" + originGearTemperature);
            // Animation is used only when the edited gear differs from the one already selected.
            boolean isTemperatureIndexChanged = mTemperatureIndex != lastSelectedIndex;
            mTemperatureIndex = lastSelectedIndex;
            mComponent.setTemperatureIndex(lastSelectedIndex, isTemperatureIndexChanged);
        }
        // Infant mode is re-derived from the new temperature value for every result code.
        updateInfantMode(false);
    }

    private void updateDeviceInfo() {
        if (deviceInfo == null) {
            return;
        }
        setupTimer();
        setupRhythm(true);
        // Name and temperature visibility come from deviceInfo. Timer and rhythm setup also run
        // here with a full rhythm reload.
        mComponent.setDeviceName(deviceInfo.deviceName);
        mComponent.setTemperatureVisible(DeviceManager.supportTemperature(deviceInfo));
    }

    private void showBedsideLightTipDialog() {
        // Shown only for devices whose iotName is "T25N", and at most once per device id, under
        // the key deviceId + "_first_use".
        if (deviceInfo != null && Objects.equals(deviceInfo.iotName, "T25N")) {
            String key = deviceInfo.deviceId + "_first_use";
            if (KvUtil.decodeBoolean(key)) {
                return;
            }
            if (mBedsideLightTipDialog != null && mBedsideLightTipDialog.isShowing()) {
                return;
            }
            Log.i(TAG, "showBedsideLightTipDialog");
            // The flag is stored before the dialog appears, so it is not shown again even if this
            // one is dismissed without a tap.
            KvUtil.encode(key, Boolean.TRUE);
            mBedsideLightTipDialog = ConfirmDialog.show(getActivity(), getString(R.string.txt_bedside_light_tip), null, getString(R.string.btn_know), null, b -> {
                if (b) {
                    Log.i(TAG, "batteryTipDialog dismissed");
                }
            });
        }
    }

    private void testRhythm() {
        mRemoteTime = "2024-06-04 04:45:00";
        mRhythmItemList.clear();
        mRhythmItemList.add(new LightRhythmItem("2024-06-04 04:46:00", 3000));
        mRhythmItemList.add(new LightRhythmItem("2024-06-04 12:00:00", 5000));
        mRhythmItemList.add(new LightRhythmItem("2024-06-04 19:39:00", 3500));
        mRhythmItemList.add(new LightRhythmItem("2024-06-04 19:34:00", 3000));
    }
}
