/*
 * Inflates the door sensor layout into the given container and keeps its views. Its setters show
 * the device name, one or two state texts, the open or closed summary, the light summary, the last
 * record time and a low-battery tip. The door state moves an image sideways by changing its left
 * margin, either at once or through a 500 ms animation. The running animator is kept in a field so
 * that a new animation or onDestroy cancels it. onCreate must run before any setter, because the
 * setters use the views it finds.
 */
package com.meizu.smarthome.component.control.doorsensor;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.auto.service.AutoService;
import com.meizu.smarthome.R;
import com.meizu.smarthome.component.base.BaseControlComponent;

@AutoService(IDoorSensorControlComponent.class)
public class DoorSensorControlComponent extends BaseControlComponent implements IDoorSensorControlComponent {
    private OnViewListener mListener;
    private TextView mTvDeviceName;
    private TextView mTvState;
    private TextView mTvLowBattery;
    private TextView mTvFirstState;
    private TextView mTvSecondState;
    private View mGuideLine;
    private ImageView mMoveImg;
    /**
     * Left margin in pixels for the open position, read from a dimension resource in onCreate;
     * every margin value below is measured against it.
     */
    private int mMaxOffset;
    private TextView mTvTitle;
    private TextView mTvSummary;
    private TextView mLightSummary;
    /**
     * Animator driving the current margin change, null until the first animated call; it is kept
     * so it can be cancelled.
     */
    private ValueAnimator mValueAnimator;

    @Override
    public void onCreate(Context context, ViewGroup container) {
        super.onCreate(context, container);

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot set to true, inflate returns the container itself, so the lookups
        // below search the whole container.
        View root = inflater.inflate(R.layout.layout_component_control_door_sensor, container, true);
        mTvDeviceName = root.findViewById(R.id.tv_device_name);
        mTvState = root.findViewById(R.id.tv_state);
        mTvFirstState = root.findViewById(R.id.tv_first_state);
        mTvSecondState = root.findViewById(R.id.tv_second_state);
        mTvLowBattery = root.findViewById(R.id.tv_battery_tip);
        mGuideLine =  root.findViewById(R.id.v_state_line);
        mMoveImg =  root.findViewById(R.id.moveImg);
        mTvTitle = root.findViewById(R.id.title);
        mTvSummary = root.findViewById(R.id.summary_door);
        mLightSummary = root.findViewById(R.id.summary_dark);
        mMaxOffset = context.getResources().getDimensionPixelOffset(R.dimen.sensor_move_img_offset);

        // Clicks on the history view reach the listener only once setOnViewListener has been
        // called; before that they are ignored.
        root.findViewById(R.id.history).setOnClickListener((v)-> {
            if (mListener != null) {
                mListener.onHistoryClick();
            }
        });

    }

    @Override
    public void onDestroy() {
        // Cancelling stops the update callback from changing the image's layout params after the
        // component is destroyed.
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void setDeviceName(String name) {
        mTvDeviceName.setText(name);
    }

    @Override
    public void setDeviceState(String state) {
        // The single-text and two-text state overloads toggle the same four views in opposite
        // ways, so whichever was called last decides the visible layout.
        mTvState.setText(state);
        mTvState.setVisibility(View.VISIBLE);
        mTvFirstState.setVisibility(View.INVISIBLE);
        mTvSecondState.setVisibility(View.INVISIBLE);
        mGuideLine.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setDoorOpen(boolean open, boolean playAnim) {
        mTvSummary.setText(open ? R.string.sensor_door_open : R.string.sensor_door_close);
        if (playAnim) {
            startAnimation(mMoveImg,open);
        } else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mMoveImg.getLayoutParams();
            // Without animation the margin jumps straight to its final value: mMaxOffset when
            // open, 5 px when closed.
            layoutParams.leftMargin = open ? mMaxOffset: 5;
            mMoveImg.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setEnable(boolean enable) {

    }

    @Override
    public void setLastRecordTime(String time) {
        mTvTitle.setText(time);
    }

    @Override
    public void setLightDark(boolean status) {
        // true shows the dark text and false shows the light-on text.
        mLightSummary.setText(getString(status ? R.string.sensor_light_dark: R.string.sensor_light_on));
    }

    @Override
    public void setLowBatteryVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden tip takes no space in the layout.
        mTvLowBattery.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void startAnimation(View moveImg,boolean open){
        // Any earlier animation is cancelled first, so two animators never write the same margin
        // at once.
        if(mValueAnimator!=null){
            mValueAnimator.cancel();
            mValueAnimator = null;
        }

        mValueAnimator = ValueAnimator.ofInt(0, mMaxOffset);
        mValueAnimator.setDuration(500);
        mValueAnimator.addUpdateListener((valueAnimator) -> {
            // The cast requires the image's parent to be a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) moveImg.getLayoutParams();
            // Opening moves the margin from 0 up to mMaxOffset, and closing mirrors it. For
            // example, with mMaxOffset = 100 and an animated value of 20, the margin is 20 when
            // opening and 80 when closing.
            layoutParams.leftMargin = open ? (int) valueAnimator.getAnimatedValue() : mMaxOffset - (int) valueAnimator.getAnimatedValue();
            moveImg.setLayoutParams(layoutParams);
        });
        mValueAnimator.start();
    }

    @Override
    public void setOnViewListener(OnViewListener listener) {
       mListener = listener;
    }

    @Override
    public void setDeviceState(String firstState, String secondState) {
        mTvFirstState.setText(firstState);
        mTvSecondState.setText(secondState);
        mTvState.setVisibility(View.INVISIBLE);
        mTvFirstState.setVisibility(View.VISIBLE);
        mTvSecondState.setVisibility(View.VISIBLE);
        mGuideLine.setVisibility(View.VISIBLE);

    }
}
