// Stand-in for part of the Flyme pull-to-refresh library (com.meizu.ptrpullrefreshlayout), a vendor
// library that no registry serves. A layout whose first child (the content) can be pulled down when it
// is scrolled to its top; released past the refresh offset, it stays there while the owner refreshes,
// and refreshComplete() takes it back up. Each step is told to the UI handlers (PtrUIHandlerChain).
package com.meizu.ptrpullrefreshlayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.meizu.ptrpullrefreshlayout.indicator.PtrIndicator;

public class PtrFrameLayout extends ViewGroup {

    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    public static final byte PTR_STATUS_COMPLETE = 4;

    protected final PtrIndicator mPtrIndicator = new PtrIndicator();
    private PtrUIHandlerChain mUIHandlers = PtrUIHandlerChain.newChain();
    private byte mStatus = PTR_STATUS_INIT;
    private boolean mPullEnabled = true;
    private boolean mBeingDragged;
    private float mDownX;
    private float mDownY;
    private final int mTouchSlop;
    private ValueAnimator mAnimator;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void addPtrUIHandler(PtrUIHandler handler) {
        PtrUIHandlerChain.addHandler(mUIHandlers, handler);
    }

    public void removePtrUIHandler(PtrUIHandler handler) {
        mUIHandlers = PtrUIHandlerChain.removeHandler(mUIHandlers, handler);
    }

    public byte getStatus() {
        return mStatus;
    }

    protected void setPullEnabled(boolean enabled) {
        mPullEnabled = enabled;
    }

    private View getContent() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            width = Math.max(width, child.getMeasuredWidth());
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + lp.leftMargin;
            int top = getPaddingTop() + lp.topMargin + (i == 0 ? mPtrIndicator.getCurrentPosY() : 0);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    private boolean canPull() {
        return isEnabled() && mPullEnabled && getContent() != null;
    }

    private void checkStartDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (mBeingDragged || Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return;
        }
        boolean down = dy > 0 && !getContent().canScrollVertically(-1);
        boolean backUp = dy < 0 && mPtrIndicator.hasLeftStartPosition();
        if (down || backUp) {
            mBeingDragged = true;
            mPtrIndicator.onPressDown(ev.getY());
            if (mAnimator != null) {
                mAnimator.cancel();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkStartDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
            default:
                break;
        }
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                checkStartDrag(ev);
                if (mBeingDragged) {
                    movePos(mPtrIndicator.onMove(ev.getY()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mBeingDragged) {
                    mBeingDragged = false;
                    mPtrIndicator.onRelease();
                    onRelease();
                }
                return true;
            default:
                return true;
        }
    }

    private void movePos(float delta) {
        updatePos(Math.max(PtrIndicator.POS_START, Math.round(mPtrIndicator.getCurrentPosY() + delta)));
    }

    private void updatePos(int to) {
        int current = mPtrIndicator.getCurrentPosY();
        if (to == current) {
            return;
        }
        if (mStatus == PTR_STATUS_INIT && current == PtrIndicator.POS_START) {
            mStatus = PTR_STATUS_PREPARE;
            mUIHandlers.onUIRefreshPrepare(this);
        }
        mPtrIndicator.setCurrentPos(to);
        View content = getContent();
        if (content != null) {
            content.offsetTopAndBottom(to - current);
        }
        invalidate();
        mUIHandlers.onUIPositionChange(this, mPtrIndicator.isUnderTouch(), mStatus, mPtrIndicator);
        onPositionChange(to);
    }

    private void onRelease() {
        if (mStatus == PTR_STATUS_PREPARE && mPtrIndicator.isOverOffsetToRefresh()) {
            mStatus = PTR_STATUS_LOADING;
            mUIHandlers.onUIRefreshBegin(this);
            onRefreshBegin();
        }
        animateTo(mStatus == PTR_STATUS_LOADING ? mPtrIndicator.getOffsetToRefresh() : PtrIndicator.POS_START);
    }

    /** Ends a running refresh: the content goes back to the top. */
    public void refreshComplete() {
        if (mStatus != PTR_STATUS_LOADING) {
            return;
        }
        mStatus = PTR_STATUS_COMPLETE;
        mUIHandlers.onUIRefreshComplete(this);
        if (!mPtrIndicator.isUnderTouch()) {
            animateTo(PtrIndicator.POS_START);
        }
    }

    private void animateTo(int target) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        int current = mPtrIndicator.getCurrentPosY();
        if (current == target) {
            tryToReset();
            return;
        }
        mAnimator = ValueAnimator.ofInt(current, target);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(a -> updatePos((Integer) a.getAnimatedValue()));
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCanceled) {
                    tryToReset();
                }
            }
        });
        mAnimator.start();
    }

    private void tryToReset() {
        if (mPtrIndicator.isInStartPosition() && mStatus != PTR_STATUS_LOADING && mStatus != PTR_STATUS_INIT) {
            mStatus = PTR_STATUS_INIT;
            mUIHandlers.onUIReset(this);
        }
    }

    /** A release past the refresh offset started a refresh. */
    protected void onRefreshBegin() {
    }

    /** The content moved to pos pixels below the top. */
    protected void onPositionChange(int pos) {
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
