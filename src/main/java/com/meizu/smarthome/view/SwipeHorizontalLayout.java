/*
 * Turns horizontal flings into left or right swipe callbacks and confirmed single taps into a tap
 * callback on one registered listener. Touches in the top half of the view are kept from the
 * parent and not intercepted, so child views get them; elsewhere FrameLayout's interception
 * applies. Events reaching this view's onTouchEvent go to a GestureDetector whose listener claims
 * the down event, so the rest of the gesture stays here, and the parent may intercept again after
 * ACTION_UP.
 */
package com.meizu.smarthome.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SwipeHorizontalLayout extends FrameLayout {

    private static final String TAG = "SwipeHorizontalLayout";
    private GestureDetector mGestureDetector;
    private SwipeHorizontalListener mListener;

    public SwipeHorizontalLayout(@NonNull Context context) {
        super(context);
        init();
    }

    public SwipeHorizontalLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeHorizontalLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SwipeHorizontalLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Every constructor creates the detector before any touch can arrive; GestureListener is
        // an inner class, so it reads mListener at event time.
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = super.dispatchTouchEvent(ev);
        Log.d(TAG, "dispatchTouchEvent : " + result + ", type " + ev.getAction());
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 上半部分的触摸不让父布局拦截
        if (ev.getY() < getHeight() * 0.5F) {
            // Checked for each intercepted event, not only the down; e.g. with height 400, y 150
            // is kept for the children while y 250 falls through to the default.
            getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
        boolean result = super.onInterceptTouchEvent(ev);
        Log.d(TAG, "onInterceptTouchEvent : " + result);
        return result;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Releases the disallow request made in onInterceptTouchEvent so the parent may
            // intercept the next gesture.
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true makes the detector, and so onTouchEvent, consume ACTION_DOWN, which
            // keeps the following move and up events coming to this view.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Either event can be null when the detector has no down event for the gesture;
            // nothing is reported then.
            if (e1 == null || e2 == null) return false;
            // A horizontal fling counts when the finger moved more than 100 px and the x velocity
            // exceeds 10 px/s; e.g. x 400 to x 250 is 150 px leftward and calls onLeftSwipe.
            boolean result = false;
            boolean leftSwiped = false;
            //左滑
            if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 10) {
                Log.d(TAG, "swipe to left");
                result = true;
                if (mListener != null) {
                    mListener.onLeftSwipe();
                    leftSwiped = true;
                }
            }
            //右滑
            if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 10) {
                Log.d(TAG, "swipe to right");
                result = true;
                if (mListener != null && !leftSwiped) {
                    mListener.onRightSwipe();
                }
            }

            //下滑
            if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 10) {
                Log.d(TAG, "swipe to bottom");
            }

            //上滑
            if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 10) {
                Log.d(TAG, "swipe to top");
            }
            // Only horizontal swipes make this true; vertical flings are just logged and return
            // false.
            return result;
        }


        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Arrives once the detector has ruled out a double tap, so it comes a short delay
            // after the finger lifts.
            Log.d(TAG, "点击");
            if (mListener != null) {
                mListener.onSingleTap();
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    public void setListener(SwipeHorizontalListener listener) {
        // One listener only; null stops the callbacks while gestures are still detected and
        // consumed.
        this.mListener = listener;
    }

    public interface SwipeHorizontalListener {
        void onLeftSwipe();

        void onRightSwipe();

        void onSingleTap();
    }
}
