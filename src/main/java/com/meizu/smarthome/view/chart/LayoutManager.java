package com.meizu.smarthome.view.chart;

/**
 * Positions the bars of a HistogramView. HistogramView.onLayout calls layout() and does not use
 * the array it returns.
 */
public interface LayoutManager {
    /**
     * Allocate space and give bounds of bar
     *
     * @param container we can get resources and view bounds from container
     * @param bars      bars not inflated but ready to layout
     * @return array of bounds, indexed by the histogram bar array,array members describe: {left,top,right,bottom}
     */
    int[] layout(HistogramView container, HistogramBar[] bars);
}
