/*
 * Shows a blue press border as this layout's background. Each touch-down toggles the border on or
 * off, and setChecked sets it directly.
 */
package com.meizu.smarthome.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.meizu.smarthome.R;

public class SelectedView extends RelativeLayout {
    private Drawable mBorder;

    public SelectedView(Context context) {
        super(context);
        initView();
    }

    public SelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SelectedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public SelectedView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initView();
    }

    private void initView() {
        // The drawable is loaded once per view and reused for every toggle.
        mBorder = ContextCompat.getDrawable(getContext(), R.drawable.press_border_blue);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The toggle only checks whether a background exists, so any other background set on
            // this view is cleared on the next press.
            setBackground(getBackground() == null ? mBorder : null);
        }
        // The event still reaches the children and normal handling, so toggling never consumes the
        // touch.
        return super.dispatchTouchEvent(ev);
    }

    public void setChecked(boolean checked) {
        setBackground(checked ? mBorder : null);
    }
}
