/*
 * Supplies the value range and the minimum bar height that a histogram displays.
 */
package com.meizu.smarthome.view.chart;

import android.content.Context;

public interface DisplayPolicy {

    long getMinDisplayValue(long[] values);

    long getMaxDisplayValue(long[] values);

    int getMinDisplayHeight(Context context);
}
