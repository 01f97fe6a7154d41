/*
 * Draws a row of bars from an array of values and lets the user select one bar, by tapping it or
 * by holding and then dragging. setValues asks the factory for bars and gives each bar its value,
 * using the display policy's min and max. onLayout passes the bars to the layout manager, and
 * onDraw draws each bar. On touch, a delayed LongPressRunnable starts drag tracking, and ACTION_UP
 * handles taps. Both share mSelectedBar, the one bar holding the state_pressed drawable state.
 * Each selection change reaches the listener as a pair of array indexes, where -1 means no bar.
 */
package com.meizu.smarthome.view.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;

import com.meizu.smarthome.R;

public class HistogramView extends View {
    public HistogramView(Context context) {
        this(context, null);
    }

    public HistogramView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HistogramView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    private static final String TAG = "HistogramView";

    public static final int NOT_FOUND = -1;

    private static final int VELOCITY_UNIT = 1000;
    /**
     * Delay in milliseconds after ACTION_DOWN before the held touch switches into long-press drag
     * selection.
     */
    private static final long LONG_PRESS_SLOP = 120L;

    private HistogramBar[] mHistogramBars;
    private HistogramFactory mFactory;
    private DisplayPolicy mDisplayPolicy;
    private LayoutManager mLayoutManager;
    private OnPressedHistogramBarChangedListener mListener;

    private boolean mInited;

    private int mBarsMarginTop = 0;

    /**
     * Height of the top strip. Touches at or above this Y are given up and clear the selection.
     * OutletChartViewPager reads the same dimension, so that strip is left to other views.
     */
    private final int mViewPagerPaddingTop;

    private final Handler mHandler = new Handler();

    /**
     * Posted on ACTION_DOWN. If up, cancel or detach does not remove it within LONG_PRESS_SLOP, it
     * stops the parent from intercepting and selects the bar nearest to the down position.
     */
    private class LongPressRunnable implements Runnable {
        public int pressX;

        @Override
        public void run() {
            requestDisallowInterceptTouchEvent(true);
            mLongPressed = true;
            HistogramBar target = findNearest(pressX, mHistogramBars);

            // Only a bar with a positive value can become selected, and landing on the bar that is
            // already selected changes nothing.
            if (target.getValue() > 0 && target != mSelectedBar) {
                if (mSelectedBar != null) {
                    mSelectedBar.setState(new int[]{});
                    invalidate(mSelectedBar.getDisplayBounds());
                }
                target.setState(new int[]{android.R.attr.state_pressed});
                // When nothing was selected yet, findInArray(null, ...) gives -1, so the listener
                // sees -1 as the previous index.
                int oldValue = findInArray(mSelectedBar, mHistogramBars);
                int newValue = findInArray(target, mHistogramBars);
                if (oldValue != newValue) {
                    notifyPressedHistogramBarChanged(oldValue, newValue);
                }
                mSelectedBar = target;
            }
        }

    }

    private LongPressRunnable mLongPressRunnable;
    private HistogramBar mSelectedBar;

    /**
     * Read once from ViewConfiguration on the first handled touch; it stays 0 until then.
     */
    private int sScaledMinimumFlingVelocity;

    private VelocityTracker tracker;
    private boolean mLongPressed;
    private boolean mMoved;

    private HistogramBar nearest;
    private long[] mValues;

