/*
 * Callbacks a decorator layer receives from its host histogram view for drawing, layout and touch
 * handling.
 */
package com.meizu.smarthome.view.chart;

import android.graphics.Canvas;
import android.view.MotionEvent;

public interface DecoratorsPresenter {
    void onDraw(Canvas canvas);

    void onLayout(HistogramView parent);

    boolean onTouchEvent(MotionEvent motionEvent);
}
