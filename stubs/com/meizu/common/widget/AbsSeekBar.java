// Stand-in for the Flyme seek bar base (com.meizu.common.widget.AbsSeekBar), a vendor library that no
// registry serves. A ProgressBar (it draws the progress drawable by level) that the user drags: along
// the height, bottom = 0, when mIsVertical is set, else along the width; arrow keys step by the key
// increment. A vertical bar draws its progress drawable turned by -90 degrees, so it fills from the bottom.
package com.meizu.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ProgressBar;

public abstract class AbsSeekBar extends ProgressBar {

    /** Touch axis: the progress follows the finger vertically when true. */
    private boolean mIsVertical = true;
    private int mKeyProgressIncrement = 1;
    private boolean mFromUser;

    public AbsSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(false);
        setFocusable(true);
        setMaxWidth(Integer.MAX_VALUE);
        setMaxHeight(Integer.MAX_VALUE);
    }

    public void setIsVertical(boolean vertical) {
        mIsVertical = vertical;
    }

    public void setKeyProgressIncrement(int increment) {
        mKeyProgressIncrement = Math.abs(increment);
    }

    public void setProgressDrawableResource(int resId) {
        setProgressDrawable(getContext().getDrawable(resId));
    }

    @Override
    public void setProgressDrawable(Drawable d) {
        super.setProgressDrawable(d);
        if (mIsVertical && getWidth() > 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (mIsVertical) {
            super.onSizeChanged(h, w, oldh, oldw);
        } else {
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (!mIsVertical) {
            super.onDraw(canvas);
            return;
        }
        canvas.save();
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    public synchronized void setProgress(int progress) {
        int old = getProgress();
        super.setProgress(progress);
        if (getProgress() != old) {
            onProgressChanged(getProgress(), mFromUser);
        }
    }

    private void setProgressFromUser(int progress) {
        mFromUser = true;
        try {
            setProgress(progress);
        } finally {
            mFromUser = false;
        }
    }

    abstract void onProgressChanged(int progress, boolean fromUser);

    abstract void onStartTrackingTouch();

    abstract void onStopTrackingTouch();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                onStartTrackingTouch();
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
                trackTouch(event);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                onStopTrackingTouch();
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void trackTouch(MotionEvent event) {
        float scale;
        if (mIsVertical) {
            int available = getHeight() - getPaddingTop() - getPaddingBottom();
            scale = available <= 0 ? 0 : (getHeight() - getPaddingBottom() - event.getY()) / available;
        } else {
            int available = getWidth() - getPaddingLeft() - getPaddingRight();
            scale = available <= 0 ? 0 : (event.getX() - getPaddingLeft()) / available;
        }
        scale = Math.max(0f, Math.min(1f, scale));
        int min = getMin();
        setProgressFromUser(Math.round(min + scale * (getMax() - min)));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isEnabled()) {
            int step = 0;
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                step = mKeyProgressIncrement;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                step = -mKeyProgressIncrement;
            }
            if (step != 0) {
                setProgressFromUser(Math.max(getMin(), Math.min(getMax(), getProgress() + step)));
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
