package com.meizu.smarthome.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The app's switch. It can be set without the thumb animation (list rebinding) and can be made
 * to ignore the user's taps while still showing its state (for example an offline device).
 */
public class MzSwitch extends SwitchCompat {
    private boolean mDisallowClick;

    public MzSwitch(Context context) {
        super(context);
    }

    public MzSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MzSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the state; with animate false the thumb jumps to the new position at once. */
    public void setChecked(boolean checked, boolean animate) {
        setChecked(checked);
        if (!animate) {
            jumpDrawablesToCurrentState();
        }
    }

    /** With disallow set, touches and clicks leave the state unchanged. */
    public void setDisallowClick(boolean disallow) {
        mDisallowClick = disallow;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDisallowClick) {
            return isClickable();
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        if (mDisallowClick) {
            return false;
        }
        return super.performClick();
    }
}
