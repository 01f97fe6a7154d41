package com.meizu.smarthome.view.chart;

/**
 * Indices are -1 when no bar is pressed. HistogramView always passes reason 0.
 */
public interface OnPressedHistogramBarChangedListener {
    /**
     * Called when the pressed histogram bar changes.
     *
     * @param previous previous pressed histogram index in {@link HistogramView}
     * @param changed  changed histogram index in {@link HistogramView}
     * @param reason   reason code of the change
     */
    void onPressedHistogramBarChanged(int previous, int changed, int reason);
}
