/*
 * Places histogram bars at a fixed horizontal step, set by a resource dimension, starting from a
 * start padding. Every bar gets the same width and the height given at construction, and all bars
 * rest on the parent's bottom padding edge.
 */
package com.meizu.smarthome.view.chart;

import android.content.Context;

import com.meizu.smarthome.R;

public class AverageMonthLayoutManager implements LayoutManager {


    private final int mHistogramBarHeight;
    private final int mSingleBarWidth;
    private final int mAxisXPaddingStart;
    private final int mGap;


    public AverageMonthLayoutManager(Context context, int histogramBarHeight) {
        this.mHistogramBarHeight = histogramBarHeight;
        this.mSingleBarWidth = context.getResources().getDimensionPixelOffset(R.dimen.outlet_month_bar_width);
        this.mAxisXPaddingStart = context.getResources()
                .getDimensionPixelOffset(R.dimen.month_axis_x_padding_start);
        this.mGap = context.getResources().getDimensionPixelOffset(R.dimen.month_gap_width);
    }

    @Override
    public int[] layout(HistogramView parent, HistogramBar[] histogramBars) {
        // Null input returns a two-element zero array, while a normal layout returns null.
        if (parent == null || histogramBars == null)
            return new int[2];

        // The bottom of each bar is the last pixel row above the bottom padding.
        final int bottom = parent.getHeight() - parent.getPaddingBottom() - 1;
        // Bars are centred on the start padding plus multiples of the gap. With padding 40, width
        // 20 and gap 60, bar 0 spans 30–50 and bar 1 spans 90–110.
        int start = mAxisXPaddingStart - mSingleBarWidth / 2;
        int index = 0;
        for (HistogramBar histogram : histogramBars) {
            // Null entries are skipped without using up a slot, so the bars after them move left
            // into that place.
            if (histogram == null)
                continue;
            //设置bound
            final int barLeft = start + mGap * index;
            final int barRight = barLeft + mSingleBarWidth;
            histogram.setBounds(barLeft, bottom - mHistogramBarHeight, barRight, bottom);
            index++;
        }
        return null;
    }
}
