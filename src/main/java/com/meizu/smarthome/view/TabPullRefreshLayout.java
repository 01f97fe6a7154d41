/*
 * A pull-to-refresh layout preset with a 200 offset and the themed ring color. It records the
 * scroll offset its superclass reports and, while dispatching touches, notes whether a move
 * happened with that offset above zero. Callers read this through isDragging, and the flag is
 * cleared when the gesture ends.
 */
package com.meizu.smarthome.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.meizu.ptrpullrefreshlayout.PtrPullRefreshLayout;
import com.meizu.smarthome.R;

public class TabPullRefreshLayout extends PtrPullRefreshLayout {

    private boolean dragging;
    private int scrollOffset;
    public TabPullRefreshLayout(Context context) {
        super(context);

        init(context);
    }

    public TabPullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public TabPullRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        setOffset(200);
        setRingColor(context.getColor(R.color.color_themed));
        setScrollOffsetListener((offset) -> {
            // Stored only to be read on the next ACTION_MOVE in dispatchTouchEvent.
            this.scrollOffset = offset;
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Set only on a move while the offset is positive. It is cleared only on
                // ACTION_UP or ACTION_CANCEL, so other actions leave it as it was.
                if (scrollOffset > 0) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }

        // The flag is updated before the event is passed on, so isDragging called during this
        // dispatch already sees the new value.
        return super.dispatchTouchEvent(ev);
    }

    public boolean isDragging() {
        return dragging;
    }
}
