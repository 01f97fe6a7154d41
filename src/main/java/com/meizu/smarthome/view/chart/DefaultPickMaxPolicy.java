/*
 * A display policy whose floor is always zero, whose minimum height is zero, and whose ceiling is
 * the largest value.
 */
package com.meizu.smarthome.view.chart;

import android.content.Context;

public class DefaultPickMaxPolicy implements DisplayPolicy {

    @Override
    public long getMinDisplayValue(long[] values) {
        return 0;
    }

    @Override
    public long getMaxDisplayValue(long[] values) {
        if (values == null || values.length == 0)
            return 0;
        // Starting at zero means an all-negative array yields 0. For example, {-3, -1} gives 0 and
        // {2, 7, 5} gives 7.
        long maxValue = 0;
        for (long value : values) {
            maxValue = Math.max(value, maxValue);
        }
        return maxValue;
    }

    @Override
    public int getMinDisplayHeight(Context context) {
        return 0;
    }
}
