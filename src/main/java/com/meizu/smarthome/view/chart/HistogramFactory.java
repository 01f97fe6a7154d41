/*
 * Builds an array of bars for a chart, asking subclasses for each position's drawable and bar
 * object. The shorter overloads pass zero for min value and min height.
 */
package com.meizu.smarthome.view.chart;

import android.content.Context;
import android.graphics.drawable.Drawable;

public abstract class HistogramFactory {


    public HistogramBar[] createHistograms(Context context, int count, long maxValue) {
        return createHistograms(context, count, maxValue, 0);
    }

    public HistogramBar[] createHistograms(Context context, int count, long maxValue, long minValue) {
        return createHistograms(context, count, maxValue, minValue, 0);
    }

    public HistogramBar[] createHistograms(Context context, int count, long maxValue, long minValue,
            int minHeight) {
        // A count of zero yields an empty array, and a negative count throws
        // NegativeArraySizeException.
        final HistogramBar[] histogramBars = new HistogramBar[count];
        Drawable drawable;
        HistogramBar histogramBar;
        for (int i = 0; i < count; i++) {
            drawable = onCreateDrawable(context, i);
            // The max value is handed to the subclass, which decides how the bar uses it.
            histogramBar = onCreateHistogramBar(i, drawable, maxValue);
            // Only positive settings are applied; otherwise the bar keeps whatever the subclass
            // gave it.
            if (minValue > 0) {
                histogramBar.setMin(minValue);
            }
            if (minHeight > 0) {
                histogramBar.setMinHeight(minHeight);
            }
            histogramBars[i] = histogramBar;
        }
        return histogramBars;
    }

    public abstract Drawable onCreateDrawable(Context context, int position);

    public abstract HistogramBar onCreateHistogramBar(int position, Drawable drawable, long maxValue);

}
