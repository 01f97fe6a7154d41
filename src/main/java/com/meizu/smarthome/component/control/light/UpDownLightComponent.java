/*
 * Drives a lamp control card that has an upper light and a lower light. It inflates the card
 * layout into the container and finds its views. User taps and brightness drags go out through one
 * OnViewListener. The controller pushes device state back in through the setters. onCreate must
 * run before any setter, because every view field is null until it has run. Some state is shared
 * across calls: the switch views keep their last applied on/off value as a Boolean tag,
 * mCurTemperatureIndex stops repeat selection of a temperature button, and two flags keep the
 * bounce animations from restarting while one is still running.
 */
package com.meizu.smarthome.component.control.light;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.google.auto.service.AutoService;
import com.meizu.common.widget.VerticalSeekBar;
import com.meizu.smarthome.R;
import com.meizu.smarthome.component.base.BaseControlComponent;
import com.meizu.smarthome.logic.base.SceneMode;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.ViewUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Registered with AutoService as the IUpDownLightComponent implementation. It also serves as the
 * click listener for the switches, the temperature buttons, the infant mode button and the rhythm
 * views, all through onClick. The scene mode views get their own lambdas instead.
 */
@AutoService(IUpDownLightComponent.class)
public class UpDownLightComponent extends BaseControlComponent implements IUpDownLightComponent, View.OnClickListener {
    private static final String TAG = "SM_UpDownComponent";

    private TextView mTvDeviceName;
    private TextView mTvState;
    /**
     * The first and second state texts, together with mGuideLine, make up the two-part status
     * line. They are shown in place of mTvState by setDeviceState(left, right) and hidden again by
     * setDeviceState(state).
     */
    private TextView mTvFirstState;
    private TextView mTvSecondState;
    private View mGuideLine;
    /**
     * The switch views carry their last applied on/off value as a Boolean view tag. setSwitchState
     * reads that tag to skip repeat updates.
     */
    private View mUpperSwitchView;
    private View mDownSwitchView;
    private VerticalSeekBar mUpperSeekBar;
    private VerticalSeekBar mDownSeekBar;
    private ImageView mUpperSeeKBarBrightView;
    private ImageView mDownSeeKBarBrightView;

    private ViewGroup mRhythmLayout;
    private TextView mTvRhythmState;
    private TextView mTvRhythmResume;
    private ViewGroup mTempLayout;
    private ViewGroup mSceneModeLayout;
    private ScrollView mScrollView;

    /**
     * May be null. onClick and the scene mode lambdas check for null before use, but the seek bar
     * callbacks in onCreate call it directly, so it should be set before the user can drag a bar.
     */
    private OnViewListener mOnViewListener;

    private View mInfantModeView;//婴儿模式
    /**
     * The three color temperature buttons, in the order that matches the indexes 0, 1 and 2 passed
     * to onTempClick and to setTemperatureIndex.
     */
    private final View[] mTemperatureViews = new View[3];
    /**
     * The six scene mode views. Each view's tag holds the integer value of its SceneMode.
     */
    private final View[] mSceneModeViews = new View[6];
    /**
     * Starts at -1, meaning no button is selected yet, so the first call with index 0..2 is always
     * applied. A later call with the same index, -1 included, returns early.
     */
    private int mCurTemperatureIndex = -1;

