/*
 * Builds the light-control card and keeps it in step with the device state the host supplies.
 * onCreate inflates the card into the parent, caches its views, and wires them up; the other
 * methods need those views, so onCreate must run first. Taps on the switch, temperature, infant,
 * rhythm, timer and expand views go through onClick to the single OnViewListener, while scene-mode
 * taps and seek-bar drags use their own callbacks to reach the same listener. The host pushes
 * state back in through the setters: switch on/off, temperature index, scene mode, battery,
 * rhythm, timer and the status texts. The switch view's tag and two animation flags are the shared
 * state that stops work from being repeated.
 */
package com.meizu.smarthome.component.control.light;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.TypedValue;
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

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.google.auto.service.AutoService;
import com.meizu.common.widget.VerticalSeekBar;
import com.meizu.smarthome.R;
import com.meizu.smarthome.component.base.BaseControlComponent;
import com.meizu.smarthome.logic.base.SceneMode;
import com.meizu.smarthome.util.LanguageUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.ViewUtil;
import com.meizu.smarthome.view.BrightnessSettingWindow;

import java.util.Arrays;
import java.util.List;

/**
 * The AutoService annotation processor registers this class as a provider of
 * ILightControlComponent, so it can be loaded through ServiceLoader instead of being created by
 * name.
 */
@AutoService(ILightControlComponent.class)
public class LightControlComponent extends BaseControlComponent implements ILightControlComponent, View.OnClickListener {

    private static final String TAG = "SM_LightControlComponent";

    private ViewGroup mBatteryLayout;
    private View mExpandView;
    private View mGuideLine;
    private View mInfantModeView;
    private ImageView mIvBattery;
    private ViewGroup mLayoutSecondState;
    private ViewGroup mLayoutState;
    private ViewGroup mRhythmLayout;
    private ViewGroup mSceneModeLayout;
    private ImageView mSeeKBarBrightView;
    private VerticalSeekBar mSeekBar;
    private BrightnessSettingWindow mSettingWindow;
    private View mSwitchView;
    private ViewGroup mTempLayout;
    private ViewGroup mTimerLayout;
    private TextView mTvBattery;
    private TextView mTvBrightness;
    private TextView mTvDeviceName;
    private TextView mTvFirstState;
    private TextView mTvRhythmResume;
    private TextView mTvRhythmState;
    private TextView mTvSecondBrightness;
    private TextView mTvSecondState;
    private TextView mTvState;
    private TextView mTvTimerCountDown;

    /**
     * Holds the three colour-temperature items; index i here is the same index onClick sends
     * through onTempClick and that showCurrentTemperatureIndex marks as selected.
     */
    private final View[] mTemperatureViews = new View[3];
    /**
     * Holds the five scene items; each view's tag holds a number that is matched against
     * SceneMode.getValue both when it is clicked and when it is marked selected.
     */
    private final View[] mSceneModeViews = new View[5];

    private OnViewListener mOnViewListener;

    /**
     * Keeps the minimum value last passed to setBrightnessSeekBarLimit; it starts at 1 until that
     * call is made.
     */
    private float mSeekBarMin = 1;

    /**
     * Set for the whole of a temperature ring's pop animation, so that a repeated selection during
     * those 200 ms does not restart the animation.
     */
    private boolean mRingViewAnimationRunning = false;
    /**
     * Does for the infant-mode ring the same job that mRingViewAnimationRunning does for the
     * temperature rings.
     */
    private boolean mInfantViewAnimRunning = false;

