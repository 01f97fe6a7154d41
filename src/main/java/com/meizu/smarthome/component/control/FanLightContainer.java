/*
 * Runs the control panel for a combined fan and light device: it inflates the layout, binds its
 * views, mirrors device status into fields and views, and turns user gestures into device
 * commands. Status arrives through onDeviceInfoLoaded, onDeviceStatusLoaded and
 * onExtraStatusLoaded, which copy it into the m* fields through setupUiState and then redraw every
 * control through updateDeviceUiState. A gesture first updates the fields, redraws, then adds a
 * value to a per-setting RepeatTaskQueue whose onExecute calls a device manager; the failure
 * handlers put the drawn state back. Swipes switch between the two-column layout and light-only or
 * fan-only layouts through ConstraintSet transitions, and one shared TransitionStateListener
 * blocks redraws while a transition runs and wires the option clicks when it ends.
 */
package com.meizu.smarthome.component.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.meizu.common.widget.VerticalSeekBar;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseControlActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.LightRhythmItem;
import com.meizu.smarthome.bean.status.FanLightDeviceStatus;
import com.meizu.smarthome.component.base.BaseControlContainer;
import com.meizu.smarthome.dialog.DeviceColorTemperatureDialog;
import com.meizu.smarthome.dialog.LightRhythmDialog;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.logic.base.SceneMode;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FanLightDeviceManager;
import com.meizu.smarthome.manager.device.LightDeviceManager;
import com.meizu.smarthome.report.DeviceControlAction;
import com.meizu.smarthome.report.Reporter;
import com.meizu.smarthome.util.DateUtils;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.RepeatTaskQueue;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.util.ToastUtils;
import com.meizu.smarthome.util.ViewUtil;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.BrightnessSettingWindow;
import com.meizu.smarthome.view.SwipeHorizontalLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

/**
 * Silences the lint check that flags android.util.Log calls, which the class makes next to its
 * LogUtil calls.
 */
@SuppressLint("LogNotTimber")
public class FanLightContainer extends BaseControlContainer {
    private static final String TAG = "FanLightContainer";

    /**
     * Opens the fine dimming window; shown only while mShowMillionDimmingIcon is true and forced
     * invisible in fan-only layout.
     */
    private View mExpandView;
    /**
     * Reports left swipe, right swipe and single tap to the listener set at the end of
     * onCreateView.
     */
    private SwipeHorizontalLayout mSwipeHorizontalLayout;
    private TextView mSwipeTipView;
    private TextView mLeftSwipeView;
    private TextView mRightSwipeView;
    /**
     * Root of every ConstraintSet change and of every delayed transition started by this class.
     */
    private ConstraintLayout mContentLayout;
    private TextView mDeviceNameView;
    private TextView mBrightStateView;
    private TextView mFanStateView;
    /**
     * Divider between the brightness and fan speed texts; hidden together with them whenever
     * mTvNorState shows.
     */
    private View mStateLine;
    /**
     * Single status line used for reset, offline and all-off states instead of the two value
     * texts.
     */
    private TextView mTvNorState;
    private TextView mTvNetworkTip;
    private ImageView mBrightIcon;
    private ImageView mFanIcon;
    private VerticalSeekBar mBrightSeekBar;
    private VerticalSeekBar mFanSeekBar;
    /**
     * Row that shows the current colour temperature; tapping it enters light-only layout, where it
     * fades out.
     */
    private ViewGroup mTempModeSwitch;
    /**
     * Row that shows the current fan mode; tapping it enters fan-only layout, where it fades out.
     */
    private ViewGroup mFanModeSwitch;
    private TextView mTemperatureTv;
    private TextView mFanModeTv;
    /**
     * Gear buttons shown only in light-only layout; restoreLayout fades them out when returning.
     */
    private ViewGroup mTemperatureOptionLayout;
    private ViewGroup mFanModeOptionLayout;
    /**
     * Its tag holds the last drawn on/off state as a Boolean; the click handler toggles from that
     * tag.
     */
    private ImageView mLightSwitch;
    /**
     * Same tag convention as mLightSwitch, holding the last drawn fan on/off state.
     */
    private ImageView mFanSwitch;
    private ViewGroup mRhythmLayout;
    private TextView mTvRhythmState;
    private TextView mTvRhythmResume;
    private ViewGroup mSceneModeLayout;

    /**
     * Slots filled once in onCreateView; the array index is the gear index used by the temperature
     * commands and by calculateTemperatureIndex.
     */
    private final View[] mTemperatureViews = new View[3];
    /**
     * Slot index equals the view's Integer tag, which is the fan mode value sent to the device.
     */
    private final View[] mFanModeViews = new View[4];
    /**
     * Each view's String tag is parsed into the scene mode value it selects.
     */
    private final View[] mSceneModeViews = new View[4];

    /**
     * Constraints captured at the end of onCreateView, before any single layout is applied;
     * restoreLayout reapplies them.
     */
    private ConstraintSet mOriConstrainSet;

    /**
     * Written only by setDeviceEnable; true only with network, a connected device and no reset.
     * Icon, switch, rhythm and scene code read it.
     */
    private boolean mDeviceEnable = false;
    private boolean mShowMillionDimmingIcon;
    private boolean mSupportMillionDimming;
    /**
     * True while a ring pop animation plays; both showCurrent*ByIndex methods return at once then,
     * so neither the index nor the selection is updated.
     */
    private boolean mRingViewAnimationRunning = false;
    /**
     * True between start and end or cancel of a transition using mTransitionListener;
     * updateDeviceUiState does nothing while it is set.
     */
    private boolean mTransitionAnimationRunning = false;
    /**
     * At most one of this and mOnlyShowFan is true; both false means the two-column layout.
     */
    private boolean mOnlyShowLight = false;
    private boolean mOnlyShowFan = false;
    /**
     * Shared by the redraw transition and both single-layout transitions, so all of them toggle
     * mTransitionAnimationRunning.
     */
    private TransitionStateListener mTransitionListener = new TransitionStateListener();

    // current device status
    private boolean mFanOnOff;
    /**
     * Defaults used until setupUiState copies a FanLightDeviceStatus in: light on, brightness 100,
     * fan speed 100 percent.
     */
    private boolean mLightOnOff = true;
    private float mCurBrightness = 100;
    private int mFanGearPercent = 100;
    private int mCurLightTemp = 0;
    /**
     * -1 means no gear or mode is selected; the index is clamped or matched from the status by the
     * calculate* methods.
     */
    private int mCurrentTemperatureIndex = -1;
    private int mCurrentFanModeIndex = -1;

    private BrightnessSettingWindow mSettingWindow;

    /**
     * Each queue is created on the first command of its kind and reused for the life of the
     * container.
     */
    private RepeatTaskQueue<Integer> mLightOnOffCmdQueue;
    private RepeatTaskQueue<Integer> mTemperatureCmdQueue;
    private RepeatTaskQueue<Float> mBrightnessCmdQueue;
    private RepeatTaskQueue<Integer> mFanOnOffCmdQueue;
    private RepeatTaskQueue<Integer> mFanGearCmdQueue;
    private RepeatTaskQueue<Integer> mFanModeCmdQueue;
    /**
     * Pending delayed error toast; replaced or cancelled by every call to delayToastError.
     */
    private Subscription mToastSub;

    // rhythm
    private String mRemoteTime;
    /**
     * Filled only from a result of at least four items, so a list with fewer items is treated as
     * not loaded.
     */
    private final ArrayList<LightRhythmItem> mRhythmItemList = new ArrayList<>();
    /**
     * Keeps setupRhythm from starting the rhythm fetch more than once per container.
     */
    private boolean mHasQueryRhythm = false;
    /**
     * Bit flags read through LightDeviceManager; copied from the status in setupRhythm and edited
     * locally by clicks before the device confirms.
     */
    private int mRhythmState;
    private Dialog mColorTemperatureDialog;
    /**
     * Revert values captured on the UI thread before each enqueue and read by onExecute when the
     * command runs.
     */
    private int mFanGearOldPercent;
    private int mBrightnessOldValue;

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View mineView = inflater.inflate(R.layout.layout_device_control_fan_light, parent, true);
        mSwipeHorizontalLayout = mineView.findViewById(R.id.ly_swipe_horizontal);
        mContentLayout = mineView.findViewById(R.id.layout_animator);
        mDeviceNameView = mineView.findViewById(R.id.tv_device_name);
        mBrightStateView = mineView.findViewById(R.id.tv_first_state);
        mFanStateView = mineView.findViewById(R.id.tv_second_state);
        mTvNorState = mineView.findViewById(R.id.tv_nor_state);
        mTvNetworkTip = mineView.findViewById(R.id.tv_network_tip);
        mBrightIcon = mineView.findViewById(R.id.iv_seekbar_bright);
        mFanIcon = mineView.findViewById(R.id.iv_seekbar_fan);
        mBrightSeekBar = mineView.findViewById(R.id.seekbar_bright);
        mFanSeekBar = mineView.findViewById(R.id.seekbar_fan);
        mTempModeSwitch = mineView.findViewById(R.id.ly_temperature_switch);
        mFanModeSwitch = mineView.findViewById(R.id.ly_fan_mode_switch);
        mTemperatureTv = mineView.findViewById(R.id.tv_temperature);
        mFanModeTv = mineView.findViewById(R.id.tv_fan);
        mTemperatureOptionLayout = mineView.findViewById(R.id.ly_temp_buttons);
        mFanModeOptionLayout = mineView.findViewById(R.id.ly_mode_buttons);
        mLightSwitch = mineView.findViewById(R.id.iv_light_switch);
        mFanSwitch = mineView.findViewById(R.id.iv_fan_switch);
        mStateLine = mineView.findViewById(R.id.v_state_line);
        mExpandView = mineView.findViewById(R.id.v_expand);
        mRhythmLayout = mineView.findViewById(R.id.rl_rhythm);
        mTvRhythmState = mineView.findViewById(R.id.tv_rhythm_state);
        mTvRhythmResume = mineView.findViewById(R.id.tv_rhythm_resume);
        mSceneModeLayout = mineView.findViewById(R.id.ly_scene_mode);
        // Rhythm row opens the rhythm dialog only while running; the resume text sets the rhythm
        // flags back and sends a resume command.
        mineView.findViewById(R.id.rl_rhythm).setOnClickListener(v -> onRhythmDescClick());
        mineView.findViewById(R.id.tv_rhythm_resume).setOnClickListener(v -> onRhythmResumeClick());

