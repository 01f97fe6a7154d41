// Stand-in for the Flyme wheel picker column (com.meizu.common.widget.ScrollTextView), a vendor library
// that no registry serves. A vertical wheel of texts from an IDataAdapter: the selected item sits in the
// middle in the selected size and colour, its neighbours in the given smaller sizes; a drag or fling
// turns it (wrapping round when cyclic), it stops on an item within the valid range and tells the
// adapter of the new position.
package com.meizu.common.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ScrollTextView extends View {

    public interface IDataAdapter {
        String getItemText(int position);

        void onChanged(View host, int position, int newPosition);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private IDataAdapter mAdapter;
    private int mCount;
    private int mCurrent;
    private int mVisibleCount = 5;
    private int mValidStart;
    private int mValidEnd;
    private boolean mCyclic;
    private float mItemHeight;
    /** Wheel position in items; mCurrent once settled. */
    private float mPos;
    private int mSelectedColor = Color.BLACK;
    private final List<Integer> mNormalColors = new ArrayList<>();
    private float mSelectedSize;
    private final List<Float> mNormalSizes = new ArrayList<>();
    private float mLastY;
    private VelocityTracker mVelocityTracker;
    private ValueAnimator mSettle;

    public ScrollTextView(Context context) {
        this(context, null);
    }

    public ScrollTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        mItemHeight = 40 * density;
        mSelectedSize = 20 * density;
        mNormalSizes.add(16 * density);
        mNormalColors.add(Color.GRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * itemHeight in pixels (below 0: the default), the current position, the item count, the number
     * of items shown at once, the range of positions that may be chosen, and whether the wheel wraps.
     */
    public void setData(IDataAdapter adapter, float itemHeight, int current, int count, int visibleCount,
                        int validStart, int validEnd, boolean cyclic) {
        mAdapter = adapter;
        if (itemHeight > 0) {
            mItemHeight = itemHeight;
        }
        mCount = count;
        mVisibleCount = Math.max(1, visibleCount);
        mValidStart = validStart;
        mValidEnd = validEnd;
        mCyclic = cyclic;
        refreshCurrent(current);
        requestLayout();
    }

    /** Moves the wheel to a position without telling the adapter. */
    public void refreshCurrent(int current) {
        if (mSettle != null) {
            mSettle.cancel();
        }
        mCurrent = current;
        mPos = current;
        invalidate();
    }

    public void setTextColor(int selectedColor, int normalColor) {
        List<Integer> colors = new ArrayList<>();
        colors.add(normalColor);
        setTextColor(selectedColor, colors);
    }

    /** normalColors[i] is the colour of the items i + 1 steps away from the selected one. */
    public void setTextColor(int selectedColor, List<Integer> normalColors) {
        mSelectedColor = selectedColor;
        mNormalColors.clear();
        if (normalColors != null) {
            mNormalColors.addAll(normalColors);
        }
        invalidate();
    }

    public void setTextSize(float selectedSize, float normalSize) {
        List<Float> sizes = new ArrayList<>();
        sizes.add(normalSize);
        setTextSize(selectedSize, sizes);
    }

    /** normalSizes[i] is the size of the items i + 1 steps away from the selected one. */
    public void setTextSize(float selectedSize, List<Float> normalSizes) {
        mSelectedSize = selectedSize;
        mNormalSizes.clear();
        if (normalSizes != null) {
            mNormalSizes.addAll(normalSizes);
        }
        invalidate();
    }

    public float measureTextWidth(String text) {
        mPaint.setTextSize(mSelectedSize);
        return text == null ? 0 : mPaint.measureText(text);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (mItemHeight * mVisibleCount) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private int wrap(int index) {
        return ((index % mCount) + mCount) % mCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mAdapter == null || mCount <= 0) {
            return;
        }
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = getWidth() / 2f;
        int half = mVisibleCount / 2 + 1;
        int base = (int) Math.floor(mPos);
        for (int k = -half; k <= half + 1; k++) {
            int index = base + k;
            float distance = Math.abs(index - mPos);
            if (distance > half) {
                continue;
            }
            if (mCyclic) {
                index = wrap(index);
            } else if (index < 0 || index >= mCount) {
                continue;
            }
            String text = mAdapter.getItemText(index);
            if (text == null) {
                continue;
            }
            int step = Math.round(distance);
            float size = step == 0 || mNormalSizes.isEmpty() ? mSelectedSize
                    : mNormalSizes.get(Math.min(step - 1, mNormalSizes.size() - 1));
            mPaint.setTextSize(size);
            mPaint.setColor(step == 0 || mNormalColors.isEmpty() ? mSelectedColor
                    : mNormalColors.get(Math.min(step - 1, mNormalColors.size() - 1)));
            float y = centerY + (base + k - mPos) * mItemHeight;
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            canvas.drawText(text, centerX, y - (fm.ascent + fm.descent) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mAdapter == null || mCount <= 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mSettle != null) {
                    mSettle.cancel();
                }
                mLastY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                mPos -= (event.getY() - mLastY) / mItemHeight;
                if (!mCyclic) {
                    mPos = Math.max(0, Math.min(mCount - 1, mPos));
                }
                mLastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                float fling = -mVelocityTracker.getYVelocity() / mItemHeight * 0.2f;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                settleTo(Math.round(mPos + fling));
                return true;
            default:
                return true;
        }
    }

    private int clampValid(int index) {
        return Math.max(mValidStart, Math.min(mValidEnd, index));
    }

    private void settleTo(int target) {
        if (!mCyclic) {
            target = clampValid(target);
        } else if (clampValid(wrap(target)) != wrap(target)) {
            target += clampValid(wrap(target)) - wrap(target);
        }
        final int end = target;
        mSettle = ValueAnimator.ofFloat(mPos, end);
        mSettle.setDuration(Math.min(400, 120 + (long) (Math.abs(end - mPos) * 60)));
        mSettle.addUpdateListener(a -> {
            mPos = (Float) a.getAnimatedValue();
            invalidate();
        });
        mSettle.addListener(new AnimatorListenerAdapter() {
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCanceled) {
                    return;
                }
                int newPosition = mCyclic ? wrap(end) : end;
                mPos = newPosition;
                int old = mCurrent;
                mCurrent = newPosition;
                invalidate();
                if (old != newPosition) {
                    mAdapter.onChanged(ScrollTextView.this, old, newPosition);
                }
            }
        });
        mSettle.start();
    }
}
