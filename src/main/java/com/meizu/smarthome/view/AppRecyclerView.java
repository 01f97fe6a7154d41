/*
 * Adds an item long-press callback to the Flyme list view. A GestureDetector watches touches
 * through an item touch listener that never consumes them. On a long press it maps the touch point
 * to a child, its adapter position and its item id, then calls the listener. The detector and
 * touch listener are created once, on the first non-null listener.
 */
package com.meizu.smarthome.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import flyme.support.v7.widget.MzRecyclerView;

/**
 * The app's list view: a Flyme MzRecyclerView (item click, selector, drag selection) whose
 * over-scroll glow can be switched off per list and which reports long presses on items.
 */
public class AppRecyclerView extends MzRecyclerView {

    public interface OnItemLongClickListener {
        /** Returns whether the long press was handled. */
        boolean onItemLongClick(RecyclerView parent, View view, int position, long id);
    }

    private OnItemLongClickListener mOnItemLongClickListener;
    private GestureDetector mLongPressDetector;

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
        // OVER_SCROLL_ALWAYS shows the effect even on lists too short to scroll.
        setOverScrollMode(enable ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
        // Replacing or clearing the listener only swaps the field. The detector stays installed
        // and reads the field at press time, so with a null listener presses do nothing.
        if (listener == null || mLongPressDetector != null) {
            return;
        }
        mLongPressDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // The press coordinates are in this view's space, which is what findChildViewUnder
                // expects.
                View child = findChildViewUnder(e.getX(), e.getY());
                OnItemLongClickListener l = mOnItemLongClickListener;
                if (child == null || l == null) {
                    return;
                }
                int position = getChildAdapterPosition(child);
                // NO_POSITION means the child is being removed or the adapter has pending changes,
                // so no item is reported.
                if (position == NO_POSITION) {
                    return;
                }
                if (l.onItemLongClick(AppRecyclerView.this, child, position, getChildItemId(child))) {
                    // Haptic feedback plays only when the listener returns true.
                    child.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                mLongPressDetector.onTouchEvent(e);
                // Returning false lets item clicks, scrolling and the other touch handling run as
                // usual; the detector only observes.
                return false;
            }
        });
    }
}