        // temperature
        mTemperatureViews[0] = mineView.findViewById(R.id.fl_temperature_d1);
        mTemperatureViews[1] = mineView.findViewById(R.id.fl_temperature_d2);
        mTemperatureViews[2] = mineView.findViewById(R.id.fl_temperature_d3);

        // fan mode
        mFanModeViews[0] = mContentLayout.findViewById(R.id.fl_fan_mode_1);
        mFanModeViews[1] = mContentLayout.findViewById(R.id.fl_fan_mode_2);
        mFanModeViews[2] = mContentLayout.findViewById(R.id.fl_fan_mode_3);
        mFanModeViews[3] = mContentLayout.findViewById(R.id.fl_fan_mode_4);
        // The fourth fan mode starts hidden; setSceneModeAndSoftWindVisible shows it only when the
        // status supports scene mode.
        mFanModeViews[3].setVisibility(View.GONE);

        // These Integer tags are both the slot index and the mode value passed to setFanMode and
        // matched in calculateFanModeIndex.
        mFanModeViews[0].setTag(0);
        mFanModeViews[1].setTag(1);
        mFanModeViews[2].setTag(2);
        mFanModeViews[3].setTag(3);

        // scene mode
        mSceneModeViews[0] = mineView.findViewById(R.id.ly_scene_1);
        mSceneModeViews[1] = mineView.findViewById(R.id.ly_scene_2);
        mSceneModeViews[2] = mineView.findViewById(R.id.ly_scene_3);
        mSceneModeViews[3] = mineView.findViewById(R.id.ly_scene_4);
        // A tag that is not a number is logged and falls back to value 1, the same fallback
        // updateSceneModeState uses, so both read the same value for a view.
        for (View sceneModeView : mSceneModeViews) {
            int sceneModeValue;
            try {
                sceneModeValue = Integer.parseInt(sceneModeView.getTag().toString());
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, e);
                sceneModeValue = 1;
            }
            // Copied into an effectively final local so the click lambda can capture the parsed
            // value.
            int finalSceneModeValue = sceneModeValue;
            sceneModeView.setOnClickListener(v -> {
                // Looks the value up in SceneMode entries; a value with no entry selects
                // SceneMode.EYE rather than nothing.
                SceneMode newSceneMode = SceneMode.getEntries().stream()
                        .filter(target -> target.getValue() == finalSceneModeValue)
                        .findFirst()
                        .orElse(SceneMode.EYE);
                // Selection is drawn before the command, and sendSceneModeCmd does not undo it on
                // failure; only a toast appears.
                updateSceneModeState(newSceneMode);
                sendSceneModeCmd(newSceneMode);
                // set none rhythm
                mRhythmState = mRhythmState & 0xFB;
                updateRhythmState();
            });
        }
        mSwipeTipView = mineView.findViewById(R.id.tv_swipe_tip);
        mLeftSwipeView = mineView.findViewById(R.id.tv_left_swipe_tip);
        mRightSwipeView = mineView.findViewById(R.id.tv_right_swipe_tip);

        // mutate() gives each bar its own drawable state, so changes on one bar do not reach other
        // users of the same resource.
        mBrightSeekBar.setProgressDrawable(mBrightSeekBar.getProgressDrawable().mutate());
        mFanSeekBar.setProgressDrawable(mFanSeekBar.getProgressDrawable().mutate());

        // Without a device config the bounds default to 1 and 100; the fan bar below uses these
        // same brightness bounds.
        DeviceConfigBean configBean = DeviceConfigLoader.getByDeviceInfo(mDeviceInfo);
        int userMax = configBean != null ? configBean.maxUserBrightness : 100;
        int userMin = configBean != null ? configBean.minUserBrightness : 1;
        mBrightSeekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnVerSeekBarChangeListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                // Pushes the thumb back up so the bar never rests below userMin, whether the
                // change came from the user or from code.
                if (progress < userMin) {
                    seekBar.setProgress(userMin);
                }

                if (fromUser) {
                    int value = progress;
                    // Clamps into [userMin, userMax]; with bounds 1 and 100, progress 0 gives 1,
                    // 120 gives 100 and 50 stays 50.
                    value = value >= userMin ? Math.min(value, userMax) : userMin;

                    mBrightStateView.setText(seekBar.getContext().getString(R.string.brightness_value,
                            String.valueOf(value)));

                    // The field is set before the icon check and the command, since
                    // updateMillionDimmingIcon and later redraws read it.
                    mCurBrightness = value;
                    updateMillionDimmingIcon();
                    setDeviceBrightness(mCurBrightness);
                }
            }

            @Override
            public void onStartTrackingTouch(VerticalSeekBar seekBar) {
                //ignore
            }

            @Override
            public void onStopTrackingTouch(VerticalSeekBar seekBar) {
                //ignore
            }
        });
        // Same clamp as the brightness bar; the result is a percent shown in the fan speed text
        // and sent as the fan gear.
        mFanSeekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnVerSeekBarChangeListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar verticalSeekBar, int i, boolean b) {
                if (i < userMin) {
                    verticalSeekBar.setProgress(userMin);
                }
                if (b) {
                    int value = i;
                    value = value >= userMin ? Math.min(value, userMax) : userMin;

                    mFanStateView.setText(verticalSeekBar.getContext().getString(R.string.fan_speed_value,
                            String.valueOf(value)));
                    mFanGearPercent = value;
                    setFanGearPercent(mFanGearPercent);
                }
            }

            @Override
            public void onStartTrackingTouch(VerticalSeekBar verticalSeekBar) {
                //ignore
            }

            @Override
            public void onStopTrackingTouch(VerticalSeekBar verticalSeekBar) {
                //ignore
            }
        });

        // Passes the current brightness so the fine dimming window starts from the value shown,
        // including values below 1.
        mExpandView.setOnClickListener(v -> showBrightnessSettingWindow(mCurBrightness));

        // 布局尚未测量出高度时，设置默认高度
        mTempModeSwitch.postDelayed(() -> {
            if (mTempModeSwitch.getHeight() <= 0) {
                ViewGroup.LayoutParams lp = mTempModeSwitch.getLayoutParams();
                lp.height = ViewUtil.dpToPx(mTempModeSwitch.getContext(), 35);
                mTempModeSwitch.setLayoutParams(lp);
            }
        }, 150);
        mTempModeSwitch.setOnClickListener(v -> showSingleLight());
        mFanModeSwitch.postDelayed(() -> {
            if (mFanModeSwitch.getHeight() <= 0) {
                ViewGroup.LayoutParams lp = mFanModeSwitch.getLayoutParams();
                lp.height = ViewUtil.dpToPx(mFanModeSwitch.getContext(), 35);
                mFanModeSwitch.setLayoutParams(lp);
            }
        }, 150);
        mFanModeSwitch.setOnClickListener(v -> showSingleFan());
        // The light switch falls back to 110 dp if it still has no height after 150 ms.
        mLightSwitch.postDelayed(() -> {
            if (mLightSwitch.getHeight() <= 0) {
                ViewGroup.LayoutParams lp = mLightSwitch.getLayoutParams();
                lp.height = ViewUtil.dpToPx(mLightSwitch.getContext(), 110);
                mLightSwitch.setLayoutParams(lp);
            }
        }, 150);
        // The tag is the last state drawn by setLightSwitchUiState; with no tag yet the click
        // turns the light on.
        mLightSwitch.setOnClickListener(v -> {
            boolean lightOn;
            Object tag = v.getTag();
            if (tag instanceof Boolean) {
                lightOn = !(Boolean) tag;
            } else {
                lightOn = true;
            }
            // The field must change before the redraw, because updateDeviceUiState builds the
            // switch state from mLightOnOff.
            mLightOnOff = lightOn;
            Context context = getActivity();
            updateDeviceUiState(context, mDeviceStatus, true);
            setLightStatus(lightOn);
            // lightOn为true，暂停的时候开启灯应该转换为播放状态
            if (mLightOnOff && mRhythmState == 3) {
                mRhythmState = 0x7;
                updateRhythmState();
            }
        });
        // Mirrors the light switch: toggle from the drawn tag, redraw with animation, then queue
        // the command.
        mFanSwitch.setOnClickListener(v -> {
            boolean fanOn;
            Object tag = v.getTag();
            if (tag instanceof Boolean) {
                fanOn = !(Boolean) tag;
            } else {
                fanOn = true;
            }
            mFanOnOff = fanOn;
            Context context = getActivity();
            updateDeviceUiState(context, mDeviceStatus, true);
            setFanStatus(fanOn);
        });

        // Left swipe goes from light-only back to both, or from both to fan-only; right swipe
        // mirrors this. A tap only leaves a single layout.
        mSwipeHorizontalLayout.setListener(new SwipeHorizontalLayout.SwipeHorizontalListener() {
            @Override
            public void onLeftSwipe() {
                if (mOnlyShowLight) {
                    restoreLayout();
                } else if (!mOnlyShowFan) {
                    //左滑展示风扇
                    showSingleFan();
                }
            }

            @Override
            public void onRightSwipe() {
                if (mOnlyShowFan) {
                    restoreLayout();
                } else if (!mOnlyShowLight) {
                    //右滑展示灯光
                    showSingleLight();
                }
            }

            @Override
            public void onSingleTap() {
                if (mOnlyShowLight || mOnlyShowFan) {
                    restoreLayout();
                }
            }
        });

        // Clone taken after all views are bound and before any single layout, so it holds the
        // two-column constraints.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mContentLayout);
        mOriConstrainSet = constraintSet;

        // The swipe tip flag is stored per device; entering either single layout clears it for
        // good.
        boolean isTipVisible = FanLightDeviceManager.getDrawTipVisible(mDeviceId);
        mSwipeTipView.setVisibility(isTipVisible ? View.VISIBLE : View.GONE);

        return mineView;
    }

    @Override
    public void onDestroy(LifecycleOwner lifecycleOwner) {
        super.onDestroy(lifecycleOwner);
        dismissBrightnessSettingWindow();
        if (mColorTemperatureDialog != null) {
            mColorTemperatureDialog.dismiss();
            mColorTemperatureDialog = null;
        }
    }

    @Override
    protected void onDeviceInfoLoaded(Context context) {
        DeviceInfo deviceInfo = mDeviceInfo;
        if (deviceInfo == null) {
            return;
        }
        String deviceName = deviceInfo.deviceName;
        mDeviceNameView.setText(deviceName);

        setupRhythm(true);

        if (deviceInfo.status instanceof FanLightDeviceStatus) {
            // Without an activity the fields stay at their previous values and nothing is redrawn.
            if (getActivity() != null) {
                setupUiState(mDeviceInfo.status);
                updateDeviceUiState(getActivity(), mDeviceInfo.status, false);
            }
        }
    }

    @Override
    protected void onDeviceStatusLoaded(Context context) {
        LogUtil.i(TAG, "onDeviceStatusLoaded");
        setupUiState(mDeviceStatus);
        updateDeviceUiState(context, mDeviceStatus, false);
        // 设备状态变化时重新检查律动更新
        setupRhythm(false);
    }

    @Override
    protected void onExtraStatusLoaded() {
        LogUtil.d(TAG, "onExtraStatusLoaded");
        updateExtraState(mDeviceStatus);
    }

    @Override
    protected void onNetworkChanged() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            updateDeviceUiState(activity, mDeviceStatus, false);
        }
    }

    /**
     * Picks the gear closest to the status temperature, uses lastGearIndex on a tie and clamps to
     * the gear range. With gears 20, 50, 80: temperature 60 gives distances 40, 10, 20 and index
     * 1; temperature 35 ties gears 0 and 1, so lastGearIndex decides, and a lastGearIndex of 5
     * clamps to 2. An empty gear array ends as min(0, -1), which is -1.
     */
    private int calculateTemperatureIndex(DeviceStatus deviceStatus) {
        if (deviceStatus == null) {
            Log.w(TAG, "can not calculate temperature when device status is null.");
            return -1;
        }
        int temperature = deviceStatus.temperature;
        int[] gears = deviceStatus.temperatureGears;
        int index = 0;
        int minDeltaTemp = Integer.MAX_VALUE;
        List<Integer> candidateIndexList = new ArrayList<>();
        for (int i = 0; i < gears.length; i++) {
            int deltaTemperature = Math.abs(gears[i] - temperature);
            if (deltaTemperature < minDeltaTemp) {
                candidateIndexList.clear();
                candidateIndexList.add(i);
                minDeltaTemp = deltaTemperature;
            } else if (deltaTemperature == minDeltaTemp) {
                candidateIndexList.add(i);
            }
        }

        if (candidateIndexList.size() == 1) {
            index = candidateIndexList.get(0);
        } else if (candidateIndexList.size() > 1) {
            index = deviceStatus.lastGearIndex;
        }

        index = Math.max(index, 0);
        index = Math.min(index, gears.length - 1);
        return index;
    }

    /**
     * Only a FanLightDeviceStatus changes the fields; any other status leaves them as they were.
     * The fan percent is looked up from the fanGear value.
     */
    private void setupUiState(DeviceStatus deviceStatus) {
        if (deviceStatus instanceof FanLightDeviceStatus) {
            FanLightDeviceStatus fanLightDeviceStatus = (FanLightDeviceStatus) deviceStatus;
            boolean fanOnOff = fanLightDeviceStatus.fanOnOff;
            boolean lightSwitchOnOff = fanLightDeviceStatus.switchOn;
            float brightness = fanLightDeviceStatus.userBrightness;
            int temperature = fanLightDeviceStatus.temperature;
            int fanMode = fanLightDeviceStatus.fanGear;
            int fanGearPercent = FanLightDeviceManager.getFanGearPercent(mDeviceId, fanMode);

            mFanOnOff = fanOnOff;
            mLightOnOff = lightSwitchOnOff;
            mCurBrightness = brightness;
            mCurLightTemp = temperature;
            mFanGearPercent = fanGearPercent;
            mCurrentTemperatureIndex = calculateTemperatureIndex(deviceStatus);
            mCurrentFanModeIndex = calculateFanModeIndex(deviceStatus);
        }
    }

    /**
     * Returns the slot whose Integer tag equals the status fanMode; with tags 0 to 3, fanMode 2
     * gives 2 and fanMode 7 gives -1. A later match overwrites an earlier one.
     */
    private int calculateFanModeIndex(DeviceStatus deviceStatus) {
        if (!(deviceStatus instanceof FanLightDeviceStatus)) {
            Log.w(TAG, "can not calculate fan mode when device status is invalid.");
            return -1;
        }

        FanLightDeviceStatus newDeviceStatus = (FanLightDeviceStatus) deviceStatus;
        int fanMode = newDeviceStatus.fanMode;

        int fanModeIndex = -1;

        for (int i = 0; i < mFanModeViews.length; i++) {
            View modeView = mFanModeViews[i];
            if (modeView.getTag() instanceof Integer && (Integer) modeView.getTag() == fanMode) {
                fanModeIndex = i;
            }
        }

        return fanModeIndex;
    }

    /**
     * Redraws every control from the fields, plus enable flags from the status. Returns early
     * while a transition runs, so a status update arriving then is not drawn until the next call.
     */
    private void updateDeviceUiState(Context context, DeviceStatus deviceStatus, boolean animation) {
        if (mTransitionAnimationRunning) {
            Log.i(TAG, "can not call updateDeviceState() when animation running.");
            return;
        }
        Log.i(TAG, "updateDeviceState");

        TransitionSet transitionSet;
        transitionSet = new AutoTransition();
        transitionSet.setDuration(150);
        transitionSet.addListener(mTransitionListener);
        // Layout changes made below animate over 150 ms; because this transition carries
        // mTransitionListener, its end also rewires option clicks when a single layout is active.
        TransitionManager.beginDelayedTransition(mContentLayout, transitionSet);

        if (deviceStatus instanceof FanLightDeviceStatus && context != null) {
            FanLightDeviceStatus fanLightDeviceStatus = (FanLightDeviceStatus) deviceStatus;

            boolean hasNetwork = NetWorkUtil.isNetworkAvailable(context.getApplicationContext());
            boolean deviceReset = fanLightDeviceStatus.deviceReset;
            boolean enableStatus = fanLightDeviceStatus.connectState;
            // For example: network on, connected and not reset gives true; any one of them failing
            // disables the switches and both bars.
            boolean isEnable = hasNetwork && enableStatus && !deviceReset;

            boolean fan = mFanOnOff;
            boolean light = mLightOnOff;

            boolean isFanSwitch = fan && isEnable;
            boolean isLightSwitch = light && isEnable;

            // Must run first, since the switch, seek bar and fan icon drawers read mDeviceEnable.
            setDeviceEnable(isEnable, isLightSwitch, isFanSwitch);
            setTemperatureValue();
            showCurrentTemperatureByIndex(mCurrentTemperatureIndex, animation);
            setLightSwitchUiState(isLightSwitch, animation);
            // The bar takes whole numbers and at least 1, so a brightness of 0.4 is drawn as 1.
            setLightSeekBarState(isLightSwitch, Math.max(1, (int) mCurBrightness));
            showCurrentFanModeByIndex(mCurrentFanModeIndex, animation);
            setFanSwitchUiState(isFanSwitch, animation);
            setFanSeekBarUiState(isFanSwitch, mFanGearPercent);

            float brightValue = mCurBrightness;
            int fanValue = mFanGearPercent;

            // Text priority: reset, then offline, then both off, then the two values. Without
            // network all texts hide and only the network tip shows.
            if (hasNetwork) {
                if (deviceReset) {
                    //重置状态
                    mBrightStateView.setVisibility(View.INVISIBLE);
                    mFanStateView.setVisibility(View.INVISIBLE);
                    mStateLine.setVisibility(View.INVISIBLE);
                    mTvNorState.setText(context.getString(R.string.device_reset_state));
                    mTvNorState.setVisibility(View.VISIBLE);
                } else if (!enableStatus) {
                    //离线状态
                    mBrightStateView.setVisibility(View.INVISIBLE);
                    mFanStateView.setVisibility(View.INVISIBLE);
                    mStateLine.setVisibility(View.INVISIBLE);
                    mTvNorState.setText(context.getString(R.string.device_is_offline));
                    mTvNorState.setVisibility(View.VISIBLE);
                } else {
                    if (!fan && !light) {
                        //全部关闭的情况
                        mBrightStateView.setVisibility(View.INVISIBLE);
                        mFanStateView.setVisibility(View.INVISIBLE);
                        mStateLine.setVisibility(View.INVISIBLE);
                        mTvNorState.setText(context.getString(R.string.device_is_off));
                        mTvNorState.setVisibility(View.VISIBLE);
                    } else {
                        mBrightStateView.setVisibility(View.VISIBLE);
                        mFanStateView.setVisibility(View.VISIBLE);
                        mStateLine.setVisibility(View.VISIBLE);
                        mTvNorState.setVisibility(View.INVISIBLE);
                        //正常开启或关闭灯光/风扇
                        String firstState = light ?
                                context.getString(R.string.brightness_value,
                                        brightValue >= 1 ? String.valueOf((int) brightValue) : String.valueOf(brightValue)) :
                                context.getString(R.string.device_is_off);
                        // Brightness of 1 or more is shown as a whole number, 37.8 as 37; below 1
                        // the float is shown, for example 0.25.
                        mBrightStateView.setText(firstState);

                        if (mCurBrightness == 0.0f && brightValue <= 1 && brightValue > 0) {
                            mCurBrightness = brightValue;
                        }

                        String secondState = fan ?
                                context.getString(R.string.fan_speed_value, String.valueOf(fanValue)) :
                                context.getString(R.string.device_is_off);
                        mFanStateView.setText(secondState);
                    }
                }
            } else {
                mBrightStateView.setVisibility(View.INVISIBLE);
                mFanStateView.setVisibility(View.INVISIBLE);
                mStateLine.setVisibility(View.INVISIBLE);
                mTvNorState.setVisibility(View.INVISIBLE);
            }

            mTvNetworkTip.setVisibility(hasNetwork ? View.INVISIBLE : View.VISIBLE);
            // The fine dimming icon needs support, an enabled device, the light on, the two-column
            // or light-only layout and brightness in (0, 1]; 0.5 shows it, 1.5 hides it.
            mSupportMillionDimming = fanLightDeviceStatus.millionDimming;

            mShowMillionDimmingIcon = mSupportMillionDimming && isEnable && isLightSwitch
                    && !mOnlyShowFan && mCurBrightness > 0.0f && mCurBrightness <= 1.0f;
            mExpandView.setVisibility(mShowMillionDimmingIcon ? View.VISIBLE : View.INVISIBLE);

            // Rhythm and scene mode are refreshed on every full redraw, not only on extra status.
            updateExtraState(deviceStatus);
        } else {
            // A null context or a status that is not fan-light disables both switches and both
            // bars.
            setDeviceEnable(false, false, false);
        }
    }

    /**
     * Same rule as in updateDeviceUiState, without the fan-only check; called while the brightness
     * bar is dragged.
     */
    private void updateMillionDimmingIcon() {
        mShowMillionDimmingIcon = mSupportMillionDimming && mDeviceEnable && mLightOnOff &&
                mCurBrightness > 0.0f && mCurBrightness <= 1.0f;
        if (mExpandView != null) {
            mExpandView.setVisibility(mShowMillionDimmingIcon ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Shows the scene row only when supported and enables it only with the light on and the device
     * enabled. A scene value of 0 or less, a null status or a value with no SceneMode entry leaves
     * every scene unselected.
     */
    private void updateExtraState(DeviceStatus deviceStatus) {
        // 先判断是否显示律动和风爽
        setupRhythm(false);
        setSceneModeAndSoftWindVisible();
        setSceneModeEnable(mLightOnOff && mDeviceEnable);

        int sceneModeValue = deviceStatus != null ? deviceStatus.sceneMode : 0;
        if (sceneModeValue <= 0) {
            updateSceneModeState(null);
        } else {
            SceneMode newSceneMode = SceneMode.getEntries().stream()
                    .filter(target -> target.getValue() == sceneModeValue)
                    .findFirst()
                    .orElse(null);
            updateSceneModeState(newSceneMode);
        }
    }

    /**
     * 延迟500毫秒提示设备异常
     */
    private void delayToastError(int error) {
        // Any earlier pending toast is dropped first, so several failures within 500 ms show only
        // the last one; an error of 0 just cancels.
        removeToastBrightnessError();
        //过滤调调节成功的状态
        if (error != 0) {
            Log.i(TAG, "delayToastError start");
            mToastSub = Observable.timer(500, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                    .subscribe((Long aLong) -> {
                        Log.i(TAG, "delayToastError do");
                        showErrorTip(error);
                    });
        }
    }

    /**
     * Safe to call with nothing pending; the field is always null afterwards.
     */
    private void removeToastBrightnessError() {
        if (null != mToastSub) {
            mToastSub.unsubscribe();
        }
        mToastSub = null;
    }

    /**
     * 设置进度色的状态(边界态不变)
     *
     * @param enable     true表示点亮，false表示熄灭
     * @param percentage 总亮度的百分比
     */
    private void setLightSeekBarState(boolean enable, int percentage) {
        Log.i(TAG, "setLightSeekBarState: on = " + enable + ", progress = " + percentage);
        mBrightSeekBar.setProgress(percentage);
        //边界态不变，仅外置变化
        mBrightIcon.setImageResource(mDeviceEnable && enable ?
                R.drawable.ic_seekbar_bright_enable2 : R.drawable.ic_seekbar_bright_disable2);
    }

    /**
     * 设置光的开关状态
     */
    private void setLightSwitchUiState(boolean enable, boolean animation) {
        Log.i(TAG, "setLightSwitchUiState : on = " + enable + ", anim = " + animation);

        mLightSwitch.setImageResource(mDeviceEnable ?
                (enable ? R.drawable.ic_light_on : R.drawable.ic_light_off) : R.drawable.ic_light_dis);
        Object tag = mLightSwitch.getTag();
        if (tag instanceof Boolean && (Boolean) tag == enable) {
            Log.i(TAG, "setLightSwitchUiState : skip same state");
            return;
        }
        mLightSwitch.setTag(enable);

        // Child views are found by tag strings; a gear missing one of them is skipped in the loop
        // below.
        ImageView[] temperatureImageViews = new ImageView[mTemperatureViews.length];
        ImageView[] tempRingImageViews = new ImageView[mTemperatureViews.length];
        ImageView[] tempEditImageViews = new ImageView[mTemperatureViews.length];
        for (int i = 0; i < mTemperatureViews.length; i++) {
            View itemView = mTemperatureViews[i];
            itemView.setEnabled(enable);
            ImageView select = itemView.findViewWithTag("tag_ring_view");
            ImageView temperatureImageView = itemView.findViewWithTag("tag_temperature_view");
            ImageView tempEditImageView = itemView.findViewWithTag("tag_temp_edit_view");
            tempRingImageViews[i] = select;
            temperatureImageViews[i] = temperatureImageView;
            tempEditImageViews[i] = tempEditImageView;
        }

        // Duration 0 still applies the end state, since fillAfter keeps it: off shrinks gears to
        // 25 percent and rings to 10 percent.
        int duration = animation ? 300 : 0;
        Animation scaleAnimation = enable ? new ScaleAnimation(0.25f, 1.00f, 0.25f, 1.00f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f) :
                new ScaleAnimation(1.00f, 0.25f, 1.00f, 0.25f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setDuration(duration);

        Animation ringScaleAnimation = enable ? new ScaleAnimation(0.10f, 1.00f, 0.10f, 1.00f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f) :
                new ScaleAnimation(1.00f, 0.10f, 1.00f, 0.10f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        ringScaleAnimation.setFillAfter(true);
        ringScaleAnimation.setDuration(duration);

        // Despite its name this is a scale; the set adds the alpha fade, so the edit icon shrinks
        // and fades together.
        Animation editAlphaAnimation = enable ? new ScaleAnimation(0.10f, 1.00f, 0.10f, 1.00f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f) :
                new ScaleAnimation(1.00f, 0.10f, 1.00f, 0.10f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = enable ? new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(1.0f, 0.0f);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(editAlphaAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setFillAfter(true);
        animationSet.setDuration(duration);

        // Runs over exactly three slots, the length of mTemperatureViews.
        for (int i = 0; i < 3; i++) {
            ImageView imageView = temperatureImageViews[i];
            if (imageView != null) {
                imageView.startAnimation(scaleAnimation);
                Drawable drawable = imageView.getDrawable();
                // Turning off starts the drawable's layer change over the same duration; turning
                // on resets it to the first layer at once.
                if (drawable instanceof TransitionDrawable) {
                    TransitionDrawable transitionDrawable = (TransitionDrawable) drawable;
                    if (enable) {
                        transitionDrawable.resetTransition();
                    } else {
                        transitionDrawable.startTransition(duration);
                    }
                }
            }

            ImageView ringImageView = tempRingImageViews[i];
            if (ringImageView != null) {
                ringImageView.startAnimation(ringScaleAnimation);
            }

            ImageView editImageView = tempEditImageViews[i];
            // Only the visible edit icon animates; showCurrentTemperatureByIndex sets its alpha,
            // so the hidden ones stay untouched.
            if (editImageView != null && editImageView.getVisibility() == View.VISIBLE) {
                editImageView.startAnimation(animationSet);
            }
        }
    }

    /**
     * When enable is false the row is removed from layout and the state text and resume button
     * keep their last values.
     */
    private void setRhythmVisible(boolean enable, boolean running) {
        mRhythmLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
        if (enable) {
            if (running) {
                mTvRhythmState.setText(StringUtil.getString(R.string.txt_light_rhythm_running));
                mTvRhythmResume.setVisibility(View.GONE);
            } else {
                mTvRhythmState.setText(StringUtil.getString(R.string.txt_light_rhythm_stop));
                mTvRhythmResume.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 设置控制风速seekBar的控制状态
     */
    private void setFanSeekBarUiState(boolean enable, int progress) {
        Log.i(TAG, "setFanSeekBarUiState: on = " + enable + ", progress = " + progress);
        mFanSeekBar.setProgress(progress);
        setFanModeIcon(enable);
    }

    /**
     * Picks an icon set from mCurrentFanModeIndex, where -1 and 0 share the first set and index 3
     * uses one image for all states. A disabled device uses the dis icon, otherwise on or off by
     * enable.
     */
    private void setFanModeIcon(boolean enable) {
        int disIcon;
        int enableIcon;
        int disableIcon;
        switch (mCurrentFanModeIndex) {
            case 1:
                disIcon = R.drawable.ic_seekbar_fan_dis_2;
                enableIcon = R.drawable.ic_seekbar_fan_on_2;
                disableIcon = R.drawable.ic_seekbar_fan_off_2;
                break;
            case 2:
                disIcon = R.drawable.ic_seekbar_fan_dis_3;
                enableIcon = R.drawable.ic_seekbar_fan_on_3;
                disableIcon = R.drawable.ic_seekbar_fan_off_3;
                break;
            case 3:
                disIcon = R.drawable.ic_seekbar_fan_on_4;
                enableIcon = R.drawable.ic_seekbar_fan_on_4;
                disableIcon = R.drawable.ic_seekbar_fan_on_4;
                break;
            case 0:
            default:
                disIcon = R.drawable.ic_seekbar_fan_dis_1;
                enableIcon = R.drawable.ic_seekbar_fan_on_1;
                disableIcon = R.drawable.ic_seekbar_fan_off_1;
                break;
        }
        mFanIcon.setImageResource(mDeviceEnable ? (enable ? enableIcon : disableIcon) : disIcon);
    }

    /**
     * 设置风扇的开关状态
     *
     * @param enable true表示点亮，false表示熄灭
     */
    private void setFanSwitchUiState(boolean enable, boolean animation) {
        Log.i(TAG, "setFanSwitchUiState : on = " + enable + ", anim = " + animation);
        mFanSwitch.setImageResource(mDeviceEnable ? (enable ? R.drawable.ic_fan_on : R.drawable.ic_fan_off) :
                R.drawable.ic_fan_dis);
        Object tag = mFanSwitch.getTag();
        if (tag instanceof Boolean && (Boolean) tag == enable) {
            Log.i(TAG, "setFanSwitchUiState : skip same state");
            return;
        }
        mFanSwitch.setTag(enable);

        TextView[] modeTextViews = new TextView[mFanModeViews.length];
        ImageView[] modeImageViews = new ImageView[mFanModeViews.length];
        ImageView[] modeRingImageViews = new ImageView[mFanModeViews.length];
        for (int i = 0; i < mFanModeViews.length; i++) {
            View itemView = mFanModeViews[i];
            // Enabled state here is what showCurrentFanModeByIndex checks, so with the fan off no
            // mode ring is drawn as selected.
            itemView.setEnabled(enable);
            ImageView select = itemView.findViewWithTag("tag_ring_view");
            ImageView modeView = itemView.findViewWithTag("tag_fan_mode_view");
            TextView modeText = itemView.findViewWithTag("tag_fan_mode_text");
            modeRingImageViews[i] = select;
            modeImageViews[i] = modeView;
            modeTextViews[i] = modeText;
        }

        int duration = animation ? 300 : 0;
        Animation scaleAnimation = enable ? new ScaleAnimation(0.25f, 1.00f, 0.25f, 1.00f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f) :
                new ScaleAnimation(1.00f, 0.25f, 1.00f, 0.25f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setDuration(duration);

        Animation editAlphaAnimation = enable ? new ScaleAnimation(0.25f, 1.00f, 0.25f, 1.00f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f) :
                new ScaleAnimation(1.00f, 0.25f, 1.00f, 0.25f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        editAlphaAnimation.setFillAfter(true);
        editAlphaAnimation.setDuration(duration);

        Animation ringScaleAnimation = enable ? new ScaleAnimation(0.10f, 1.00f, 0.10f, 1.00f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f) :
                new ScaleAnimation(1.00f, 0.10f, 1.00f, 0.10f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        ringScaleAnimation.setFillAfter(true);
        ringScaleAnimation.setDuration(duration);

        Animation numberAlphaAnimation = enable ? new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(1.0f, 0.0f);
        numberAlphaAnimation.setFillAfter(true);

        // Each text view gets its own AnimationSet, combining a fade and a 25 percent scale over
        // the shared duration.
        for (int i = 0; i < mFanModeViews.length; i++) {
            TextView modeTextView = modeTextViews[i];
            if (modeTextView != null) {
                AnimationSet newAnimationSet = new AnimationSet(true);
                newAnimationSet.addAnimation(numberAlphaAnimation);
                newAnimationSet.addAnimation(editAlphaAnimation);
                newAnimationSet.setDuration(duration);
                newAnimationSet.setFillAfter(true);
                modeTextView.startAnimation(newAnimationSet);
            }

            ImageView imageView = modeImageViews[i];
            if (imageView != null) {
                imageView.startAnimation(scaleAnimation);
                Drawable drawable = imageView.getDrawable();
                if (drawable instanceof TransitionDrawable) {
                    TransitionDrawable transitionDrawable = (TransitionDrawable) drawable;
                    if (enable) {
                        transitionDrawable.resetTransition();
                    } else {
                        transitionDrawable.startTransition(duration);
                    }
                }
            }

            ImageView ringImageView = modeRingImageViews[i];
            if (ringImageView != null) {
                ringImageView.startAnimation(ringScaleAnimation);
            }
        }
    }

    /**
     * 设置工作的总设置
     */
    private void setDeviceEnable(boolean deviceEnable, boolean lightOn, boolean fanOn) {
        Log.i(TAG, "setDeviceEnable : " + deviceEnable + ", lightOn = " + lightOn + ", fanOn = " + fanOn);
        mBrightSeekBar.setEnabled(deviceEnable && lightOn);
        mFanSeekBar.setEnabled(deviceEnable && fanOn);
        mLightSwitch.setEnabled(deviceEnable);
        mFanSwitch.setEnabled(deviceEnable);
        mDeviceEnable = deviceEnable;
    }

    /**
     * Treats mCurLightTemp as a percent of the configured range, with integer division: min 2700,
     * max 6500 and 50 give 2700 + 50 * 3800 / 100 = 4600. Without a config the text is left
     * unchanged.
     */
    private void setTemperatureValue() {
        DeviceConfigBean deviceConfigBean = DeviceConfigLoader.getByDeviceInfo(mDeviceInfo);
        if (deviceConfigBean == null) {
            LogUtil.w(TAG, "can not calculate temperature when device status or config is null.");
            return;
        }
        int progress = mCurLightTemp;

        int temperatureRangeTemp = deviceConfigBean.maxTemperature - deviceConfigBean.minTemperature;
        int progressTemp = progress * temperatureRangeTemp / 100;

        int temperature = deviceConfigBean.minTemperature + progressTemp;

        mTemperatureTv.setText(mTemperatureTv.getResources()
                .getString(R.string.adjust_color_temperature_title, String.valueOf(temperature)));
    }

    /**
     * Does nothing unless a single layout is active and the snapshot exists. The transition here
     * has no listener, so mTransitionAnimationRunning stays false and no option clicks are
     * rewired.
     */
    private void restoreLayout() {
        Log.i(TAG, "restoreLayout : mOnlyShowFan =  " + mOnlyShowFan + ", mOnlyShowLight = " + mOnlyShowLight);
        //恢复布局为双排样式
        if (mOriConstrainSet != null && (mOnlyShowFan || mOnlyShowLight)) {
            TransitionSet transitionSet = new AutoTransition();
            transitionSet.setDuration(150);
            TransitionManager.beginDelayedTransition(mContentLayout, transitionSet);
            mOriConstrainSet.applyTo(mContentLayout);
            if (mExpandView != null) {
                mExpandView.setVisibility(mShowMillionDimmingIcon ? View.VISIBLE : View.INVISIBLE);
            }
            Animation showAnimation = new AlphaAnimation(0.0f, 1.0f);
            showAnimation.setDuration(350);
            showAnimation.setFillAfter(false);
            Animation hideAnimation = new AlphaAnimation(1.0f, 0.0f);
            hideAnimation.setDuration(200);
            hideAnimation.setFillAfter(false);
            // Fades the hidden switch row back in and the option row out; the switch's pending
            // alpha animation is cancelled and alpha reset first, or it would stay invisible.
            if (mOnlyShowLight) {
                mTempModeSwitch.animate().cancel();
                mTempModeSwitch.setAlpha(1.0f);
                mTempModeSwitch.startAnimation(showAnimation);
                mTemperatureOptionLayout.startAnimation(hideAnimation);
            } else {
                mFanModeSwitch.animate().cancel();
                mFanModeSwitch.setAlpha(1.0f);
                mFanModeSwitch.startAnimation(showAnimation);
                mFanModeOptionLayout.startAnimation(hideAnimation);
            }
            // Both flags clear after the animations start, so a following swipe is handled as from
            // the two-column layout.
            mOnlyShowFan = false;
            mOnlyShowLight = false;
        }
    }

    /**
     * Returns if already light-only. The general tip is cleared for good, and the left tip shows
     * only the first time, since its flag is read and then cleared.
     */
    private void showSingleLight() {
        if (mOnlyShowLight) {
            return;
        }
        mOnlyShowLight = true;
        FanLightDeviceManager.setDrawTipVisible(mDeviceId, false);
        boolean isLeftVisible = FanLightDeviceManager.getLeftDrawTipVisible(mDeviceId);
        FanLightDeviceManager.setLeftDrawTipVisible(mDeviceId, false);

        // Carries mTransitionListener, so setupTemperatureOption wires the gear clicks when this
        // transition ends.
        TransitionSet transitionSet = new AutoTransition();
        transitionSet.setDuration(150);
        transitionSet.addListener(mTransitionListener);
        TransitionManager.beginDelayedTransition(mContentLayout, transitionSet);

        // Starts from the live constraints rather than the snapshot, so visibilities set earlier
        // stay in place.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mContentLayout);

        constraintSet.setVisibility(mTemperatureOptionLayout.getId(), View.VISIBLE);
        mTempModeSwitch.animate().alpha(0.0f).setDuration(150);

        constraintSet.setVisibility(mSwipeTipView.getId(), View.INVISIBLE);
        constraintSet.setVisibility(mLeftSwipeView.getId(), isLeftVisible ? View.VISIBLE : View.INVISIBLE);

        // Centres the brightness column on the guideline and moves the fan column's start to the
        // parent's end, pushing it past the right edge.
        constraintSet.connect(R.id.layout_bright, ConstraintSet.START, R.id.v_guideline, ConstraintSet.START);
        constraintSet.connect(R.id.layout_bright, ConstraintSet.END, R.id.v_guideline, ConstraintSet.END);

        constraintSet.clear(R.id.layout_fan, ConstraintSet.START);
        constraintSet.clear(R.id.layout_fan, ConstraintSet.END);
        constraintSet.connect(R.id.layout_fan, ConstraintSet.START, mContentLayout.getId(), ConstraintSet.END);

        constraintSet.applyTo(mContentLayout);
    }

    /**
     * Mirrors showSingleLight with the right tip, and also hides the fine dimming icon, which
     * belongs to the light column.
     */
    private void showSingleFan() {
        if (mOnlyShowFan) {
            return;
        }
        mOnlyShowFan = true;
        FanLightDeviceManager.setDrawTipVisible(mDeviceId, false);
        boolean isRightVisible = FanLightDeviceManager.getRightDrawTipVisible(mDeviceId);
        FanLightDeviceManager.setRightDrawTipVisible(mDeviceId, false);

        TransitionSet transitionSet = new AutoTransition();
        transitionSet.setDuration(150);
        transitionSet.addListener(mTransitionListener);
        TransitionManager.beginDelayedTransition(mContentLayout, transitionSet);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mContentLayout);

        constraintSet.setVisibility(mFanModeOptionLayout.getId(), View.VISIBLE);
        mFanModeSwitch.animate().alpha(0.0f).setDuration(150);

        constraintSet.setVisibility(mSwipeTipView.getId(), View.INVISIBLE);
        constraintSet.setVisibility(mRightSwipeView.getId(), isRightVisible ? View.VISIBLE : View.INVISIBLE);
        constraintSet.setVisibility(mExpandView.getId(), View.INVISIBLE);

        // Centres the fan column and anchors the brightness column's end to the parent's start,
        // pushing it past the left edge.
        constraintSet.connect(R.id.layout_fan, ConstraintSet.START, R.id.v_guideline, ConstraintSet.START);
        constraintSet.connect(R.id.layout_fan, ConstraintSet.END, R.id.v_guideline, ConstraintSet.END);

        constraintSet.clear(R.id.layout_bright, ConstraintSet.START);
        constraintSet.clear(R.id.layout_bright, ConstraintSet.END);
        constraintSet.connect(R.id.layout_bright, ConstraintSet.END, mContentLayout.getId(), ConstraintSet.START);

        constraintSet.applyTo(mContentLayout);
    }

    /**
     * Result codes, as logged: -1 unknown, 0 unchanged, 2 reset to default, 1 new value. The
     * dialog reference clears first, since the dialog has closed.
     */
    private void onColorTemperatureAdjustDone(int originTemperature, int editTempIndex, int result, int newTemperature) {
        mColorTemperatureDialog = null;

        if (result == -1) {
            Log.w(TAG, "Result=RESULT_UNKNOWN. Adjust temperature failed. editTempIndex=" + editTempIndex);
            return;
        }

        // Unchanged only refreshes the text from newTemperature; selection and commands are left
        // as they are.
        if (result == 0) {
            Log.i(TAG, "Result=RESULT_UNCHANGED. editTempIndex=" + editTempIndex + ", newValue: " + newTemperature);
            mCurLightTemp = newTemperature;
            setTemperatureValue();
            return;
        }

        if (result == 2) {
            LogUtil.i(TAG, "Result=RESULT_RESET_DEFAULT. Start resetDeviceTemperatureAndGear. "
                    + "editTempIndex=" + editTempIndex + ", newValue=" + newTemperature
                    + ", isCurrentIndex=" + (editTempIndex == mCurrentTemperatureIndex));
            DeviceConfigBean configBean = DeviceConfigLoader.getByDeviceInfo(mDeviceInfo);
            if (configBean != null) {
                // The default value comes from the config at editTempIndex; with no config the
                // reset is dropped entirely, with nothing sent or redrawn.
                newTemperature = configBean.getDefaultGears()[editTempIndex];
                mCurLightTemp = newTemperature;
                mCurrentTemperatureIndex = editTempIndex;
                setTemperatureValue();
                showCurrentTemperatureByIndex(mCurrentTemperatureIndex, true);
                recordOptTime();
                Reporter.onActionDeviceControl(getDeviceIotName(), DeviceControlAction.TEMPERATURE);
                // Reset is the only result that sends a command from here, after the gear is drawn
                // as selected with animation.
                LightDeviceManager.resetDeviceTemperatureGear("SM_BaseControlActivity", mDeviceId, editTempIndex, false,
                        null);
            }
            return;
        }

        if (result == 1) {
            Log.i(TAG, "Result=RESULT_NEW. Change editTempIndex to " + editTempIndex + ", newValue=" + newTemperature +
                    ", originGearTemperature=" + originTemperature);
            // The ring animates only when the edited gear was not the selected one already.
            boolean isNewGearIndex = mCurrentTemperatureIndex != editTempIndex;
            mCurLightTemp = newTemperature;
            mCurrentTemperatureIndex = editTempIndex;
            setTemperatureValue();
            showCurrentTemperatureByIndex(mCurrentTemperatureIndex, isNewGearIndex);
        }
    }

    /**
     * 设置风扇的选中状态
     *
     * @param index     索引
     * @param animation 是否使用动画
     */
    private void showCurrentFanModeByIndex(int index, boolean animation) {
        // Returns without storing the index while a ring pop runs. A slot is selected only if its
        // view is enabled, and its label is copied into mFanModeTv; index -1 selects none and
        // keeps the old label.
        if (mRingViewAnimationRunning) {
            return;
        }

        Log.i(TAG, "showCurrentFanModeByIndex : fanModeIndex = " + index + " , anim = " + animation);
        mCurrentFanModeIndex = index;

        for (int i = 0; i < mFanModeViews.length; i++) {
            View itemView = mFanModeViews[i];
            ImageView select = itemView.findViewWithTag("tag_ring_view");

            if (select != null) {
                boolean selected = i == index && itemView.isEnabled();
                select.setSelected(selected);
                if (selected && animation) {
                    startRingScaleAnimation(select);
                }

                if (selected) {
                    TextView modeView = itemView.findViewWithTag("tag_fan_mode_text");
                    if (modeView != null) {
                        mFanModeTv.setText(modeView.getText());
                    }
                }
            }
        }
        // Refreshes the fan icon for the new index, lit by mFanOnOff rather than the switch state
        // combined with device enable.
        setFanModeIcon(mFanOnOff);
    }

    /**
     * 设置色温的选中状态
     *
     * @param index     索引
     * @param animation 是否使用动画
     */
    private void showCurrentTemperatureByIndex(int index, boolean animation) {
        if (mRingViewAnimationRunning) {
            return;
        }

        Log.i(TAG, "showCurrentTemperatureByIndex : temperatureIndex = " + index + " , anim = "
                + animation);
        mCurrentTemperatureIndex = index;
        for (int i = 0; i < mTemperatureViews.length; i++) {
            boolean selected;
            View itemView = mTemperatureViews[i];
            ImageView ringImageView = itemView.findViewWithTag("tag_ring_view");
            ImageView editImageView = itemView.findViewWithTag("tag_temp_edit_view");

            if (ringImageView != null && editImageView != null) {
                selected = i == index && itemView.isEnabled();
                itemView.setSelected(selected);
                ringImageView.setSelected(selected);
                editImageView.setAlpha(selected ? 1.0f : 0.0f);

                if (selected && animation) {
                    startRingScaleAnimation(ringImageView);
                }
            }
        }
        // update light seekbar progress color
        setLightSeekBarBackground(index);
    }

    /**
     * The seek bar tag caches the last index to skip reloading the same drawable. Index 1 and 2
     * choose the second and third drawables; 0, -1 and any other value use the first. This
     * replaces the mutated drawable set in onCreateView.
     */
    private void setLightSeekBarBackground(int index) {
        Integer currentIndex = (Integer) mBrightSeekBar.getTag();
        if (currentIndex != null && currentIndex == index) {
            return;
        }

        Log.i(TAG, "setLightSeekBarBackground : temperatureIndex = " + index);

        int brightSeekBarDrawableId;
        if (index == 1) {
            brightSeekBarDrawableId = R.drawable.device_brightness_seekbar_2;
        } else if (index == 2) {
            brightSeekBarDrawableId = R.drawable.device_brightness_seekbar_3;
        } else {
            brightSeekBarDrawableId = R.drawable.device_brightness_seekbar;
        }

        Drawable brightSeekBarDrawable = ResourcesCompat.getDrawable(getActivity().getResources(),
                brightSeekBarDrawableId, null);
        mBrightSeekBar.setProgressDrawable(brightSeekBarDrawable);
        mBrightSeekBar.setTag(index);
    }

    /**
     * Grows the ring from 10 to 102 percent in 100 ms, then settles to 100 percent from 100 to 200
     * ms. The flag blocks selection redraws for those 200 ms.
     */
    private void startRingScaleAnimation(View targetView) {
        if (mRingViewAnimationRunning) {
            return;
        }
        Animation smallScale = new ScaleAnimation(0.1f, 1.02f, 0.1f, 1.02f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        smallScale.setFillAfter(true);
        smallScale.setDuration(100);

        Animation bigScale = new ScaleAnimation(1.02f, 1.0f, 1.02f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        bigScale.setFillAfter(true);
        bigScale.setDuration(100);
        bigScale.setStartOffset(100);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(smallScale);
        animationSet.addAnimation(bigScale);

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
        targetView.startAnimation(animationSet);
    }

    /**
     * 控制风扇
     *
     * @param isOpen true表示打开，false表示关闭
     */
    private void setFanStatus(boolean isOpen) {
        if (mFanOnOffCmdQueue == null) {
            mFanOnOffCmdQueue = new RepeatTaskQueue<Integer>(0) {
                @Override
                protected void onExecute(Integer value, Integer currentValue) {
                    final boolean isOpen = value != 0;
                    Log.i(TAG, "start setFanSwitchStatus to " + isOpen);
                    recordOptTime();
                    FanLightDeviceManager.setFanSwitchStatus("SM_BaseControlActivity", mDeviceId, isOpen,
                            mLivedRef.createOneshotAction1((activity, info) -> handleResult(isOpen, !isOpen, activity, info)));

                }

                private void handleResult(boolean isOpen, boolean oldState, BaseControlActivity context, Integer response) {
                    if (response == 0) {
                        Log.i(TAG, "setFanSwitchStatus succeed. to " + isOpen);
                    } else {
                        Log.e(TAG, "setFanSwitchStatus to " + isOpen + " failed!");
                        showErrorTip(response);
                        setFanSwitchUiState(oldState, false);
                    }
                }
            };
        }
        Log.i(TAG, "setFanStatus addToCmdQueue on=" + isOpen);
        mFanOnOffCmdQueue.add(isOpen ? 1 : 0);
    }

    /**
     * Does nothing until a fan-light status exists. The revert value comes from the gear in the
     * current status, not from the bar.
     */
    private void setFanGearPercent(int percent) {
        if (!(mDeviceStatus instanceof FanLightDeviceStatus)) {
            return;
        }
        FanLightDeviceStatus newDeviceStatus = (FanLightDeviceStatus) mDeviceStatus;
        mFanGearOldPercent = FanLightDeviceManager.getFanGearPercent(mDeviceId, newDeviceStatus.fanGear);

        if (mFanGearCmdQueue == null) {
            // Created once. The revert value is read from mFanGearOldPercent when each command runs.
            mFanGearCmdQueue = new RepeatTaskQueue<Integer>() {
                @Override
                protected void onExecute(Integer value, Integer currentValue) {
                    int percent = value;
                    int oldValue = mFanGearOldPercent;
                    Log.i(TAG, "start setFanGearPercent to " + percent);
                    recordOptTime();
                    FanLightDeviceManager.setFanGear("SM_BaseControlActivity", mDeviceId, percent,
                            mLivedRef.createOneshotAction1((activity, info) -> handleResult(percent, oldValue, activity, info)));
                }

                private void handleResult(int percent, int oldValue, BaseControlActivity context, Integer response) {
                    if (response == 0) {
                        Log.i(TAG, "setFanGearPercent succeed. to " + percent);
                    } else {
                        Log.e(TAG, "setFanGearPercent to " + percent + " failed!");
                        // Delayed toast, so a fast drag that fails several times shows one
                        // message.
                        delayToastError(response);
                        //设置失败, 需要恢复原值
                        mFanSeekBar.setProgress(oldValue);
                    }
                }
            };
        }
        Log.i(TAG, "setFanGearPercent addToCmdQueue mode=" + percent);
        mFanGearCmdQueue.add(percent);
    }

    /**
     * fanMode is the tapped view's tag, so it equals the slot index.
     */
    private void setFanMode(int fanMode) {
        if (mFanModeCmdQueue == null) {
            mFanModeCmdQueue = new RepeatTaskQueue<Integer>(0) {
                @Override
                protected void onExecute(Integer value, Integer currentValue) {
                    int fanMode = value;
                    Log.i(TAG, "start setFanMode to " + fanMode);
                    recordOptTime();
                    FanLightDeviceManager.setFanMode("SM_BaseControlActivity", mDeviceId, fanMode,
                            mLivedRef.createOneshotAction1((activity, info) -> handleResult(fanMode, activity, info)));
                }

                private void handleResult(int fanMode, BaseControlActivity context, Integer response) {
                    if (response == 0) {
                        Log.i(TAG, "setFanMode succeed. to " + fanMode);
                    } else {
                        Log.e(TAG, "setFanMode to " + fanMode + " failed!");
                        showErrorTip(response);
                        // Redraws the selection from the mode reported in the device status.
                        showCurrentFanModeByIndex(calculateFanModeIndex(mDeviceStatus), false);
                    }
                }
            };
        }
        Log.i(TAG, "setFanMode addToCmdQueue mode=" + fanMode);
        mFanModeCmdQueue.add(fanMode);
    }

    /**
     * 设置当前色温档位
     *
     * @param temperatureIndex 色温档位索引
     */
    private void setDeviceTemperature(int temperatureIndex) {
        if (!(mDeviceStatus instanceof FanLightDeviceStatus)) {
            Log.w(TAG, "can not set device temperature when device status is null.");
            return;
        }

        FanLightDeviceStatus newDeviceStatus = (FanLightDeviceStatus) mDeviceStatus;
        mCurLightTemp = newDeviceStatus.temperatureGears[temperatureIndex];

        // 更新UI之前先设置状态非律动状态
        mRhythmState = mRhythmState & 0xFB;
        updateRhythmState();

        if (mTemperatureCmdQueue == null) {
            mTemperatureCmdQueue = new RepeatTaskQueue<Integer>() {
                @Override
                protected void onExecute(Integer value, Integer currentValue) {
                    final int gearIndex = value;
                    // The gear value is read again when the command runs, from whichever status is
                    // current then.
                    final int temperature = mDeviceStatus.temperatureGears[gearIndex];
                    Log.i(TAG, "start setDeviceTemperature with gearIndex " + gearIndex + ", to temperature " + temperature);
                    recordOptTime();
                    Reporter.onActionDeviceControl(getDeviceIotName(), DeviceControlAction.TEMPERATURE);
                    DeviceManager.setDeviceTemperature("SM_BaseControlActivity", mDeviceId, temperature, gearIndex,
                            mLivedRef.createOneshotAction1((activity, info) -> handleResult(gearIndex, activity, info)));
                }

                private void handleResult(int gearIndex, BaseControlActivity context, Integer response) {
                    if (response == 0) {
                        Log.i(TAG, "setDeviceTemperature succeed. gearIndex=" + gearIndex);
                    } else {
                        Log.e(TAG, "setDeviceTemperature failed. gearIndex=" + gearIndex);
                        // The ring is redrawn from the gear matching the device status.
                        showCurrentTemperatureByIndex(calculateTemperatureIndex(mDeviceStatus), false);
                        showErrorTip(response);
                    }
                }
            };
        }
        Log.i(TAG, "setDeviceTemperature addToCmdQueue gearIndex=" + temperatureIndex);
        mTemperatureCmdQueue.add(temperatureIndex);
    }

    /**
     * The revert value is the status brightness truncated to int, so 0.5 reverts the bar to 0,
     * which the listener then pushes up to userMin.
     */
    private void setDeviceBrightness(float value) {
        if (!(mDeviceStatus instanceof FanLightDeviceStatus)) {
            Log.w(TAG, "can not set device brightness when device status is null.");
            return;
        }

        FanLightDeviceStatus newDeviceStatus = (FanLightDeviceStatus) mDeviceStatus;
        mCurBrightness = value;
        mBrightnessOldValue = (int) newDeviceStatus.userBrightness;

        if (mBrightnessCmdQueue == null) {
            mBrightnessCmdQueue = new RepeatTaskQueue<Float>() {
                @Override
                protected void onExecute(Float value, Float currentValue) {
                    float brightness = value;
                    int oldValue = mBrightnessOldValue;
                    Log.i(TAG, "start setDeviceBrightness to " + brightness);
                    recordOptTime();
                    Reporter.onActionDeviceControl(getDeviceIotName(), DeviceControlAction.BRIGHTNESS);
                    LightDeviceManager.setBrightness("SM_BaseControlActivity", mDeviceId, brightness, false,
                            mLivedRef.createOneshotAction1((activity, info) -> handleResult(oldValue, activity, info)));
                }

                private void handleResult(int oldValue, BaseControlActivity context, Integer response) {
                    if (response == 0) {
                        Log.i(TAG, "setDeviceBrightness succeed.");
                    } else {
                        Log.i(TAG, "setDeviceBrightness failed.");
                        // Same delayed toast as fan speed, since drags can queue many brightness
                        // commands.
                        delayToastError(response);
                        // 操作失败，重设Seekbar
                        mBrightSeekBar.setProgress(oldValue);
                    }
                }
            };
        }
        Log.i(TAG, "setDeviceBrightness addToCmdQueue value=" + value);
        mBrightnessCmdQueue.add(value);
    }

    /**
     * 控制灯光
     *
     * @param isOpen true表示打开，false表示关闭
     */
    private void setLightStatus(boolean isOpen) {
        if (mLightOnOffCmdQueue == null) {
            mLightOnOffCmdQueue = new RepeatTaskQueue<Integer>(0) {
                @Override
                protected void onExecute(Integer value, Integer currentValue) {
                    final boolean isOpen = value != 0;
                    Log.i(TAG, "start setDeviceSwitchStatus to " + isOpen);
                    recordOptTime();
                    Reporter.onActionDeviceControl(getDeviceIotName(), isOpen ? DeviceControlAction.OPEN_LIGHT :
                            DeviceControlAction.CLOSE_LIGHT);
                    DeviceManager.setDeviceSwitchStatus("SM_BaseControlActivity", mDeviceId, isOpen,
                            mLivedRef.createOneshotAction1((activity, info) -> handleResult(isOpen, !isOpen, activity, info)));
                }

                private void handleResult(boolean isOpen, boolean oldState, BaseControlActivity context, Integer response) {
                    if (response == 0) {
                        Log.i(TAG, "setDeviceSwitchStatus succeed. to " + isOpen);
                    } else {
                        Log.e(TAG, "setDeviceSwitchStatus to " + isOpen + " failed!");
                        showErrorTip(response);
                        setLightSwitchUiState(oldState, false);
                    }
                }
            };
        }

        Log.i(TAG, "setDeviceSwitchStatus addToCmdQueue on=" + isOpen);
        mLightOnOffCmdQueue.add(isOpen ? 1 : 0);
    }

    /**
     * Closes any open temperature dialog first so only one exists. The gear's current value is
     * captured now and handed back with the result.
     */
    private void showEditTemperatureGearDialog(int gearIndex) {
        DeviceStatus newDeviceStatus = mDeviceStatus;
        if (newDeviceStatus == null) {
            return;
        }

        if (mColorTemperatureDialog != null) {
            mColorTemperatureDialog.dismiss();
            mColorTemperatureDialog = null;
        }

        int originTemperature = newDeviceStatus.temperatureGears[gearIndex];

        mColorTemperatureDialog = DeviceColorTemperatureDialog.show(getActivity(), mDeviceId, gearIndex,
                mCurLightTemp, true, mLivedRef.createOneshotAction2(
                        (activity, result, newTemperature) -> onColorTemperatureAdjustDone(originTemperature, gearIndex, result, newTemperature)));
    }

    /**
     * Runs only in light-only layout, from the transition end; each call replaces the click
     * listeners. A tap on an unselected gear selects it and sends it; a tap on the selected one
     * opens the edit dialog.
     */
    private void setupTemperatureOption() {
        if (!mOnlyShowLight) {
            return;
        }

        Log.i(TAG, "setupTemperatureOption");

        View[] temperatureViews = mTemperatureViews;
        for (int index = 0, length = temperatureViews.length; index < length; index++) {
            final View item = temperatureViews[index];
            item.setOnClickListener(v -> {
                int idx = -1;
                // The index is found by comparing view identity with the array slots.
                for (int i = 0; i < temperatureViews.length; i++) {
                    if (temperatureViews[i] == v) {
                        idx = i;
                        break;
                    }
                }
                if (!v.isSelected()) {
                    showCurrentTemperatureByIndex(idx, true);
                    setDeviceTemperature(idx);
                } else {
                    showEditTemperatureGearDialog(idx);
                }
            });
        }
        // Brings the text and selection up to the fields, because redraws during the transition
        // were skipped.
        setTemperatureValue();
        showCurrentTemperatureByIndex(mCurrentTemperatureIndex, false);
    }

    /**
     * Runs only in fan-only layout, from the transition end. A tap on a view that is not selected
     * draws it as selected and sends its tag as the mode.
     */
    private void setupFanModeOption() {
        if (!mOnlyShowFan) {
            return;
        }

        Log.i(TAG, "setupFanModeOption");

        View[] fanModeViews = mFanModeViews;
        for (int index = 0, length = fanModeViews.length; index < length; index++) {
            final View item = fanModeViews[index];
            item.setOnClickListener(v -> {
                int idx = -1;
                for (int i = 0; i < fanModeViews.length; i++) {
                    if (fanModeViews[i] == v) {
                        idx = i;
                        break;
                    }
                }
                if (!v.isSelected()) {
                    showCurrentFanModeByIndex(idx, true);
                    setFanMode((Integer) v.getTag());
                }
            });
        }
        showCurrentFanModeByIndex(mCurrentFanModeIndex, false);
    }

    /**
     * Copies the rhythm flags from the status and redraws the rhythm row. Only with recordTime, an
     * open rhythm and no earlier query does it load the list: cache first, then the network
     * result.
     */
    private void setupRhythm(boolean recordTime) {
        DeviceStatus deviceStatus = mDeviceStatus;
        if (deviceStatus == null) {
            return;
        }
        mRhythmState = deviceStatus.rhythmState;
        updateRhythmState();

        boolean needGetRhythm = LightDeviceManager.isOpenRhythm(mRhythmState);
        if (recordTime && needGetRhythm && !mHasQueryRhythm) {
            mHasQueryRhythm = true;
            LightDeviceManager.getRhythmCache(mDeviceId, result -> {
                // The cached list is used only with at least four items and stamped with the
                // current time.
                if (result != null && result.size() >= 4) {
                    mRemoteTime = DateUtils.getCurrentTimeFormat();
                    mRhythmItemList.clear();
                    mRhythmItemList.addAll(result);
                    LogUtil.i(TAG, "get rhythm info from cache: " + mRhythmItemList);
                }
            });
            LightDeviceManager.getRhythmInfo(mDeviceId, mLivedRef.createOneshotAction3(
                    (lifecycleOwner, error, response, result) -> {
                        if (result != null && result.size() >= 4) {
                            // An empty response string falls back to the current time as the
                            // remote time.
                            mRemoteTime = TextUtils.isEmpty(response) ? DateUtils.getCurrentTimeFormat() : response;
                            mRhythmItemList.clear();
                            mRhythmItemList.addAll(result);
                            LogUtil.i(TAG, "get rhythm info: " + mRhythmItemList);
                        } else {
                            LogUtil.w(TAG, "get rhythm info error.");
                        }
                    }));
        }
    }

    /**
     * The row needs rhythm support and an enabled device; it shows only with the light on and the
     * rhythm open, and running picks the text and resume button.
     */
    private void updateRhythmState() {
        boolean supportRhythm = LightDeviceManager.isSupportRhythm(mRhythmState);
        if (supportRhythm && mDeviceEnable) {
            boolean isOpen = LightDeviceManager.isOpenRhythm(mRhythmState);
            boolean isRunning = LightDeviceManager.isRhythmRunning(mRhythmState);
            setRhythmVisible(mLightOnOff && isOpen, isRunning);
        } else {
            setRhythmVisible(false, false);
        }
    }

    /**
     * Scene row and fourth fan mode appear and disappear together; a null status hides both.
     */
    private void setSceneModeAndSoftWindVisible() {
        DeviceStatus deviceStatus = mDeviceStatus;
        boolean show = deviceStatus != null && deviceStatus.isSupportSceneMode;
        int visible = show ? View.VISIBLE : View.GONE;
        mSceneModeLayout.setVisibility(visible);
        // 和场景模式一同显示控制
        mFanModeViews[3].setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Disabled scene row is dimmed to 65 percent alpha, and every scene view is disabled too.
     */
    private void setSceneModeEnable(boolean enable) {
        mSceneModeLayout.setEnabled(enable);
        mSceneModeLayout.setAlpha(enable ? 1f : 0.65f);
        for (View sceneModeView : mSceneModeViews) {
            sceneModeView.setEnabled(enable);
        }
    }

    /**
     * Same tag parsing and fallback as onCreateView. A null mode leaves every scene unselected.
     */
    private void updateSceneModeState(@Nullable SceneMode newSceneMode) {
        LogUtil.d(TAG, "updateSceneModeState: " + newSceneMode);
        for (View sceneModeView : mSceneModeViews) {
            int sceneModeValue;
            try {
                sceneModeValue = Integer.parseInt(sceneModeView.getTag().toString());
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, e);
                sceneModeValue = 1;
            }
            boolean selected = newSceneMode != null && sceneModeValue == newSceneMode.getValue();
            sceneModeView.setSelected(selected);
        }
    }

    /**
     * No revert on failure: the selection drawn before the call stays and only an error toast
     * appears.
     */
    private void sendSceneModeCmd(SceneMode newSceneMode) {
        LogUtil.d(TAG, "sendSceneModeCmd: " + newSceneMode);
        int newSceneModeValue = newSceneMode.getValue();
        LightDeviceManager.setSceneMode("SM_BaseControlActivity", mDeviceId, newSceneModeValue,
                mLivedRef.createOneshotAction1((lifecycleOwner, error) -> {
                    if (error != 0) {
                        ToastUtils.showErrorTip(getActivity(), error);
                    }
                }));
    }

    /**
     * Works only while the rhythm is running and the activity is a FragmentActivity. The bundle is
     * filled inside the runnable so it carries the list and time as they are when the dialog
     * opens.
     */
    private void onRhythmDescClick() {
        if (!LightDeviceManager.isRhythmRunning(mRhythmState)) {
            return;
        }

        Activity activity = getActivity();
        if (!(activity instanceof FragmentActivity)) {
            return;
        }

        FragmentActivity fragmentActivity = (FragmentActivity) activity;

        Bundle bundle = new Bundle();
        Runnable showDialogRunnable = () -> {
            bundle.putString("remote_time", mRemoteTime);
            bundle.putParcelableArrayList("rhythm_items", mRhythmItemList);
            LightRhythmDialog dialog = new LightRhythmDialog();
            dialog.setArguments(bundle);
            dialog.show(fragmentActivity.getSupportFragmentManager(), TAG);
        };

        // With fewer than four items it fetches again behind a loading dialog. On failure a toast
        // shows only when the list is still empty and the error is non-zero.
        if (mRhythmItemList.isEmpty() || mRhythmItemList.size() < 4) {
            // 如果没有律动列表，则重试获取律动列表
            showLoadingDialog();
            LightDeviceManager.getRhythmInfo(mDeviceId, this.mLivedRef.createOneshotAction3(
                    (lifecycleOwner, error, response, result) -> {
                        dismissLoadingDialog();
                        if (result != null && result.size() >= 4) {
                            mRemoteTime = TextUtils.isEmpty(response) ? DateUtils.getCurrentTimeFormat() : response;
                            mRhythmItemList.clear();
                            mRhythmItemList.addAll(result);
                            LogUtil.i(TAG, "get rhythm info: " + mRhythmItemList);
                            showDialogRunnable.run();
                        } else {
                            LogUtil.w(TAG, "get rhythm info error.");
                            if (mRhythmItemList.isEmpty()) {
                                if (error != 0) {
                                    ToastUtils.showErrorTip(getActivity(), error);
                                }
                            }
                        }
                    }));
        } else {
            // 如果有律动列表，则直接显示
            showDialogRunnable.run();
        }
    }

    /**
     * Sets the bits with values 2 and 4 and redraws before the command; 1 becomes 7 and 3 becomes
     * 7. Failure only shows a toast.
     */
    private void onRhythmResumeClick() {
        // 律动继续时，需要回复为律动开启和播放状态
        mRhythmState = mRhythmState | 6;
        updateRhythmState();

        recordOptTime();

        LightDeviceManager.setRhythmResume(TAG, mDeviceId,
                mLivedRef.createOneshotAction1((lifecycleOwner, error) -> {
                    if (error != 0) {
                        ToastUtils.showErrorTip(getActivity(), error);
                    }
                }));

    }

    /**
     * Closes any earlier window first. The window gets a bitmap of the decor view, which may be
     * null, and sends each new value to onMillionDimmingChange.
     */
    public void showBrightnessSettingWindow(float brightness) {
        dismissBrightnessSettingWindow();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        View decorView = activity.getWindow().getDecorView();
        if (decorView == null) {
            LogUtil.w(TAG, "decorView == null");
            return;
        }

        mSettingWindow = new BrightnessSettingWindow(activity, brightness, copyByDrawingCache(decorView));
        mSettingWindow.setOnBrightnessChangedListener(value -> {
            onMillionDimmingChange(value);
        });
        mSettingWindow.showAtLocation(decorView, Gravity.NO_GRAVITY, 0, 0);
    }

    private void dismissBrightnessSettingWindow() {
        if (mSettingWindow != null) {
            mSettingWindow.dismiss();
            mSettingWindow = null;
        }
    }

    /**
     * Builds the drawing cache and returns a bitmap made from it; returns null when no cache is
     * available.
     */
    private Bitmap copyByDrawingCache(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        Bitmap cacheBitmap = view.getDrawingCache();
        if (cacheBitmap != null) {
            Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
            view.setDrawingCacheEnabled(false);
            return bitmap;
        }
        return null;
    }

    // 亿级调光
    private void onMillionDimmingChange(float value) {
        // The field updates before the text and the command, and the seek bar is not moved. Values
        // of 1 or more are shown whole, below 1 as the float, for example 0.3.
        mCurBrightness = value;

        if (value >= 1) {
            mBrightStateView.setText(StringUtil.getString(R.string.brightness_value, String.valueOf((int) value)));
        } else {
            mBrightStateView.setText(StringUtil.getString(R.string.brightness_value, String.valueOf(value)));
        }
        setDeviceBrightness(mCurBrightness);
    }

    /**
     * Start sets the running flag; end clears it and wires the option clicks for whichever single
     * layout is active; cancel only clears it. Since status redraws share this listener, their end
     * in a single layout rewires the clicks as well.
     */
    class TransitionStateListener implements Transition.TransitionListener {
        @Override
        public void onTransitionStart(@NonNull Transition transition) {
            mTransitionAnimationRunning = true;
        }

        @Override
        public void onTransitionEnd(@NonNull Transition transition) {
            mTransitionAnimationRunning = false;
            if (mOnlyShowLight) {
                setupTemperatureOption();
            } else if (mOnlyShowFan) {
                setupFanModeOption();
            }
        }

        @Override
        public void onTransitionCancel(@NonNull Transition transition) {
            mTransitionAnimationRunning = false;
        }

        @Override
        public void onTransitionPause(@NonNull Transition transition) {

        }

        @Override
        public void onTransitionResume(@NonNull Transition transition) {

        }
    }
}
