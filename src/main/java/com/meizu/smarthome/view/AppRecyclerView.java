package com.meizu.smarthome.view;

import android.content.Context;
import android.util.AttributeSet;

import flyme.support.v7.widget.MzRecyclerView;

/**
 * The app's list view: a Flyme MzRecyclerView (item click, selector, drag selection) whose
 * over-scroll glow can be switched off per list.
 */
public class AppRecyclerView extends MzRecyclerView {

    public AppRecyclerView(Context context) {
        super(context);
    }

    public AppRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** false: no over-scroll effect at the ends of the list; true: the default effect. */
    public void setOverScrollEnable(boolean enable) {
        setOverScrollMode(enable ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }
}