    /**
     * Matches by reference (==), not equals(). Returns -1 for a null element, a null or empty
     * array, or no match.
     */
    private static <T> int findInArray(T element, T[] array) {
        if (element == null || array == null || array.length == 0) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i] == element) {
                return i;
            }
        }
        return -1;
    }

    /**
     * return the first bar encountered in array order,if multiple nearest bars are all equal distance to the
     * clicked point.
     *
     * @param x    point x
     * @param bars histogram bars
     * @return nearest bar,if no bar available(meaning all bar's value are zero),return first element in bars array.
     */
    private static HistogramBar findNearest(int x, HistogramBar[] bars) {
        int minDis = Integer.MAX_VALUE;
        for (HistogramBar bar : bars) {
            if (bar != null && bar.getValue() != 0)
                minDis = Math.min(minDis, Math.abs(bar.getOriginalBounds().centerX() - x));
        }
        for (HistogramBar bar : bars) {
            if (bar != null && bar.getValue() != 0) {
                int d = Math.abs(bar.getOriginalBounds().centerX() - x);
                if (d <= minDis) {
                    return bar;
                }
            }
        }
        return bars[0];
    }

    private void notifyPressedHistogramBarChanged(int previous, int changed) {
        // The reason argument passed from this view is always 0.
        if (mListener != null) {
            mListener.onPressedHistogramBarChanged(previous, changed, 0);
        }
    }

    private void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    public int getBarsMarginTop() {
        return mBarsMarginTop;
    }

    public DisplayPolicy getDisplayPolicy() {
        return mDisplayPolicy;
    }

    public HistogramFactory getFactory() {
        return mFactory;
    }

    protected HistogramBar[] getHistogramBars() {
        return mHistogramBars;
    }

    public LayoutManager getLayoutManager() {
        return mLayoutManager;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending long-press runnable so it cannot select a bar after the view leaves the
        // window.
        mHandler.removeCallbacksAndMessages(null);
        mLongPressed = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mHistogramBars stays null until setValues succeeds, so drawing, layout and touch all do
        // nothing before that.
        if (!mInited) {
            return;
        }
        for (HistogramBar bar : mHistogramBars) {
            bar.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!mInited)
            return;
        // The layout manager gives each bar its bounds on every layout pass.
        mLayoutManager.layout(this, mHistogramBars);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mInited)
            return false;
        // Touches in the top strip: at the end of the gesture the parent may intercept again and
        // long-press state is reset. Any selection is cleared and reported as moving to -1.
        // Returning false hands the event on.
        if (event.getY() <= mViewPagerPaddingTop) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                requestDisallowInterceptTouchEvent(false);
                tracker.clear();
                tracker.recycle();
                mHandler.removeCallbacks(mLongPressRunnable);
                mLongPressed = false;
            }
            if (mSelectedBar != null) {
                mSelectedBar.setState(new int[]{});
                invalidate(mSelectedBar.getDisplayBounds());
                notifyPressedHistogramBarChanged(findInArray(mSelectedBar, mHistogramBars), -1);
                mSelectedBar = null;
            }
            return false;
        }
        if (sScaledMinimumFlingVelocity == 0) {
            sScaledMinimumFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
        }
        int action = event.getAction();
        int x = (int) event.getX();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // A fresh tracker is obtained for each gesture and recycled on up or cancel.
                tracker = VelocityTracker.obtain();
                if (mLongPressRunnable == null) {
                    mLongPressRunnable = new LongPressRunnable();
                }
                mLongPressRunnable.pressX = x;
                mMoved = false;
                mHandler.postDelayed(mLongPressRunnable, LONG_PRESS_SLOP);
                // Returning true here claims the gesture, so later events reach this view.
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: {
                requestDisallowInterceptTouchEvent(false);
                tracker.clear();
                tracker.recycle();
                mHandler.removeCallbacks(mLongPressRunnable);
                if (mSelectedBar != null) {
                    mSelectedBar.setState(new int[]{});
                    invalidate(mSelectedBar.getDisplayBounds());
                    int previous = findInArray(mSelectedBar, mHistogramBars);
                    // A null element always yields -1, so this reports the selection moving to no
                    // bar.
                    int changed = findInArray(null, mHistogramBars);
                    if (previous != changed) {
                        notifyPressedHistogramBarChanged(previous, changed);
                    }
                    mSelectedBar = null;
                }
                mLongPressed = false;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                tracker.addMovement(event);
                tracker.computeCurrentVelocity(VELOCITY_UNIT);
                int absXVelocity = (int) Math.abs(tracker.getXVelocity());
                // VELOCITY_UNIT gives velocity in pixels per second. A horizontal speed at or
                // above the system minimum fling speed marks the gesture as a swipe, and a swipe
                // keeps ACTION_UP from changing an existing selection.
                if (absXVelocity >= sScaledMinimumFlingVelocity) {
                    mMoved = true;
                }
                // Before the long press fires, moves only feed the velocity check and do not
                // select anything.
                if (!mLongPressed) {
                    return false;
                }
                nearest = findNearest((int) event.getX(), mHistogramBars);
                if (nearest.getValue() > 0 && nearest != mSelectedBar) {
                    if (mSelectedBar != null) {
                        mSelectedBar.setState(new int[]{});
                        invalidate(mSelectedBar.getDisplayBounds());
                    }
                    nearest.setState(new int[]{android.R.attr.state_pressed});
                    int previous = findInArray(mSelectedBar, mHistogramBars);
                    int changed = findInArray(nearest, mHistogramBars);
                    if (previous != changed) {
                        notifyPressedHistogramBarChanged(previous, changed);
                    }
                    mSelectedBar = nearest;
                }
                return true;
            }
            // Ends the gesture and then treats it as a tap. With nothing selected, the nearest
            // positive bar is selected. With a selection and no swipe, a release within 25 pixels
            // of the center of a different non-zero bar moves the selection there, and any other
            // release clears it. Example: bar 2 is selected and the tap lands 10 px from bar 3's
            // center, so the listener gets (2, 3).
            case MotionEvent.ACTION_UP: {
                requestDisallowInterceptTouchEvent(false);
                tracker.clear();
                tracker.recycle();
                mHandler.removeCallbacks(mLongPressRunnable);
                mLongPressed = false;
                int upX = (int) event.getX();
                nearest = findNearest(upX, mHistogramBars);
                if (mSelectedBar == null) {
                    if (nearest.getValue() > 0) {
                        nearest.setState(new int[]{android.R.attr.state_pressed});
                        notifyPressedHistogramBarChanged(NOT_FOUND, findInArray(nearest, mHistogramBars));
                        mSelectedBar = nearest;
                    }
                } else if (!mMoved) {
                    int dis = Math.abs(nearest.getOriginalBounds().centerX() - upX);
                    if (nearest.getValue() != 0 && nearest != mSelectedBar && dis <= 25) {
                        mSelectedBar.setState(new int[]{});
                        invalidate(mSelectedBar.getDisplayBounds());
                        nearest.setState(new int[]{android.R.attr.state_pressed});
                        notifyPressedHistogramBarChanged(findInArray(mSelectedBar, mHistogramBars), findInArray(nearest, mHistogramBars));
                        mSelectedBar = nearest;
                    } else {
                        mSelectedBar.setState(new int[]{});
                        invalidate(mSelectedBar.getDisplayBounds());
                        notifyPressedHistogramBarChanged(findInArray(mSelectedBar, mHistogramBars), -1);
                        mSelectedBar = null;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the selected bar, if any, and reports it moving to -1.
     */
    public void resetSelection() {
        if (mSelectedBar != null) {
            mSelectedBar.setState(new int[]{});
            invalidate(mSelectedBar.getDisplayBounds());
            notifyPressedHistogramBarChanged(findInArray(mSelectedBar, mHistogramBars), -1);
            mSelectedBar = null;
        }
    }

    public void setBarsMarginTop(int barsMarginTop) {
        mBarsMarginTop = barsMarginTop;
    }

    public void setDisplayPolicy(DisplayPolicy displayPolicy) {
        mDisplayPolicy = displayPolicy;
    }

    public void setFactory(HistogramFactory factory) {
        mFactory = factory;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }


    public void setOnPressedHistogramBarChangedListener(OnPressedHistogramBarChangedListener listener) {
        mListener = listener;
    }

    public void setValues(long... values) {
        // The call is ignored unless values is non-empty and the factory, layout manager and
        // display policy were all set before it.
        if (values == null || values.length <= 0 || mFactory == null || mLayoutManager == null || mDisplayPolicy == null) {
            return;
        }
        mValues = values;
        long min = mDisplayPolicy.getMinDisplayValue(values);
        long max = mDisplayPolicy.getMaxDisplayValue(values);
        int minHeight = mDisplayPolicy.getMinDisplayHeight(getContext());
        // The factory gets the bar count, the display range and the minimum height. The loop below
        // then indexes the result up to values.length.
        mHistogramBars = mFactory.createHistograms(getContext(), values.length, max, min, minHeight);
        for (int i = 0; i < values.length; i++) {
            mHistogramBars[i].setValue(values[i]);
        }
        mInited = true;
        // requestLayout leads to onLayout, which gives the new bars their bounds. postInvalidate
        // redraws them.
        requestLayout();
        postInvalidate();
    }

    public HistogramView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mViewPagerPaddingTop = context.getResources().getDimensionPixelOffset(R.dimen.outlet_card_top_view_height);
    }

}
