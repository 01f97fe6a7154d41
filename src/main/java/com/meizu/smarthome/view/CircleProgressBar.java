/*
 * Draws a full light ring, then a round-capped arc over it whose sweep is proportional to
 * mProgress out of MAX. Both are drawn in the same square, centred in the padded area. setProgress
 * clamps the request and either sets mProgress at once or runs a ValueAnimator that updates it and
 * redraws each frame. A new call or detachment cancels any running animation first.
 */
package com.meizu.smarthome.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.meizu.smarthome.R;

/**
 * A ring that fills clockwise from 12 o'clock with the progress (0..100), over a light track.
 */
public class CircleProgressBar extends View {
    private static final int MAX = 100;
    private static final long ANIM_DURATION = 300;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    /**
     * Float so animation frames can draw partial steps; getProgress rounds it.
     */
    private float mProgress;
    private ValueAnimator mAnimator;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float stroke = 4 * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(stroke);
        mTrackPaint.setColor(ContextCompat.getColor(context, R.color.black_10));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(ContextCompat.getColor(context, R.color.color_themed));
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    /** With animate set, the ring moves from its current value to the new one. */
    public void setProgress(int progress, boolean animate) {
        // Clamped into 0..MAX: −5 becomes 0, 150 becomes 100.
        float target = Math.max(0, Math.min(MAX, progress));
        if (mAnimator != null) {
            // Cancelled first so an older animation cannot keep overwriting mProgress.
            mAnimator.cancel();
            mAnimator = null;
        }
        if (!animate) {
            mProgress = target;
            invalidate();
            return;
        }
        // Starts from the current value, which may be mid-animation, so retargeting continues from
        // where the ring is.
        mAnimator = ValueAnimator.ofFloat(mProgress, target);
        mAnimator.setDuration(ANIM_DURATION);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(a -> {
            mProgress = (float) a.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    public int getProgress() {
        return Math.round(mProgress);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the update listener from changing progress and invalidating after the view leaves
        // the window.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by half the stroke so the stroke's outer edge stays inside the square instead of
        // being clipped.
        float half = mTrackPaint.getStrokeWidth() / 2f;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Centres the square along whichever axis has spare room.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        mArcRect.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(mArcRect, 0, 360, false, mTrackPaint);
        // −90 degrees is 12 o'clock; progress 25 sweeps 90 degrees clockwise.
        canvas.drawArc(mArcRect, -90, 360f * mProgress / MAX, false, mProgressPaint);
    }
}
