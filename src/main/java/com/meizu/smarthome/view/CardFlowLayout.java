/*
 * Lets the card be dragged down by following the finger with translationY, and on release either
 * hands off to a listener or animates back. onInterceptTouchEvent watches touches headed for
 * children and takes over once the finger has moved down past the touch slop and more down than
 * sideways. onTouchEvent then moves the card. Both methods share the down position and the
 * mDragging flag, and both feed one VelocityTracker through trackVelocity.
 */
package com.meizu.smarthome.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * The white card of the timing editors. The user can drag it down: released far enough (a
 * quarter of its height) or flung down, it tells its listener, which closes the card; otherwise
 * it springs back.
 */
public class CardFlowLayout extends LinearLayout {

    public interface OnScrollListener {
        /** The card was pulled down to be closed. */
        void onScrollOut();
    }

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private OnScrollListener mOnScrollListener;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;

    public CardFlowLayout(Context context) {
        this(context, null);
    }

    public CardFlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Vertical by default, but an android:orientation given in XML is kept.
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "orientation") == null) {
            setOrientation(VERTICAL);
        }
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        // Eight times the system minimum, so only a brisk fling closes a card that was not dragged
        // far.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 8;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getRawX();
                mDownY = ev.getRawY();
                mDragging = false;
                // The tracker is reset at each new gesture so old movements do not skew the
                // release velocity.
                trackVelocity(ev, true);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev, false);
                float dy = ev.getRawY() - mDownY;
                float dx = Math.abs(ev.getRawX() - mDownX);
                // Positive dy is downward; upward or mostly sideways moves stay with the children.
                if (dy > mTouchSlop && dy > dx) {
                    mDragging = true;
                }
                break;
            default:
                break;
        }
        // Once this returns true, the rest of the gesture goes to onTouchEvent instead of the
        // children.
        return mDragging;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getRawX();
                mDownY = ev.getRawY();
                trackVelocity(ev, true);
                // Claims the gesture when no child took the down, so later moves arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev, false);
                float dy = ev.getRawY() - mDownY;
                // No sideways check here: a gesture handled by the card itself is judged only by
                // vertical distance.
                if (!mDragging && dy > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    // Clamped at 0 so the card never rises above its resting place when the finger
                    // goes above its start.
                    setTranslationY(Math.max(0, dy));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackVelocity(ev, false);
                float velocity = 0;
                if (mVelocityTracker != null) {
                    // Pixels per second; positive Y velocity is downward.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    velocity = mVelocityTracker.getYVelocity();
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                // A cancel never closes. For example, a 400 px card closes once dragged past 100
                // px, or on a fast enough downward fling at any distance.
                boolean close = mDragging && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && (getTranslationY() > getMeasuredHeight() / 4f || velocity > mMinFlingVelocity);
                mDragging = false;
                if (close && mOnScrollListener != null) {
                    // The listener animates the card out from its resting place.
                    setTranslationY(0);
                    mOnScrollListener.onScrollOut();
                } else {
                    // Also reached when close is true but no listener is set.
                    animate().translationY(0).setDuration(200).start();
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void trackVelocity(MotionEvent ev, boolean reset) {
        if (reset && mVelocityTracker != null) {
            mVelocityTracker.clear();
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // Raw coordinates, because the card itself moves under the finger.
        MotionEvent copy = MotionEvent.obtain(ev);
        copy.setLocation(ev.getRawX(), ev.getRawY());
        mVelocityTracker.addMovement(copy);
        copy.recycle();
    }
}