    /**
     * Set when a ring bounce animation starts and cleared when it ends, so a selection that
     * arrives during the bounce does not restart it.
     */
    private boolean mRingViewAnimationRunning = false;//色温变化时的动画是否在执行中
    private boolean mInfantViewAnimRunning = false;     //婴儿模式变化时的动画是否在执行中

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        if (mOnViewListener == null) {
            return;
        }
        int viewId = view.getId();
        // Dispatches on the view id. Ids that are not listed here fall through and do nothing.
        switch (viewId) {
            case R.id.upper_switch: {
                mOnViewListener.onUpperLightSwitchClick();
                break;
            }
            case R.id.down_switch: {
                mOnViewListener.onDownLightSwitchClick();
                break;
            }
            // Each temperature button reports its position in mTemperatureViews: d1 reports 0, d2
            // reports 1 and d3 reports 2.
            case R.id.fl_temperature_d1: {
                mOnViewListener.onTempClick(0);
                break;
            }
            case R.id.fl_temperature_d2: {
                mOnViewListener.onTempClick(1);
                break;
            }
            case R.id.fl_temperature_d3: {
                mOnViewListener.onTempClick(2);
                break;
            }
            case R.id.rl_rhythm: {
                mOnViewListener.onRhythmDescClick();
                break;
            }
            case R.id.tv_rhythm_resume: {
                mOnViewListener.onRhythmResumeClick();
                break;
            }
            case R.id.fl_temperature_infant_mode: {
                mOnViewListener.onInfantModeClick();
                break;
            }
        }
    }

    @Override
    public void onCreate(Context context, ViewGroup container) {
        super.onCreate(context, container);
        // With attachToRoot set to true, inflate returns the container itself, so the lookups
        // below search the whole container.
        View root = LayoutInflater.from(context).inflate(R.layout.layout_component_control_floor_task_lamp, container, true);
        mScrollView = root.findViewById(R.id.ly_scroll);
        mTvDeviceName = root.findViewById(R.id.tv_device_name);
        mTvState = root.findViewById(R.id.tv_state);
        mTvFirstState = root.findViewById(R.id.tv_first_state);
        mTvSecondState = root.findViewById(R.id.tv_second_state);
        mGuideLine = root.findViewById(R.id.v_state_line);
        mUpperSwitchView = root.findViewById(R.id.upper_switch);
        mDownSwitchView = root.findViewById(R.id.down_switch);
        mUpperSeeKBarBrightView = root.findViewById(R.id.iv_upper_seekbar_bright);
        mDownSeeKBarBrightView = root.findViewById(R.id.iv_down_seekbar_bright);
        mUpperSeekBar = root.findViewById(R.id.upper_seekbar_bright);
        mDownSeekBar = root.findViewById(R.id.down_seekbar_bright);


        mTvRhythmState = root.findViewById(R.id.tv_rhythm_state);
        mTvRhythmResume = root.findViewById(R.id.tv_rhythm_resume);

        mInfantModeView = root.findViewById(R.id.fl_temperature_infant_mode);
        mRhythmLayout = root.findViewById(R.id.rl_rhythm);
        mTempLayout = root.findViewById(R.id.layout_color_temperature);
        mSceneModeLayout = root.findViewById(R.id.ly_scene_mode);

        mTemperatureViews[0] = root.findViewById(R.id.fl_temperature_d1);
        mTemperatureViews[1] = root.findViewById(R.id.fl_temperature_d2);
        mTemperatureViews[2] = root.findViewById(R.id.fl_temperature_d3);

        mSceneModeViews[0] = root.findViewById(R.id.ly_scene_1);
        mSceneModeViews[1] = root.findViewById(R.id.ly_scene_2);
        mSceneModeViews[2] = root.findViewById(R.id.ly_scene_3);
        mSceneModeViews[3] = root.findViewById(R.id.ly_scene_4);
        mSceneModeViews[4] = root.findViewById(R.id.ly_scene_5);
        mSceneModeViews[5] = root.findViewById(R.id.ly_scene_6);
        // The mode value is read once per scene view, here at creation. A tag that is not numeric
        // falls back to mode 1 and the error is logged. For example, a tag of "3" gives mode 3.
        for (View mSceneModeView : mSceneModeViews) {
            int mode;
            try {
                mode = Integer.parseInt(mSceneModeView.getTag().toString());
            } catch (NumberFormatException ex) {
                mode = 1;
                LogUtil.e(TAG, ex);
            }
            // An effectively final copy is needed so the click lambda can capture the parsed
            // value.
            final int sceneModeValue = mode;
            mSceneModeView.setOnClickListener(view -> {
                if (mOnViewListener != null) {
                    // Searches the SceneMode entries on each click for the one whose value equals
                    // the tag value. When none matches, SceneMode.EYE is sent instead.
                    SceneMode sceneMode = SceneMode.getEntries().stream().filter(value -> value.getValue() == sceneModeValue).findFirst().orElse(SceneMode.EYE);
                    mOnViewListener.onSceneModeClick(sceneMode);
                }
            });
        }

        // Both switches go through onClick. The resulting on/off state is applied later, when the
        // controller calls setUpperLightSwitchOn or setDownLightSwitchOn.
        mUpperSwitchView.setOnClickListener(this);
        mDownSwitchView.setOnClickListener(this);

        mInfantModeView.setOnClickListener(this);
        mRhythmLayout.setOnClickListener(this);
        mTvRhythmResume.setOnClickListener(this);
        mTemperatureViews[0].setOnClickListener(this);
        mTemperatureViews[1].setOnClickListener(this);
        mTemperatureViews[2].setOnClickListener(this);

        //上方亮度条
        Drawable upperDrawable = mUpperSeekBar.getProgressDrawable().mutate();
        mUpperSeekBar.setProgressDrawable(upperDrawable);
        mUpperSeekBar.setKeyProgressIncrement(0);
        mUpperSeekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnVerSeekBarChangeListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded, so a progress set through setUpperSeekBarProgress
                // does not echo back to the listener.
                if (fromUser) {
                    // Clamps the reported brightness to at least 1. A drag down to 0 reports 1,
                    // while a drag to 40 reports 40.
                    progress = Math.max(progress, 1);
                    mOnViewListener.onUpperSeekBarProgressChange(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(VerticalSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(VerticalSeekBar seekBar) {
            }
        });
        //下方亮度条
        Drawable downDrawable = mDownSeekBar.getProgressDrawable().mutate();
        mDownSeekBar.setProgressDrawable(downDrawable);
        mDownSeekBar.setKeyProgressIncrement(0);
        mDownSeekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnVerSeekBarChangeListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                // Same rule as the upper bar: only user drags are reported, and a value of 0 is
                // raised to 1.
                if (fromUser) {
                    progress = Math.max(progress, 1);
                    mOnViewListener.onDownSeekBarProgressChange(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(VerticalSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(VerticalSeekBar seekBar) {
            }
        });
    }

    /**
     * Applies the on/off state to one switch and to the brightness bar and icon that belong to it.
     * The anim argument is only logged.
     */
    private void setSwitchState(View switchView, boolean on, boolean anim) {
        // context comes from BaseControlComponent. While it is null the call is dropped, and no
        // tag is written.
        if (context == null) {
            LogUtil.w(TAG, "setLightSwitchOn : ignore because context is null");
            return;
        }
        Object tag = switchView.getTag();
        // On the first call the tag is not yet a Boolean, so the state is always applied. After
        // that, a call with the same on value returns here.
        if (tag instanceof Boolean && ((Boolean) tag) == on) {
            LogUtil.i(TAG, "setLightSwitchOn : skip same state");
            return;
        }
        LogUtil.i(TAG, switchView + "setLightSwitchOn to " + on + ", anim = " + anim);
        switchView.setTag(on);
        switchView.setActivated(on);

        // Only the bar that belongs to the switch is enabled or disabled, so the upper switch
        // never affects the lower bar.
        if (switchView == mUpperSwitchView) {
            mUpperSeekBar.setEnabled(on);
            mUpperSeeKBarBrightView.setImageResource(on ? R.drawable.ic_seekbar_bright_enable2 : R.drawable.ic_seekbar_bright_disable2);
        }
        if (switchView == mDownSwitchView) {
            mDownSeekBar.setEnabled(on);
            mDownSeeKBarBrightView.setImageResource(on ? R.drawable.ic_seekbar_bright_enable2 : R.drawable.ic_seekbar_bright_disable2);
        }
    }

    /**
     * Enables or disables all three temperature buttons and plays a shrink or grow animation on
     * each button's inner views. It finds those inner views by tag inside each button. One
     * Animation instance of each kind is started on all three buttons.
     */
    private void setTempEnable(boolean enabled, boolean anim) {
        LogUtil.i(TAG, "setTempEnable: " + enabled + ", anim " + anim);
        ImageView[] ringViews = new ImageView[3];        //色温环
        ImageView[] tempViews = new ImageView[3];        //色温按钮
        ImageView[] tempEditViews = new ImageView[3];    //色温编辑图标
        for (int i = 0; i < mTemperatureViews.length; i++) {
            View tempView = mTemperatureViews[i];
            tempView.setEnabled(enabled);
            ringViews[i] = tempView.findViewWithTag("tag_ring_view");
            tempViews[i] = tempView.findViewWithTag("tag_temperature_view");
            tempEditViews[i] = tempView.findViewWithTag("tag_temp_edit_view");
        }
        // A duration of 0 makes every animation below jump straight to its end state, which
        // setFillAfter then keeps in place.
        long duration = anim ? 300 : 0;
        //色温按钮动画
        Animation tempViewAnim;
        // The button image scales between 25% and full size, pivoting on its own center. It
        // shrinks when disabled and grows back when enabled.
        if (enabled) {
            tempViewAnim = new ScaleAnimation(0.25f, 1.0f, 0.25f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            tempViewAnim = new ScaleAnimation(1.0f, 0.25f, 1.0f, 0.25f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        tempViewAnim.setFillAfter(true);
        tempViewAnim.setDuration(duration);
        //圈动画
        Animation ringViewAnim;
        // The ring scales between 10% and full size.
        if (enabled) {
            ringViewAnim = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            ringViewAnim = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        ringViewAnim.setFillAfter(true);
        ringViewAnim.setDuration(duration);
        //编辑图标动画
        ScaleAnimation scaleAnim;
        // The edit icon scales between 10% and full size and fades at the same time. The two
        // animations are combined in an AnimationSet that shares one interpolator, and the set's
        // own duration and fill settings are applied to both.
        if (enabled) {
            scaleAnim = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            scaleAnim = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        AlphaAnimation alphaAnimation;
        if (enabled) {
            alphaAnimation = new AlphaAnimation(0f, 1f);
        } else {
            alphaAnimation = new AlphaAnimation(1f, 0f);
        }
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnim);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setFillAfter(true);
        animationSet.setDuration(duration);

        for (int i = 0; i < 3; i++) {
            ImageView tempView = tempViews[i];
            if (tempView != null) {
                tempView.startAnimation(tempViewAnim);
                Drawable background = tempView.getDrawable();
                // If the button image is a TransitionDrawable, disabling it cross-fades to the
                // second layer over the same duration. Enabling it snaps straight back to the
                // first layer.
                if (background instanceof TransitionDrawable) {
                    TransitionDrawable transitionDrawable = (TransitionDrawable) background;
                    if (enabled) {
                        transitionDrawable.resetTransition();
                    } else {
                        transitionDrawable.startTransition((int) duration);
                    }
                }
            }
            View ringView = ringViews[i];
            if (ringView != null) {
                ringView.startAnimation(ringViewAnim);
            }
            View tempEdited = tempEditViews[i];
            // Only the edit icons that are currently visible are animated. Hidden icons stay as
            // they are.
            if (tempEdited != null && tempEdited.getVisibility() == View.VISIBLE) {
                tempEdited.startAnimation(animationSet);
            }
        }
    }

    /**
     * Marks one temperature button as selected and swaps the progress drawable of the brightness
     * bars to match. The special argument adds a ring bounce on the newly selected button.
     */
    private void showCurrentTemperatureIndex(int index, boolean updateUpper, boolean special) {
        if (mCurTemperatureIndex == index) {
            return;
        }

        LogUtil.i(TAG, "showCurrentTemperatureIndex: " + index + ", anim " + special);
        mCurTemperatureIndex = index;

        int bgResId;
        for (int i = 0; i < mTemperatureViews.length; i++) {
            View tempView = mTemperatureViews[i];
            ImageView ringView = tempView.findViewWithTag("tag_ring_view");
            View tempEdited = tempView.findViewWithTag("tag_temp_edit_view");
            // A button that lacks the ring or the edit child is skipped completely, so its
            // selected state is left as it was.
            if (ringView == null || tempEdited == null) {
                continue;
            }
            boolean selected = i == index;
            tempView.setSelected(selected);
            ringView.setSelected(selected);
            // The edit icon is shown only on the selected button. Its visibility is controlled
            // through alpha, not through setVisibility.
            tempEdited.setAlpha(selected ? 1f : 0f);

            // The bounce is two 100 ms scale steps, the second offset by 100 ms, so the whole set
            // runs for 200 ms. It is skipped while an earlier bounce is still running.
            if (selected && special && !mRingViewAnimationRunning) {
                Animation scaleAnimation1 = new ScaleAnimation(0.1f, 1.02f, 0.1f, 1.02f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation1.setFillAfter(true);
                scaleAnimation1.setDuration(100);
                Animation scaleAnimation2 = new ScaleAnimation(1.02f, 1.0f, 1.02f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation2.setFillAfter(true);
                scaleAnimation2.setDuration(100);
                scaleAnimation2.setStartOffset(100);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(scaleAnimation1);
                animationSet.addAnimation(scaleAnimation2);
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
        // A negative index leaves both bars as they are. Index 1 picks device_brightness_seekbar_2
        // and index 2 picks device_brightness_seekbar_3. Index 0, or any other value such as 5,
        // picks the default device_brightness_seekbar.
        if (index >= 0) {
            if (index == 1) {
                bgResId = R.drawable.device_brightness_seekbar_2;
            } else if (index == 2) {
                bgResId = R.drawable.device_brightness_seekbar_3;
            } else {
                bgResId = R.drawable.device_brightness_seekbar;
            }

            // When updateUpper is false only the lower bar gets the new drawable. The lower bar is
            // updated on every non-negative index.
            if (updateUpper) {
                Drawable upperDrawable = ResourcesCompat.getDrawable(mUpperSeekBar.getResources(), bgResId, null);
                mUpperSeekBar.setProgressDrawable(upperDrawable);
            }

            Drawable drawable = ResourcesCompat.getDrawable(mDownSeekBar.getResources(), bgResId, null);
            mDownSeekBar.setProgressDrawable(drawable);
        }
    }

    /**
     * Both bars share one maximum. Progress values pushed later should fall in 0..limit, and user
     * drags report values in 1..limit.
     */
    @Override
    public void setBrightnessSeekBarLimit(int limit, float ratio) {
        mUpperSeekBar.setMax(limit);
        mDownSeekBar.setMax(limit);
    }

    /**
     * Measures the name at the card's configured text size. If the name is wider than the screen
     * width minus the left and right padding, the text size drops to 24dp. For example, on a
     * 1080px screen with 48px padding per side, a name 1000px wide exceeds 984 and is shrunk. A
     * shorter name set later does not restore the larger size here.
     */
    @Override
    public void setDeviceName(final String name) {
        Resources resources = context.getResources();
        Paint paint = new Paint();
        int fontSize = resources.getDimensionPixelSize(R.dimen.card_device_name_text_size);
        int padding = resources.getDimensionPixelSize(R.dimen.card_device_name_padding_lr) * 2;
        paint.setTextSize(fontSize);
        float textWidth = paint.measureText(name);
        mTvDeviceName.setText(name);
        if (textWidth > resources.getDisplayMetrics().widthPixels - padding) {
            mTvDeviceName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
        }
    }

    /**
     * Switches to the single-line status. The two-part views are made INVISIBLE, not GONE, so the
     * layout keeps their space.
     */
    @Override
    public void setDeviceState(String state) {
        mTvState.setText(state);
        mTvState.setVisibility(View.VISIBLE);
        mTvFirstState.setVisibility(View.INVISIBLE);
        mTvSecondState.setVisibility(View.INVISIBLE);
        mGuideLine.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setDownLightSwitchOn(boolean on, boolean anim) {
        setSwitchState(mDownSwitchView, on, anim);
    }

    @Override
    public void setDownSeekBarProgress(int progress) {
        mDownSeekBar.setProgress(progress);
    }

    /**
     * Greys out both switches to 30% alpha. The brightness bars are not changed here, because they
     * follow the switch state in setSwitchState. On the temperature layout only the container is
     * enabled or disabled.
     */
    @Override
    public void setEnable(boolean enable) {
        Log.i(TAG, "setEnable: " + enable);
        mUpperSwitchView.setEnabled(enable);
        mUpperSwitchView.setAlpha(enable ? 1 : 0.3f);

        mDownSwitchView.setEnabled(enable);
        mDownSwitchView.setAlpha(enable ? 1 : 0.3f);

        mTempLayout.setEnabled(enable);
    }

    /**
     * Applies the same shrink or grow and cross-fade as setTempEnable, but to the single infant
     * mode button. findViewWithTag also matches the button itself, and only children that are
     * currently visible are animated.
     */
    @Override
    public void setInfantModeEnable(boolean enable, boolean anim) {
        mInfantModeView.setEnabled(enable);
        ImageView ringView = mInfantModeView.findViewWithTag("tag_ring_view");                //色温环
        ImageView tempView = mInfantModeView.findViewWithTag("tag_temperature_view");       //色温按钮

        long duration = anim ? 300 : 0;
        //色温按钮动画
        Animation tempViewAnim;
        if (enable) {
            tempViewAnim = new ScaleAnimation(0.25f, 1.0f, 0.25f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            tempViewAnim = new ScaleAnimation(1.0f, 0.25f, 1.0f, 0.25f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        tempViewAnim.setFillAfter(true);
        tempViewAnim.setDuration(duration);
        //圈动画
        Animation ringViewAnim;
        if (enable) {
            ringViewAnim = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            ringViewAnim = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        ringViewAnim.setFillAfter(true);
        ringViewAnim.setDuration(duration);

        if (ringView.getVisibility() == View.VISIBLE) {
            ringView.startAnimation(ringViewAnim);
        }
        if (tempView.getVisibility() == View.VISIBLE) {
            tempView.startAnimation(tempViewAnim);
            Drawable background = tempView.getDrawable();
            if (background instanceof TransitionDrawable) {
                TransitionDrawable transitionDrawable = (TransitionDrawable) background;
                if (enable) {
                    transitionDrawable.resetTransition();
                } else {
                    transitionDrawable.startTransition((int) duration);
                }
            }
        }
    }

    /**
     * Sets the infant mode selection only while its button is visible, so calls made before
     * setInfantModeVisible have no effect.
     */
    @Override
    public void setInfantModeOn(boolean enable, boolean anim) {
        if (mInfantModeView.getVisibility() == View.VISIBLE) {
            ImageView ringView = mInfantModeView.findViewWithTag("tag_ring_view");                //色温环
            mInfantModeView.setSelected(enable);
            ringView.setSelected(enable);

            // The bounce plays only when the mode is turned on with anim set, and only when no
            // earlier infant bounce is still running. Turning the mode off just clears the
            // selection.
            if (enable && anim && !mInfantViewAnimRunning) {                       //只有在开启选项时执行动画
                Animation animation1 = new ScaleAnimation(0.1f, 1.02f, 0.1f, 1.02f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation1.setFillAfter(true);
                animation1.setDuration(100);
                Animation animation2 = new ScaleAnimation(1.02f, 1.0f, 1.02f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation2.setFillAfter(true);
                animation2.setDuration(100);
                animation2.setStartOffset(100);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(animation1);
                animationSet.addAnimation(animation2);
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
                ringView.startAnimation(animationSet);
            }
        }
    }

    /**
     * Reveals the infant mode button and its divider line, and narrows the two spacers to 5dp so
     * the extra button fits. This class offers no way to hide the button again.
     */
    @Override
    public void setInfantModeVisible() {
        mInfantModeView.setVisibility(View.VISIBLE);
        View infantLineView = mTempLayout.findViewById(R.id.v_infant_line);
        infantLineView.setVisibility(View.VISIBLE);
        List<View> viewList = Arrays.asList(mTempLayout.findViewById(R.id.v_space), mTempLayout.findViewById(R.id.v_space2));
        for (View view : viewList) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = ViewUtil.dpToPx(mTempLayout.getContext(), 5.0f);
            view.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setOnViewListener(OnViewListener listener) {
        mOnViewListener = listener;
    }

    /**
     * While the rhythm is running, the resume link is INVISIBLE, which keeps its space. When the
     * rhythm is stopped, the link is shown. When the layout is hidden, the texts are left
     * unchanged.
     */
    @Override
    public void setRhythmVisible(boolean visible, boolean enable) {
        mRhythmLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            if (enable) {
                mTvRhythmState.setText(getString(R.string.txt_light_rhythm_running));
                mTvRhythmResume.setVisibility(View.INVISIBLE);
            } else {
                mTvRhythmState.setText(getString(R.string.txt_light_rhythm_stop));
                mTvRhythmResume.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A disabled scene section is dimmed to 65% alpha, and every scene view is disabled one by one
     * so none of them takes a tap.
     */
    @Override
    public void setSceneModeEnable(boolean enable) {
        if (mSceneModeLayout != null) {
            mSceneModeLayout.setEnabled(enable);
            mSceneModeLayout.setAlpha(enable ? 1f : 0.65f);
            for (View sceneModeView : mSceneModeViews) {
                sceneModeView.setEnabled(enable);
            }
        }

    }

    /**
     * Parses each tag the same way onCreate does, so a tag that is not numeric counts as 1. A null
     * mode deselects every view. For example, a tag of "2" with a mode whose value is 2 gives a
     * selected view.
     */
    @Override
    public void setSceneModeValue(@Nullable SceneMode mode) {
        for (View sceneModeView : mSceneModeViews) {
            int tagValue;
            try {
                tagValue = Integer.parseInt(sceneModeView.getTag().toString());
            } catch (NumberFormatException ex) {
                tagValue = 1;
                LogUtil.e(TAG, ex);
            }

            boolean selected = mode != null && tagValue == mode.getValue();
            sceneModeView.setSelected(selected);
        }
    }

    @Override
    public void setSceneModeVisible(boolean show) {
        if (mSceneModeLayout != null) {
            mSceneModeLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (mScrollView != null) {
            // The scroll view fills the viewport only when both the scene section and the rhythm
            // layout are hidden. The rhythm visibility is read at call time, so call
            // setRhythmVisible first for the result to be correct.
            mScrollView.setFillViewport(!show && mRhythmLayout.getVisibility() != View.VISIBLE);
        }
    }


    @Override
    public void setTemperatureEnable(boolean enable, boolean anim) {
        setTempEnable(enable, anim);
    }

    /**
     * Every call is routed through showCurrentTemperatureIndex, so a repeated index is ignored,
     * even when special is set.
     */
    @Override
    public void setTemperatureIndex(int index, boolean updateUpper, boolean special) {
        showCurrentTemperatureIndex(index, updateUpper, special);
    }

    @Override
    public void setUpperLightSwitchOn(boolean on, boolean anim) {
        setSwitchState(mUpperSwitchView, on, anim);
    }

    @Override
    public void setUpperSeekBarProgress(int progress) {
        mUpperSeekBar.setProgress(progress);
    }

    /**
     * Switches to the two-part status with the divider line shown, and hides the single-line text
     * while keeping its space.
     */
    @Override
    public void setDeviceState(String leftState, String rightState) {
        mTvFirstState.setText(leftState);
        mTvSecondState.setText(rightState);
        mTvState.setVisibility(View.INVISIBLE);
        mTvFirstState.setVisibility(View.VISIBLE);
        mTvSecondState.setVisibility(View.VISIBLE);
        mGuideLine.setVisibility(View.VISIBLE);
    }
}
