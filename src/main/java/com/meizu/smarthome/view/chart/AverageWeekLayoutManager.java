/*
 * Spreads histogram bars evenly across the parent's width between the start and end paddings. Each
 * bar has a fixed resource width and the height given at construction, and all bars stand on the
 * bottom padding edge.
 */
package com.meizu.smarthome.view.chart;

import android.content.Context;

import com.meizu.smarthome.R;

public class AverageWeekLayoutManager implements LayoutManager {

    private final int mBarHeight;
    private final int mSingleBarWidth;
    private final int mAxisXPaddingEnd;
    private final int mAxisXPaddingStart;

    public AverageWeekLayoutManager(Context context, int histogramBarHeight) {
        this.mBarHeight = histogramBarHeight;
        this.mSingleBarWidth = context.getResources().getDimensionPixelOffset(R.dimen.outlet_week_bar_width);
        this.mAxisXPaddingStart = context.getResources()
                .getDimensionPixelOffset(R.dimen.week_axis_x_padding_start);
        this.mAxisXPaddingEnd = context.getResources()
                .getDimensionPixelOffset(R.dimen.week_axis_x_padding_end);

    }

    @Override
    public int[] layout(HistogramView parent, HistogramBar[] histogramBars) {
        if (parent == null || histogramBars == null)
            return new int[2];

        // The step is the usable width divided by the array length, and null slots count toward
        // that length. For example, width 700 with paddings 50 and 50 and 6 bars gives a step of
        // 100.
        final int gap = (parent.getWidth() - mAxisXPaddingStart - mAxisXPaddingEnd) / histogramBars.length;
        final int bottom = parent.getHeight() - parent.getPaddingBottom() - 1;

        // Bar n is centred at the start padding plus n times the step. Half the bar width is
        // subtracted here so that this holds.
        int start = mAxisXPaddingStart - mSingleBarWidth / 2;
        int index = 0;
        for (HistogramBar histogram : histogramBars) {
            // A null entry does not advance the index, so later bars shift left, yet the step
            // computed above still counts it.
            if (histogram == null)
                continue;
            //设置bound
            final int barLeft = start + gap * index;
            final int barRight = barLeft + mSingleBarWidth;
            histogram.setBounds(barLeft, bottom - mBarHeight, barRight, bottom);
            index++;
        }
        return null;
    }
}