    /**
     * Takes a snapshot of a view's current drawing and returns it, or null when no cache could be
     * built; showBrightnessSettingWindow passes this snapshot of the decor view to the brightness
     * window.
     */
    private Bitmap copyByDrawingCache(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        Bitmap bitmap = view.getDrawingCache();
        if (bitmap == null) {
            return null;
        }
        // Copies the bitmap so the snapshot no longer depends on the view's drawing cache, which
        // is switched off on the next line.
        bitmap = Bitmap.createBitmap(bitmap);

        view.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Nulling the field means a later show always builds a new window, and a second dismiss call
     * does nothing.
     */
    private void dismissBrightnessSettingWindow(){
        if (mSettingWindow != null){
            mSettingWindow.dismiss();
            mSettingWindow = null;
        }
    }

    /**
     * Marks item `position` as selected and every other item as unselected, and swaps the seek-bar
     * track to match. For example, position 2 selects the third item, sets its edit icon to alpha
     * 1 and the others to alpha 0, and uses device_brightness_seekbar_3. A position such as -1
     * clears every item and leaves the track as it was.
     */
    private void showCurrentTemperatureIndex(int position, boolean anim) {
        final View[] views = mTemperatureViews;
        for (int i = 0; i < views.length; i++) {
            final View item = views[i];
            final ImageView ringImageView = (ImageView) item.findViewWithTag("tag_ring_view");
            final ImageView editImageView = (ImageView) item.findViewWithTag("tag_temp_edit_view");

            // An item that lacks either tagged child is skipped completely, so its selected state
            // is left unchanged.
            if (ringImageView == null || editImageView == null) {
                continue;
            }

            final boolean isChecked = i == position;
            item.setSelected(isChecked);
            ringImageView.setSelected(isChecked);
            editImageView.setAlpha(isChecked ? 1f : 0f);

            // Only the newly checked item pops, and only when the caller asked for animation and
            // no pop is already running.
            if (isChecked && anim && !mRingViewAnimationRunning) {
                // The first step grows the ring from 10% to 102% in 100 ms; the second starts at
                // 100 ms and settles it from 102% to 100%, so the whole pop takes 200 ms and
                // fill-after holds the final size.
                ScaleAnimation scaleAnim = new ScaleAnimation(0.1f, 1.02f, 0.1f, 1.02f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnim.setFillAfter(true);
                scaleAnim.setDuration(100);

                ScaleAnimation scaleAnim2 = new ScaleAnimation(1.02f, 1f, 1.02f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnim2.setFillAfter(true);
                scaleAnim2.setDuration(100);
                scaleAnim2.setStartOffset(100);

                // Passing true makes both scale steps share the set's interpolator.
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(scaleAnim);
                animationSet.addAnimation(scaleAnim2);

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
                ringImageView.startAnimation(animationSet);
            }
        }

        // The track drawable follows the index: 1 uses the _2 drawable, 2 uses the _3 drawable,
        // and 0 (or anything above 2) uses the default one.
        if (position >= 0) {

            final int progressDrawableResId;
            if (position == 1) {
                progressDrawableResId = R.drawable.device_brightness_seekbar_2;
            } else if (position == 2) {
                progressDrawableResId = R.drawable.device_brightness_seekbar_3;
            } else {
                progressDrawableResId = R.drawable.device_brightness_seekbar;
            }
            Drawable progressDrawable = ResourcesCompat.getDrawable(mSeekBar.getResources(),
                    progressDrawableResId, null);
            mSeekBar.setProgressDrawable(progressDrawable);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Every click is dropped while no listener is attached.
        if (mOnViewListener == null) {
            return;
        }

        // The three temperature ids become indexes 0, 1 and 2, the same order as
        // mTemperatureViews.
        switch (v.getId()) {
            case R.id.fl_temperature_d1:
                mOnViewListener.onTempClick(0);
                break;
            case R.id.fl_temperature_d2:
                mOnViewListener.onTempClick(1);
                break;
            case R.id.fl_temperature_d3:
                mOnViewListener.onTempClick(2);
                break;
            case R.id.fl_temperature_infant_mode:
                mOnViewListener.onInfantModeClick();
                break;
            case R.id.rl_rhythm:
                mOnViewListener.onRhythmDescClick();
                break;
            case R.id.rl_timer:
                mOnViewListener.onTimerClick();
                break;
            case R.id.tv_rhythm_resume:
                mOnViewListener.onRhythmResumeClick();
                break;
            case R.id.v_expand:
                mOnViewListener.onBrightnessSettingClick();
                break;
            case R.id.device_switch:
                mOnViewListener.onLightSwitchClick();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Context context, ViewGroup parent) {
        super.onCreate(context, parent);
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Because attachToRoot is true, the call returns the parent itself, so the lookups below
        // search the parent's whole subtree.
        final View view = inflater.inflate(R.layout.layout_component_control_light, parent, true);

        // 页面组件
        mTvDeviceName = view.findViewById(R.id.tv_device_name);
        mTvState = view.findViewById(R.id.tv_state);
        mTvBrightness = view.findViewById(R.id.tv_brightness);
        mTvFirstState=view.findViewById(R.id.tv_first_state);
        mTvSecondState=view.findViewById(R.id.tv_second_state);
        mTvSecondBrightness =view.findViewById(R.id.tv_brightness2);
        mGuideLine=view.findViewById(R.id.v_state_line);
        mLayoutState=view.findViewById(R.id.ly_state);
        mLayoutSecondState=view.findViewById(R.id.ly_second_state);
        mBatteryLayout = view.findViewById(R.id.ly_battery);
        mIvBattery = view.findViewById(R.id.iv_battery);
        mTvBattery = view.findViewById(R.id.tv_battery);
        mSwitchView = view.findViewById(R.id.device_switch);
        mExpandView = view.findViewById(R.id.v_expand);
        mSeekBar = view.findViewById(R.id.seekbar_bright);
        mSeeKBarBrightView = view.findViewById(R.id.iv_seekbar_bright);
        mTimerLayout = view.findViewById(R.id.rl_timer);
        mRhythmLayout = view.findViewById(R.id.rl_rhythm);
        mTempLayout = view.findViewById(R.id.layout_color_temperature);
        mTvRhythmState = view.findViewById(R.id.tv_rhythm_state);
        mTvRhythmResume = view.findViewById(R.id.tv_rhythm_resume);
        mInfantModeView = view.findViewById(R.id.fl_temperature_infant_mode);
        mTvTimerCountDown = view.findViewById(R.id.tv_timer_count_down);
        mSceneModeLayout = view.findViewById(R.id.ly_scene_mode);

        // 色温
        mTemperatureViews[0] = view.findViewById(R.id.fl_temperature_d1);
        mTemperatureViews[1] = view.findViewById(R.id.fl_temperature_d2);
        mTemperatureViews[2] = view.findViewById(R.id.fl_temperature_d3);
        // 场景模式
        mSceneModeViews[0] = view.findViewById(R.id.ly_scene_1);
        mSceneModeViews[1] = view.findViewById(R.id.ly_scene_2);
        mSceneModeViews[2] = view.findViewById(R.id.ly_scene_3);
        mSceneModeViews[3] = view.findViewById(R.id.ly_scene_4);
        mSceneModeViews[4] = view.findViewById(R.id.ly_scene_5);
        // Each scene view's number is read from its tag once, here; a tag that isn't a number is
        // logged and treated as 1.
        for (View sceneViewItem : mSceneModeViews) {
            int value;
            try {
                value = Integer.parseInt(sceneViewItem.getTag().toString());
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, e);
                value = 1;
            }
            // The lambda needs an effectively final copy of the value worked out in the try/catch.
            int finalValue = value;
            sceneViewItem.setOnClickListener(v -> {
                if (mOnViewListener == null) {
                    return;
                }
                // The mode is looked up when the click happens: the first SceneMode entry whose
                // value equals the tag number, or EYE when none matches.
                final SceneMode sceneMode = SceneMode.getEntries().stream()
                        .filter(mode -> mode.getValue() == finalValue)
                        .findFirst()
                        .orElse(SceneMode.EYE);
                mOnViewListener.onSceneModeClick(sceneMode);
            });
        }

        // set Listeners
        mInfantModeView.setOnClickListener(this);

        mTemperatureViews[0].setOnClickListener(this);
        mTemperatureViews[1].setOnClickListener(this);
        mTemperatureViews[2].setOnClickListener(this);
        mSwitchView.setOnClickListener(this);
        mExpandView.setOnClickListener(this);

        mTimerLayout.setOnClickListener(this);
        mRhythmLayout.setOnClickListener(this);
        mTvRhythmResume.setOnClickListener(this);

        // mutate() gives this seek bar a drawable that does not share state with other users of
        // the same resource, so later changes to it stay local.
        Drawable originDrawable = mSeekBar.getProgressDrawable();
        final Drawable copiedDrawable = originDrawable.mutate();
        mSeekBar.setProgressDrawable(copiedDrawable);

        mSeekBar.setKeyProgressIncrement(0);
        mSeekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnVerSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(VerticalSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(VerticalSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are forwarded, so setSeekBarProgress and other calls from
                // code do not echo back to the listener.
                if (fromUser) {
                    // Progress 0 is reported as 1, so a drag down to the bottom never sends zero
                    // brightness.
                    int ps = Math.max(progress, 1);
                    mOnViewListener.onSeekBarProgressChange(ps);
                }
            }

        });
    }

    /**
     * The brightness window is closed before the base class tears down.
     */
    @Override
    public void onDestroy() {
        dismissBrightnessSettingWindow();
        super.onDestroy();
    }

    @Override
    public void setBatteryVisible(boolean visible, int level, boolean charging) {
        // A null layout means onCreate has not run yet, so the call is ignored.
        if (mBatteryLayout == null) {
            return;
        }
        // All the changes run later, from the layout's message queue, as one posted task.
        mBatteryLayout.post(() -> {
            mBatteryLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

            int iconId;
            String levelText;
            // Levels fall into bands: 95–100 shows "100%", then 5-point bands down to 65 (for
            // example 87 lands in 85–89 and shows "80%" with icon 3), then 10-point bands down to
            // 35. Anything else, including values above 100 or below 35, shows the low-battery
            // text and icon 11.
            if ((level <= 100 && level >= 95)) {
                levelText = "100%";
                iconId = R.drawable.ic_battery_level_1;
            } else if (level < 95 && level >= 90) {
                levelText = "90%";
                iconId = R.drawable.ic_battery_level_2;
            } else if (level < 90 && level >= 85) {
                levelText = "80%";
                iconId = R.drawable.ic_battery_level_3;
            } else if (level < 85 && level >= 80) {
                levelText = "70%";
                iconId = R.drawable.ic_battery_level_4;
            } else if (level < 80 && level >= 75) {
                levelText = "60%";
                iconId = R.drawable.ic_battery_level_5;
            } else if (level < 75 && level >= 70) {
                levelText = "50%";
                iconId = R.drawable.ic_battery_level_6;
            } else if (level < 70 && level >= 65) {
                levelText = "40%";
                iconId = R.drawable.ic_battery_level_7;
            } else if (level < 65 && level >= 55) {
                levelText = "30%";
                iconId = R.drawable.ic_battery_level_8;
            } else if (level < 55 && level >= 45) {
                levelText = "20%";
                iconId = R.drawable.ic_battery_level_9;
            } else if (level < 45 && level >= 35) {
                levelText = "10%";
                iconId = R.drawable.ic_battery_level_10;
            } else {
                levelText = getString(R.string.sensor_battery_low);
                iconId = R.drawable.ic_battery_level_11;
            }

            // Charging always switches to the charging icon, but it replaces the text only below
            // 35. So 92 while charging shows "90%", while 20 while charging shows the charging
            // string.
            if (charging) {
                iconId = R.drawable.ic_battery_charging;
                if (level < 35) {
                    levelText = getString(R.string.txt_charging);
                }
            }

            mTvBattery.setText(levelText);
            mIvBattery.setImageResource(iconId);
        });
    }

    /**
     * @param mMax 亮度条max progress
     * @param min  亮度条最小值
     */
    @Override
    public void setBrightnessSeekBarLimit(int mMax, float min) {
        LogUtil.i(TAG, "setBrightnessSeekBarLimit : max= " + mMax + ", min = " + min);
        // Only the maximum is given to the seek bar; the minimum is just stored in mSeekBarMin.
        mSeekBar.setMax(mMax);
        mSeekBarMin = min;
    }

    /**
     * Measures the name with a Paint set to the card's text size and compares it with the screen
     * width less the padding on both sides. For example, on a 1080 px screen with 2 × 48 px
     * padding, a name 1000 px wide is over the 984 px limit and is set to 24 dp.
     */
    @Override
    public void setDeviceName(String deviceName) {
        Resources resources=context.getResources();
        Paint paint=new Paint();
        int size=resources.getDimensionPixelSize(R.dimen.card_device_name_text_size);
        int padding=resources.getDimensionPixelSize(R.dimen.card_device_name_padding_lr)*2;
        paint.setTextSize(size);
        float deviceNameWidth = paint.measureText(deviceName);
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        mTvDeviceName.setText(deviceName);
        if(deviceNameWidth>screenWidth-padding){
            mTvDeviceName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,24);
        }

    }

    /**
     * Single-line mode: shows only mTvState and hides the first-state text, the divider, and both
     * brightness layouts.
     */
    @Override
    public void setDeviceState(String state) {
        LogUtil.i(TAG, "setDeviceState: "+state);
            mTvState.setText(state);
            mTvState.setVisibility(View.VISIBLE);
            mTvFirstState.setVisibility(View.INVISIBLE);
            mGuideLine.setVisibility(View.INVISIBLE);
            mLayoutState.setVisibility(View.INVISIBLE);
            mLayoutSecondState.setVisibility(View.INVISIBLE);
    }

    /**
     * Disabled controls are dimmed: the switch to 30% alpha and the timer row to 40%.
     */
    @Override
    public void setEnable(boolean enable) {
        mSwitchView.setEnabled(enable);
        mSwitchView.setAlpha(enable ? 1 : 0.3f);

        mTempLayout.setEnabled(enable);

        mTimerLayout.setEnabled(enable);
        mTimerLayout.setAlpha(enable ? 1f : 0.4f);

        // Disabling also turns the switch off, with no animation; enabling does not turn it back
        // on, so the host has to call setLightSwitchOn itself.
        if (!enable) {
            setLightSwitchOn(false, false);
        }
    }

    /**
     * Does nothing until setInfantModeVisible has shown the infant item. Otherwise it selects or
     * clears the item and its ring, and uses the same 200 ms pop as the temperature rings, guarded
     * by mInfantViewAnimRunning.
     */
    @Override
    public void setInfantMode(boolean isInfantMode, boolean animation) {
        if (mInfantModeView.getVisibility() == View.VISIBLE) {
            final ImageView mRingView = mInfantModeView.findViewWithTag("tag_ring_view");
            mInfantModeView.setSelected(isInfantMode);
            mRingView.setSelected(isInfantMode);

            if (isInfantMode && animation && !mInfantViewAnimRunning) {
                ScaleAnimation scaleAnim = new ScaleAnimation(0.1f, 1.02f, 0.1f, 1.02f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnim.setFillAfter(true);
                scaleAnim.setDuration(100);

                ScaleAnimation scaleAnim2 = new ScaleAnimation(1.02f, 1f, 1.02f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnim2.setFillAfter(true);
                scaleAnim2.setDuration(100);
                scaleAnim2.setStartOffset(100);

                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(scaleAnim);
                animationSet.addAnimation(scaleAnim2);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mInfantViewAnimRunning = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mInfantViewAnimRunning = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mRingView.startAnimation(animationSet);
            }
        }

    }

    /**
     * Shows the infant item and its divider, then sets both spacers in the temperature row to 5 dp
     * wide.
     */
    @Override
    public void setInfantModeVisible() {
        mInfantModeView.setVisibility(View.VISIBLE);
        mTempLayout.findViewById(R.id.v_infant_line).setVisibility(View.VISIBLE);
        final List<View> vSpaces = Arrays.asList(
                mTempLayout.findViewById(R.id.v_space),
                mTempLayout.findViewById(R.id.v_space2));
        for (View vSpace : vSpaces) {
            final ViewGroup.LayoutParams layoutParams = vSpace.getLayoutParams();
            layoutParams.width = ViewUtil.dpToPx(mTempLayout.getContext(), 5);
            vSpace.setLayoutParams(layoutParams);
        }
    }

    /**
     * Switches the card between on and off: the switch state, whether the seek bar is enabled, the
     * brightness icon, whether the temperature and infant items are enabled, and scale animations
     * on their child views.
     */
    @Override
    public void setLightSwitchOn(boolean isOn, boolean animation) {
        // With no context the call is only logged, and no view is touched.
        if (context == null) {
            LogUtil.w(TAG, "setLightSwitchOn : ignore because context is null");
            return;
        }

        final Object isOnTag = mSwitchView.getTag();
        // The switch tag remembers the last state that was applied. The first call finds no
        // Boolean and always runs; a repeat with the same value returns here, so the animations do
        // not replay.
        if ((isOnTag instanceof Boolean) && (boolean) isOnTag == isOn) {
            LogUtil.i(TAG, "setLightSwitchOn : skip same state");
            return;
        }

        LogUtil.i(TAG, "setLightSwitchOn to " + isOn + ", anim = " + animation);

        mSwitchView.setTag(isOn);

        mSwitchView.setActivated(isOn);
        mSeekBar.setEnabled(isOn);
        mSeeKBarBrightView.setImageResource(isOn ? R.drawable.ic_seekbar_bright_enable
                : R.drawable.ic_seekbar_bright_disable);

        // Each item's circle, ring and edit icon are found by their view tags; any of them may be
        // null and is skipped later.
        final ImageView[] temperatureViews = new ImageView[3];
        final ImageView[] ringViews = new ImageView[3];
        final ImageView[] editViews = new ImageView[3];
        for (int i = 0; i < mTemperatureViews.length; i++) {
            final View temperatureItem = mTemperatureViews[i];
            temperatureItem.setEnabled(isOn);

            ringViews[i] = temperatureItem.findViewWithTag("tag_ring_view");
            temperatureViews[i] = temperatureItem.findViewWithTag("tag_temperature_view");
            editViews[i] = temperatureItem.findViewWithTag("tag_temp_edit_view");
        }
        mInfantModeView.setEnabled(isOn);
        ImageView infantRingView = mInfantModeView.findViewWithTag("tag_ring_view");
        ImageView infantTempView = mInfantModeView.findViewWithTag("tag_temperature_view");

        // With animation off the duration is 0, so fill-after puts every view at its end state
        // straight away.
        final int duration = animation ? 300 : 0;

        Animation temperatureViewAnim;
        // Temperature circles scale between 25% and 100%, while rings and edit icons scale between
        // 10% and 100%; the direction depends on isOn.
        if (isOn) {
            // 动画 0.25 -> 1
            temperatureViewAnim = new ScaleAnimation(
                    0.25f, 1f, 0.25f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            // 动画 1 -> 0.25
            temperatureViewAnim = new ScaleAnimation(
                    1f, 0.25f, 1f, 0.25f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        }
        temperatureViewAnim.setFillAfter(true);
        temperatureViewAnim.setDuration(duration);

        Animation temperatureRingHighlightAnim;
        if (isOn) {
            // 动画 0.1 -> 1
            temperatureRingHighlightAnim = new ScaleAnimation(
                    0.1f, 1f, 0.1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            // 动画 1 -> 0.1
            temperatureRingHighlightAnim = new ScaleAnimation(
                    1f, 0.1f, 1f, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        }
        temperatureRingHighlightAnim.setFillAfter(true);
        temperatureRingHighlightAnim.setDuration(duration);

        final ScaleAnimation temperatureEditViewAnim = isOn
                ? new ScaleAnimation(0.1f, 1f, 0.1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f) :
                new ScaleAnimation(1f, 0.1f, 1f, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);

        // The edit icons also fade in when the light turns on and fade out when it turns off.
        final AlphaAnimation alphaAnimation = isOn
                ? new AlphaAnimation(0f, 1f) :
                new AlphaAnimation(1f, 0f);

        final AnimationSet temperatureEditAnimSet = new AnimationSet(true);
        temperatureEditAnimSet.addAnimation(temperatureEditViewAnim);
        temperatureEditAnimSet.addAnimation(alphaAnimation);
        // The set's own duration and fill-after apply to both its scale and fade animations.
        temperatureEditAnimSet.setFillAfter(true);
        temperatureEditAnimSet.setDuration(duration);

        for (int i = 0; i < 3; i++) {
            final ImageView temperatureImageView = temperatureViews[i];

            if (temperatureImageView != null) {
                temperatureImageView.startAnimation(temperatureViewAnim);
                final Drawable drawable = temperatureImageView.getDrawable();
                // Turning off runs the circle's transition from its first layer to its second over
                // the same duration; turning on resets it at once to the first layer.
                if (drawable instanceof TransitionDrawable) {
                    final TransitionDrawable transitionDrawable = (TransitionDrawable) drawable;
                    if (isOn) {
                        transitionDrawable.resetTransition();
                    } else {
                        transitionDrawable.startTransition(duration);
                    }
                }
            }

            final View ringView = ringViews[i];
            if (ringView != null) {
                ringView.startAnimation(temperatureRingHighlightAnim);
            }

            final View editView = editViews[i];
            // Only edit icons that are currently visible are animated.
            if (editView != null && editView.getVisibility() == View.VISIBLE) {
                editView.startAnimation(temperatureEditAnimSet);
            }
        }

        // The infant ring and circle are animated only when they are visible, using the same
        // animation objects and transition rules as the temperature items.
        if (infantRingView.getVisibility() == View.VISIBLE) {
            infantRingView.startAnimation(temperatureRingHighlightAnim);
        }
        if (infantTempView.getVisibility() == View.VISIBLE) {
            infantTempView.startAnimation(temperatureViewAnim);
            final Drawable drawable = infantTempView.getDrawable();
            if (drawable instanceof TransitionDrawable) {
                final TransitionDrawable transitionDrawable = (TransitionDrawable) drawable;
                if (isOn) {
                    transitionDrawable.resetTransition();
                } else {
                    transitionDrawable.startTransition(duration);
                }
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the expand view's space in the layout.
     */
    @Override
    public void setMinBrightnessSettingVisible(boolean visibility) {
        mExpandView.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Replaces any earlier listener; every outgoing event goes to this one object.
     */
    @Override
    public void setOnViewListener(OnViewListener onViewClickListener) {
        mOnViewListener = onViewClickListener;
    }

    /**
     * A running rhythm hides the resume link (INVISIBLE, so it still takes space); a stopped
     * rhythm shows it. When hidden, the texts are left as they were.
     */
    @Override
    public void setRhythmVisible(boolean isVisible, boolean isRunning) {
        mRhythmLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (isVisible) {
            if (isRunning) {
                mTvRhythmState.setText(getString(R.string.txt_light_rhythm_running));
                mTvRhythmResume.setVisibility(View.INVISIBLE);
            } else {
                mTvRhythmState.setText(getString(R.string.txt_light_rhythm_stop));
                mTvRhythmResume.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setSceneModeEnable(boolean enable) {
        // Does nothing when the scene container wasn't found in the layout. Disabled, the row is
        // drawn at 65% alpha and each scene item is disabled too.
        if (mSceneModeLayout != null) {
            mSceneModeLayout.setEnabled(enable);
            mSceneModeLayout.setAlpha(enable ? 1f : 0.65f);
            for (View sceneModeView : mSceneModeViews) {
                sceneModeView.setEnabled(enable);
            }
        }
    }

    /**
     * Selects the scene item whose tag number equals the mode's value, for example the item tagged
     * 3 for a mode with value 3. A null mode clears all five, and a tag that isn't a number counts
     * as 1, as it does in onCreate.
     */
    @Override
    public void setSceneModeValue(@Nullable SceneMode sceneMode) {
        for (View sceneViewItem : mSceneModeViews) {
            int value;
            try {
                value = Integer.parseInt(sceneViewItem.getTag().toString());
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, e);
                value = 1;
            }
            sceneViewItem.setSelected(sceneMode != null && value == sceneMode.getValue());
        }
    }

    /**
     * GONE removes the scene row from the layout entirely; the call is ignored if the row wasn't
     * found.
     */
    @Override
    public void setSceneModeVisible(boolean visible) {
        if (mSceneModeLayout == null) {
            return;
        }
        mSceneModeLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Setting progress from code reaches onProgressChanged with fromUser false, so it is not
     * reported back to the listener.
     */
    @Override
    public void setSeekBarProgress(int progress) {
        LogUtil.i(TAG, "setSeekBarProgress = " + progress);
        mSeekBar.setProgress(progress);
    }

    /**
     * Selects an item the same way as showCurrentTemperatureIndex, including the seek-bar track
     * change and the pop when enableAnim is true.
     */
    @Override
    public void setTemperatureIndex(int temperatureIndex, boolean enableAnim) {
        showCurrentTemperatureIndex(temperatureIndex, enableAnim);
    }

    /**
     * INVISIBLE keeps the row's space, so the views below it do not move.
     */
    @Override
    public void setTemperatureVisible(boolean visible) {
        mTempLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setTimerText(String text) {
        mTvTimerCountDown.setText(text);
    }

    /**
     * GONE takes the timer row out of the layout, unlike the temperature row, which only turns
     * INVISIBLE.
     */
    @Override
    public void setTimerVisible(boolean visible) {
        mTimerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Any open window is closed first, so at most one is shown at a time. The context must be an
     * Activity, since it is cast to one to reach the decor view.
     */
    @Override
    public void showBrightnessSettingWindow(float brightness) {
        dismissBrightnessSettingWindow();

        Activity activity = (Activity) context;
        View decorView = activity.getWindow().getDecorView();
        if (decorView == null){
            LogUtil.w(TAG, "decorView == null");
            return;
        }

        // The window gets a bitmap snapshot of the decor view, which may be null if no cache could
        // be built.
        mSettingWindow=new BrightnessSettingWindow(context,brightness, copyByDrawingCache(decorView));
        // Brightness changes in the window go through onSeekBarProgressChange, the same path as a
        // drag on the seek bar.
        mSettingWindow.setOnBrightnessChangedListener(progress -> {
            if (mOnViewListener != null){
                mOnViewListener.onSeekBarProgressChange(progress);
            }
        });
        // NO_GRAVITY with offset 0,0 places the window at the top-left of the decor view's window.
        mSettingWindow.showAtLocation(decorView,Gravity.NO_GRAVITY,0,0);
    }

    /**
     * Two-state mode: shows the first and second states and the second brightness with the
     * divider, and hides the single-state views.
     */
    @Override
    public void setDeviceState(String firstState, String secondState, String secondBrightness) {
        LogUtil.i(TAG, "setDeviceState: f= "+firstState+", s= "+secondState+", "+secondBrightness);
        float textDp;
        // The brightness text width depends on language: in Chinese it is 50 dp if the text has a
        // decimal point and 45 dp otherwise, so "45.5%" gets 50 dp. Other languages always get 75
        // dp.
        if (LanguageUtil.isZh()) {
            textDp = secondBrightness.contains(".") ? 50f : 45f;
            ViewGroup.LayoutParams layoutParams = mTvSecondBrightness.getLayoutParams();
            layoutParams.width = ViewUtil.dpToPx(mTvSecondBrightness.getContext(), textDp);
            mTvSecondBrightness.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams layoutParams = mTvSecondBrightness.getLayoutParams();
            layoutParams.width = ViewUtil.dpToPx(mTvSecondBrightness.getContext(), 75f);
            mTvSecondBrightness.setLayoutParams(layoutParams);
        }

        mTvFirstState.setText(firstState);
        mTvSecondState.setText(secondState);
        mTvSecondBrightness.setText(secondBrightness);
        mTvState.setVisibility(View.INVISIBLE);
        mLayoutState.setVisibility(View.INVISIBLE);
        mTvBrightness.setVisibility(View.INVISIBLE);

            mLayoutSecondState.setVisibility(View.VISIBLE);
            mTvFirstState.setVisibility(View.VISIBLE);
            mTvSecondState.setVisibility(View.VISIBLE);
            mTvSecondBrightness.setVisibility(View.VISIBLE);
            mGuideLine.setVisibility(View.VISIBLE);


    }

    /**
     * One state with brightness: shows mLayoutState and hides both the plain-state and two-state
     * views.
     */
    @Override
    public void setDeviceState(String state, String brightState) {
        LogUtil.i(TAG, "setDeviceState: "+state+", "+brightState);
        float textDp;
        // The width follows the same rule as in the three-string version, but narrower in Chinese:
        // 48 dp with a decimal point and 43 dp without, and 75 dp in other languages.
        if (LanguageUtil.isZh()) {
            textDp = brightState.contains(".") ? 48f : 43f;
            ViewGroup.LayoutParams layoutParams = mTvBrightness.getLayoutParams();
            layoutParams.width = ViewUtil.dpToPx(mTvBrightness.getContext(), textDp);
            mTvBrightness.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams layoutParams = mTvBrightness.getLayoutParams();
            layoutParams.width = ViewUtil.dpToPx(mTvBrightness.getContext(), 75f);
            mTvBrightness.setLayoutParams(layoutParams);
        }
        mTvBrightness.setText(brightState);

        mTvState.setVisibility(View.INVISIBLE);
        mLayoutSecondState.setVisibility(View.INVISIBLE);
        mLayoutState.setVisibility(View.VISIBLE);
        mTvFirstState.setVisibility(View.INVISIBLE);
        mTvSecondState.setVisibility(View.INVISIBLE);
        mTvSecondBrightness.setVisibility(View.INVISIBLE);
        mGuideLine.setVisibility(View.INVISIBLE);

    }

}
