// Stand-in for the Flyme list divider (flyme.support.v7.widget.MzItemDecoration), a vendor library that
// no registry serves: draws a divider of the set height under every item but the last, inset on the
// left and right by the padding that DividerPadding gives for the item's position.
package flyme.support.v7.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class MzItemDecoration extends RecyclerView.ItemDecoration {

    /** Left and right inset of the divider under the item at a position. */
    public interface DividerPadding {
        int[] getDividerPadding(int position);
    }

    private final Drawable mDivider;
    private int mDividerHeight;
    private DividerPadding mDividerPadding;

    public MzItemDecoration(Context context) {
        this(context, listDivider(context));
    }

    public MzItemDecoration(Context context, Drawable divider) {
        mDivider = divider;
        int h = divider != null ? divider.getIntrinsicHeight() : -1;
        mDividerHeight = h > 0 ? h : Math.max(1, Math.round(context.getResources().getDisplayMetrics().density / 2));
    }

    private static Drawable listDivider(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        try {
            return a.getDrawable(0);
        } finally {
            a.recycle();
        }
    }

    public void setDividerHeight(int height) {
        mDividerHeight = height;
    }

    public void setDividerPadding(DividerPadding dividerPadding) {
        mDividerPadding = dividerPadding;
    }

    private boolean hasDivider(RecyclerView parent, int position) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        return position != RecyclerView.NO_POSITION && adapter != null && position < adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        outRect.set(0, 0, 0, hasDivider(parent, parent.getChildAdapterPosition(view)) ? mDividerHeight : 0);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (mDivider == null || mDividerHeight <= 0) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (!hasDivider(parent, position)) {
                continue;
            }
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            if (mDividerPadding != null) {
                int[] padding = mDividerPadding.getDividerPadding(position);
                if (padding != null && padding.length >= 2) {
                    left += padding[0];
                    right -= padding[1];
                }
            }
            if (left >= right) {
                continue;
            }
            int top = child.getBottom() + Math.round(child.getTranslationY());
            mDivider.setBounds(left, top, right, top + mDividerHeight);
            mDivider.draw(c);
        }
    }
}
