/*
 * Grid layout manager that arranges children in spans like a normal GridLayoutManager but reports
 * that it can scroll in neither direction, so the RecyclerView using it never scrolls its content.
 */
package com.meizu.smarthome.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class NoneScrollableGridLayoutManager extends GridLayoutManager {
    public NoneScrollableGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Both axes return false whatever orientation was passed to the constructors.
     */
    @Override
    public boolean canScrollHorizontally() {
        return false;
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }

    public NoneScrollableGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public NoneScrollableGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
