/*
 * Shows a refresh icon that spins without stopping. A repeating ValueAnimator moves an angle from
 * 0 to 360 every 2000 ms and turns it into the RotateDrawable level, and that level sets how far
 * the drawable is rotated. Callers use startRotate and endRotate to spin and stop it, and call
 * dispose when they are finished with it.
 */
package com.meizu.iot.sdk.netconfig;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;

import androidx.core.content.res.ResourcesCompat;

import com.meizu.common.interpolator.PathInterpolatorCompat;
import com.meizu.iot.sdk.R;

public class RefreshRotateDrawable extends RotateDrawable {
    private Context mContext;
    private PathInterpolatorCompat mInterpolator = null;
    private ValueAnimator rotateAnimator;
    private Drawable mDrawable;
    private int mAngle = 0;


    public RefreshRotateDrawable(Context context) {
        mContext = context;
        // Each 2000 ms turn follows this curve, so the spin speed changes within a turn and starts
        // over at 0 on every repeat.
        mInterpolator = new PathInterpolatorCompat(0.5f, 0, 0, 1f);
        rotateAnimator = ValueAnimator.ofInt(0, 360);
        rotateAnimator.setDuration(2000);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setInterpolator(mInterpolator);
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAngle = (Integer) animation.getAnimatedValue();
                // RotateDrawable levels run from 0 to 10000 across its angle range, so 90 degrees
                // gives 90 * 10000 / 360 = 2500. Multiplying before dividing keeps the integer
                // result accurate.
                setLevel(mAngle * 10000 / 360);
            }
        });
        mDrawable = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_titlebar_refresh_disabled, null);
        setDrawable(mDrawable);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    public void dispose() {
        rotateAnimator.end();
        rotateAnimator = null;
        mContext = null;
        mDrawable = null;
    }

    public void endRotate() {
        // Stops the endless repeat, and startRotate can start it again later.
        rotateAnimator.end();
    }

    public void startRotate() {
        // Starting only when idle stops repeated calls from resetting the spin back to 0 partway
        // through a turn.
        if (!rotateAnimator.isRunning()) {
            rotateAnimator.start();
        }
    }


}
