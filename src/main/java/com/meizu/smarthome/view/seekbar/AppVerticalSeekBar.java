/*
 * Shows a standard horizontal seek bar turned on its side: measuring and sizing swap width and
 * height, and drawing rotates the canvas so the track starts at the bottom. Touches skip the
 * parent's handling. trackTouch turns the finger's height into progress through setProgress, and
 * mTracking makes those changes count as the user's in the wrapped listener, which reports them
 * with this bar as the source.
 */
package com.meizu.smarthome.view.seekbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

/**
 * A seek bar standing upright: 0 at the bottom, max at the top. The finger's height sets the
 * progress directly. It is drawn as a horizontal SeekBar turned a quarter to the left.
 */
public class AppVerticalSeekBar extends AppCompatSeekBar {

    public interface OnVerSeekBarChangeListener {
        void onProgressChanged(AppVerticalSeekBar verticalSeekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(AppVerticalSeekBar verticalSeekBar);

        void onStopTrackingTouch(AppVerticalSeekBar verticalSeekBar);
    }

    private OnVerSeekBarChangeListener mListener;
    private boolean mTracking;

    public AppVerticalSeekBar(Context context) {
        super(context);
    }

    public AppVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSeekBarChangeListener(OnVerSeekBarChangeListener listener) {
        mListener = listener;
        if (listener == null) {
            super.setOnSeekBarChangeListener(null);
            return;
        }
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mListener != null) {
                    // setProgress reports its changes as not from the user, so changes made by
                    // trackTouch are flagged through mTracking.
                    mListener.onProgressChanged(AppVerticalSeekBar.this, progress, fromUser || mTracking);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onStartTrackingTouch(AppVerticalSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onStopTrackingTouch(AppVerticalSeekBar.this);
                }
            }
        });
    }

    public void setProgressDrawableResource(int resId) {
        setProgressDrawable(ContextCompat.getDrawable(getContext(), resId));
        // The new drawable gets this bar's turned bounds.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measures a horizontal bar as long as this view is tall: a 40 by 300 space is
        // measured as 300 by 40, then swapped back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent lays out its track and thumb with the long side as its width.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(-90);
        // After the left quarter turn and this shift, the parent's x lands at height minus x: with
        // height 300, x 0, the start of the track, is at the bottom and x 300 is at the top.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
        canvas.restore();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over a vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Set before the first trackTouch so that its progress change counts as the
                // user's.
                mTracking = true;
                setPressed(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a lift moves the value; a cancelled gesture keeps the last tracked one.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    trackTouch(event);
                }
                mTracking = false;
                setPressed(false);
                getParent().requestDisallowInterceptTouchEvent(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void trackTouch(MotionEvent event) {
        int available = getHeight() - getPaddingTop() - getPaddingBottom();
        if (available <= 0) {
            return;
        }
        float fromBottom = getHeight() - getPaddingBottom() - event.getY();
        // Share of the content height above the bottom padding, clamped to 0..1: height 300 with
        // 10 px padding on each side leaves 280, and a touch at y 150 is 140 up, or 0.5, so a
        // range of 0 to 100 gives 50.
        float scale = Math.max(0f, Math.min(1f, fromBottom / available));
        int progress = getMin() + Math.round(scale * (getMax() - getMin()));
        if (progress != getProgress()) {
            setProgress(progress);
            onSizeChanged(getWidth(), getHeight(), 0, 0);
        }
    }
}
