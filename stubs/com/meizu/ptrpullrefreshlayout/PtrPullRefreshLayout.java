// Stand-in for the Flyme pull-to-refresh layout (com.meizu.ptrpullrefreshlayout.PtrPullRefreshLayout), a
// vendor library that no registry serves. A PtrFrameLayout that draws a ring in the space the pull opens
// (filling as the pull nears the refresh offset, turning while refreshing), asks its listener for data
// when a refresh starts and reports every content offset.
package com.meizu.ptrpullrefreshlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class PtrPullRefreshLayout extends PtrFrameLayout {

    /** Hears the content's offset from the top, in pixels, each time it changes. */
    public interface ScrollOffsetListener {
        void onScrollOffset(int offset);
    }

    private Listener.OnPullRefreshListener mPullRefreshListener;
    private ScrollOffsetListener mScrollOffsetListener;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRingBounds = new RectF();
    private final float mRingRadius;
    private float mSpinAngle;

    public PtrPullRefreshLayout(Context context) {
        this(context, null);
    }

    public PtrPullRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrPullRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        mRingRadius = 10 * density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(2 * density);
        mRingPaint.setStrokeCap(Paint.Cap.ROUND);
        mRingPaint.setColor(Color.GRAY);
    }

    /** Pull distance, in pixels, past which a release starts a refresh. */
    public void setOffset(int offset) {
        mPtrIndicator.setOffsetToRefresh(offset);
    }

    public void setRingColor(int color) {
        mRingPaint.setColor(color);
        invalidate();
    }

    public void setEnablePull(boolean enable) {
        setPullEnabled(enable);
    }

    public void setPullGetDataListener(Listener.OnPullRefreshListener listener) {
        mPullRefreshListener = listener;
    }

    public void setOnPullRefreshListener(Listener.OnPullRefreshListener listener) {
        mPullRefreshListener = listener;
    }

    public void setScrollOffsetListener(ScrollOffsetListener listener) {
        mScrollOffsetListener = listener;
    }

    /** The data has arrived: the refresh ends and the content goes back up. */
    public void stopRefresh() {
        refreshComplete();
    }

    @Override
    protected void onRefreshBegin() {
        if (mPullRefreshListener != null) {
            mPullRefreshListener.startGetData();
        }
    }

    @Override
    protected void onPositionChange(int pos) {
        if (mScrollOffsetListener != null) {
            mScrollOffsetListener.onScrollOffset(pos);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int pos = mPtrIndicator.getCurrentPosY();
        if (pos <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getPaddingTop() + pos / 2f;
        float r = Math.min(mRingRadius, pos / 2f - mRingPaint.getStrokeWidth());
        if (r <= 0) {
            return;
        }
        mRingBounds.set(cx - r, cy - r, cx + r, cy + r);
        if (getStatus() == PTR_STATUS_LOADING) {
            mSpinAngle = (mSpinAngle + 8) % 360;
            canvas.drawArc(mRingBounds, mSpinAngle, 270, false, mRingPaint);
            postInvalidateOnAnimation();
        } else {
            float fill = Math.min(1f, pos / (float) Math.max(1, mPtrIndicator.getOffsetToRefresh()));
            canvas.drawArc(mRingBounds, -90, 360 * fill, false, mRingPaint);
        }
    }
}
