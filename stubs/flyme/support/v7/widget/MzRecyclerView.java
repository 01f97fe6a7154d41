// Stand-in for the Flyme list view (flyme.support.v7.widget.MzRecyclerView), a vendor library that no
// registry serves. An androidx RecyclerView with the Flyme additions the code calls: item clicks
// reported as (parent, view, position, id), an item selector, and a multi-choice mode that a long press
// enters, where taps (and, when enabled, drags) check items until finishMultiChoice().
package flyme.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class MzRecyclerView extends RecyclerView {

    public static final int CHOICE_MODE_NONE = 0;

    /** Adapter base of the Flyme list; the androidx adapter under the Flyme name. */
    public static abstract class Adapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, View view, int position, long id);
    }

    public interface MultiChoiceListener {
        void onEnterMultiChoice();

        void onItemCheckedStateChanged(int position, long id, boolean checked);

        void onFinishMultiChoice();
    }

    private OnItemClickListener mOnItemClickListener;
    private MultiChoiceListener mMultiChoiceListener;
    private int mChoiceMode = CHOICE_MODE_NONE;
    private boolean mInMultiChoice;
    private boolean mDragSelection;
    private boolean mDragging;
    private final SparseBooleanArray mChecked = new SparseBooleanArray();
    private Drawable mSelector;
    private final GestureDetector mGestureDetector;

    public MzRecyclerView(Context context) {
        this(context, null);
    }

    public MzRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.recyclerview.R.attr.recyclerViewStyle);
    }

    public MzRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = itemUnder(e);
                if (child != null) {
                    onItemTapped(child);
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = itemUnder(e);
                if (child != null && mChoiceMode != CHOICE_MODE_NONE && mMultiChoiceListener != null && !mInMultiChoice) {
                    mInMultiChoice = true;
                    mChecked.clear();
                    mMultiChoiceListener.onEnterMultiChoice();
                    setItemChecked(child, true);
                    mDragging = mDragSelection;
                }
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                mGestureDetector.onTouchEvent(e);
                int action = e.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    mDragging = false;
                } else if (mDragging && action == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                int action = e.getActionMasked();
                if (action == MotionEvent.ACTION_MOVE) {
                    View child = findChildViewUnder(e.getX(), e.getY());
                    if (child != null) {
                        setItemChecked(child, true);
                    }
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mDragging = false;
                }
            }
        });
    }

    private View itemUnder(MotionEvent e) {
        View child = findChildViewUnder(e.getX(), e.getY());
        if (child == null || child.hasOnClickListeners()
                || clickableChildAt(child, e.getX() - child.getLeft(), e.getY() - child.getTop())) {
            return null; // the item, or a button inside it, takes the tap itself
        }
        return child;
    }

    private static boolean clickableChildAt(View view, float x, float y) {
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View c = group.getChildAt(i);
            if (c.getVisibility() != VISIBLE || x < c.getLeft() || x >= c.getRight() || y < c.getTop() || y >= c.getBottom()) {
                continue;
            }
            if (c.isClickable() || clickableChildAt(c, x - c.getLeft(), y - c.getTop())) {
                return true;
            }
        }
        return false;
    }

    private void onItemTapped(View child) {
        int position = getChildAdapterPosition(child);
        if (position == NO_POSITION) {
            return;
        }
        if (mInMultiChoice) {
            setItemChecked(child, !mChecked.get(position));
        } else if (mOnItemClickListener != null) {
            playSoundEffect(android.view.SoundEffectConstants.CLICK);
            mOnItemClickListener.onItemClick(this, child, position, getChildItemId(child));
        }
    }

    private void setItemChecked(View child, boolean checked) {
        int position = getChildAdapterPosition(child);
        if (position == NO_POSITION || !mInMultiChoice || mChecked.get(position) == checked) {
            return;
        }
        mChecked.put(position, checked);
        if (mMultiChoiceListener != null) {
            mMultiChoiceListener.onItemCheckedStateChanged(position, getChildItemId(child), checked);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setMultiChoiceListener(MultiChoiceListener listener) {
        mMultiChoiceListener = listener;
    }

    /** CHOICE_MODE_NONE turns multi-choice off; any other mode lets a long press enter it. */
    public void setChoiceMode(int choiceMode) {
        if (choiceMode == CHOICE_MODE_NONE) {
            finishMultiChoice();
        }
        mChoiceMode = choiceMode;
    }

    /** Lets a drag that starts with the long press check every item it passes over. */
    public void setEnableDragSelection(boolean enable) {
        mDragSelection = enable;
    }

    public void finishMultiChoice() {
        if (!mInMultiChoice) {
            return;
        }
        mInMultiChoice = false;
        mDragging = false;
        mChecked.clear();
        if (mMultiChoiceListener != null) {
            mMultiChoiceListener.onFinishMultiChoice();
        }
    }

    /** The pressed-state drawable drawn over each item. */
    public void setSelector(Drawable selector) {
        mSelector = selector;
        for (int i = 0; i < getChildCount(); i++) {
            applySelector(getChildAt(i));
        }
    }

    public void setSelector(int resId) {
        setSelector(getContext().getDrawable(resId));
    }

    private void applySelector(View child) {
        if (mSelector != null && mSelector.getConstantState() != null) {
            child.setForeground(mSelector.getConstantState().newDrawable().mutate());
        }
    }

    @Override
    public void onChildAttachedToWindow(@NonNull View child) {
        super.onChildAttachedToWindow(child);
        applySelector(child);
    }
}
