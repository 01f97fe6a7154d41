/*
 * Accessors for the value, value range and minimum pixel height of a single histogram bar.
 */
package com.meizu.smarthome.view.chart;

public interface Histogram {

    void setMin(long value);

    long getMin();

    void setMax(long value);

    long getMax();

    void setMinHeight(int height);

    int getMinHeight();

    void setValue(long value);

    long getValue();
}
