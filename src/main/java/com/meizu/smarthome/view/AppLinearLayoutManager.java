package com.meizu.smarthome.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import rx.functions.Action1;

/**
 * A vertical LinearLayoutManager that reports each finished layout pass, so callers can measure
 * the laid-out children (findViewByPosition) once they have their final positions.
 */
public class AppLinearLayoutManager extends LinearLayoutManager {
    private Action1<RecyclerView.State> mLayoutCompleteListener;

    public AppLinearLayoutManager(Context context) {
        super(context);
    }

    public void setLayoutCompleteListener(Action1<RecyclerView.State> listener) {
        mLayoutCompleteListener = listener;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        if (mLayoutCompleteListener != null) {
            mLayoutCompleteListener.call(state);
        }
    }
}
