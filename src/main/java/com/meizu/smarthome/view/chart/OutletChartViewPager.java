/*
 * ViewPager that ignores touches in a top strip whose height comes from the same dimension
 * HistogramView uses, so that strip neither swipes pages nor gets intercepted. Below the strip it
 * behaves as a normal ViewPager.
 */
package com.meizu.smarthome.view.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.meizu.smarthome.R;

public class OutletChartViewPager extends ViewPager {
    private int mTopPadding;

    public OutletChartViewPager(@NonNull Context context) {
        super(context);
        init(context);
    }

    public OutletChartViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mTopPadding = context.getResources().getDimensionPixelOffset(R.dimen.outlet_card_top_view_height);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts in the top strip.
        if (ev.getY() <= mTopPadding) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        // UP and CANCEL still go to the ViewPager inside the strip, so a drag that began below the
        // strip can finish there.
        if (ev.getY() <= mTopPadding && action != MotionEvent.ACTION_UP
                && action != MotionEvent.ACTION_CANCEL) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
