/*
 * Spins a refresh icon by driving RotateDrawable's level from a looping ValueAnimator.
 * startAnimation and stopAnimation run or end the loop. release drops the animator, context and
 * icon, so neither of those methods may be called afterwards.
 */
package com.meizu.smarthome.iot.wifi.pick;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;

import androidx.core.content.res.ResourcesCompat;

import com.meizu.common.interpolator.PathInterpolatorCompat;
import com.meizu.smarthome.wifi.R;

/**
 * Rotating refresh icon.
 * When the refresh is over, call release().
 */

class RefreshDrawable extends RotateDrawable {

    private Drawable drawable;
    private ValueAnimator animator;

    private PathInterpolatorCompat interpolator = null;
    private int currentAngle = 0;
    private Context context;

    public RefreshDrawable(Context context) {
        this.context = context;
        interpolator = new PathInterpolatorCompat(0.5f, 0, 0, 1);

        // One turn goes from 0 to 360 over 2000 ms, restarts forever, and is eased the same way on
        // every turn.
        animator = ValueAnimator.ofInt(0, 360);
        animator.setDuration(2000);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentAngle = (int) animation.getAnimatedValue();
                // RotateDrawable maps levels 0 to 10000 onto its rotation range, so the angle is
                // scaled: 90 degrees gives 90 * 10000 / 360 = 2500.
                RefreshDrawable.this.setLevel(currentAngle* 10000 / 360);
            }
        });

        drawable = ResourcesCompat.getDrawable(
                this.context.getResources(), R.drawable.ic_titlebar_refresh_disabled, null);

        setDrawable(drawable);
    }

    public void release() {
        animator.end();
        animator = null;

        context = null;
        drawable = null;
    }

    /**
     * Alpha requests are ignored, so the icon keeps its own alpha.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    public void startAnimation() {
        // Starting an animator that is already running would jump the icon back to angle 0.
        if(!animator.isRunning()) {
            animator.start();
        }
    }

    public void stopAnimation() {
        animator.end();
    }
}
