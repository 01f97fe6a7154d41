/*
 * A drawable wrapper for one bar. It keeps the slot rectangle it was given and draws into a
 * shorter rectangle, scaled by value over max and anchored at the slot's bottom. Both setBounds
 * overloads record the slot and recompute the drawn rectangle, and setValue clamps the value and
 * recomputes against the last slot. A bar whose max is zero or less is hidden, and its drawn
 * bounds are not recomputed.
 */
package com.meizu.smarthome.view.chart;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public class HistogramBar extends DelegatingDrawable implements Histogram {

    private long mMax;
    private long mMin;
    private long mValue;
    private int mMinHeight;
    /**
     * The full slot from the last setBounds call, kept so that later value changes can rescale
     * within it.
     */
    private final Rect mOriginalBounds = new Rect();
    /**
     * The bottom-aligned part of the slot that is actually passed to the superclass as bounds.
     */
    private final Rect mDisplayBounds = new Rect();

    public HistogramBar(Drawable drawable) {
        this(drawable, 0);
    }

    public HistogramBar(Drawable drawable, long maxVale) {
        this(drawable, maxVale, 0);
    }

    @Override
    public void setBounds(@NonNull Rect bounds) {
        mOriginalBounds.set(bounds);
        if (mMax > 0) {
            setVisible(true, false);
            calculateBounds();
            internalSetBound(mDisplayBounds);
        } else {
            setVisible(false, false);
        }
    }

    public HistogramBar(Drawable drawable, long maxVale, long value) {
        super(drawable);
        this.mMax = maxVale;
        this.mValue = value;
        // Visibility follows whether max is positive, from construction onward.
        setVisible(maxVale > 0, false);
    }

    private void calculateBounds() {

        if (mOriginalBounds == null || mMax <= 0) {
            return;
        }
        final long max = getMax();
        final long min = getMin();
        final long value = getValue();
        int visibleHeight = mOriginalBounds.height();
        //fix, not less than 0
        if (visibleHeight < 0) visibleHeight = 0;
        if (value == 0) {
            //of 0 is gone
            mDisplayBounds.set(mOriginalBounds.left, mOriginalBounds.bottom,
                    mOriginalBounds.right, mOriginalBounds.bottom);
            return;
        }
        // the display value not less than min
        final int minHeight = getMinHeight();
        // Height is the slot height times max(value, min)/max, truncated, then raised to
        // minHeight. A slot of 200 with value 30 and max 120 gives 50, or 66 with min 40. Value 10
        // gives 16, which a minHeight of 60 raises to 60.
        int drawHeight = (int) (visibleHeight * ((double) (java.lang.Math.max(value, min)) / max));
        drawHeight = drawHeight >= minHeight ? drawHeight : minHeight;
        mDisplayBounds.set(mOriginalBounds.left, mOriginalBounds.bottom - drawHeight,
                mOriginalBounds.right, mOriginalBounds.bottom);
    }


    public Rect getDisplayBounds() {
        return mDisplayBounds;
    }

    @Override
    public void setMinHeight(int minHeight) {
        this.mMinHeight = minHeight;
    }

    @Override
    public int getMinHeight() {
        return this.mMinHeight;
    }

    @Override
    public long getMax() {
        return mMax;
    }

    @Override
    public void setMax(long maxValue) {
        // This only toggles visibility; the bounds are not recomputed until the next setBounds or
        // setValue.
        this.mMax = maxValue;
        setVisible(maxValue > 0, false);
    }

    @Override
    public long getValue() {
        return mValue;
    }

    @Override
    public void setValue(long value) {
        // The value is capped at max but has no lower limit: max 100 and value 150 stores 100.
        // Before any setBounds the slot is empty, so the drawn rectangle is zero-sized. When max
        // is not positive, the last computed rectangle is applied again.
        this.mValue = java.lang.Math.min(value, mMax);
        calculateBounds();
        internalSetBound(mDisplayBounds);
    }

    @Override
    public long getMin() {
        return mMin;
    }

    @Override
    public void setMin(long min) {
        // Min and minHeight only take effect at the next setBounds or setValue.
        this.mMin = min;
    }

    /**
     * Calls the superclass setBounds directly, skipping this class's overrides so that the display
     * rectangle does not overwrite the recorded slot.
     */
    private void internalSetBound(Rect bounds) {
        super.setBounds(bounds);
    }

    private void internalSetBound(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
    }

    public Rect getOriginalBounds() {
        return mOriginalBounds;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        mOriginalBounds.set(left, top, right, bottom);
        if (mMax > 0) {
            setVisible(true, false);
            calculateBounds();
            internalSetBound(mDisplayBounds);
        } else {
            setVisible(false, false);
        }
    }
}
