/*
 * Gives every RecyclerView item half of itemSpace above and half below, so neighbours end up
 * itemSpace apart. Integer division drops odd pixels, so 25 gives 12 + 12.
 */
package com.meizu.smarthome.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class TimingSpaceDecoration extends RecyclerView.ItemDecoration {

    private final int itemSpace;

    public TimingSpaceDecoration(int itemSpace) {
        this.itemSpace = itemSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = itemSpace / 2;
        outRect.bottom = itemSpace / 2;
    }
}
