package com.meizu.smarthome.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

/**
 * The scrolling page of the add-device screen. It reports every scroll change to one listener,
 * which the page uses to collapse its title.
 */
public class NestedScrollViewDevicePage extends NestedScrollView {
    private OnScrollChangeListener mScrollListener;

    public NestedScrollViewDevicePage(Context context) {
        super(context);
    }

    public NestedScrollViewDevicePage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedScrollViewDevicePage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollListener(OnScrollChangeListener listener) {
        mScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollListener != null) {
            mScrollListener.onScrollChange(this, l, t, oldl, oldt);
        }
    }
}
