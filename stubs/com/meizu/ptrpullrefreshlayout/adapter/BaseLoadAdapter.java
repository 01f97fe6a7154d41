// Stand-in for part of the Flyme pull-to-refresh library (com.meizu.ptrpullrefreshlayout), a vendor
// library that no registry serves: a list adapter that owns a "loading more" footer (a spinner in a
// RelativeLayout) for its subclasses to show at the end of the list.
package com.meizu.ptrpullrefreshlayout.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import flyme.support.v7.widget.MzRecyclerView;

public abstract class BaseLoadAdapter<VH extends RecyclerView.ViewHolder> extends MzRecyclerView.Adapter<VH> {

    private final RelativeLayout mFooterView;

    protected BaseLoadAdapter(Context context) {
        mFooterView = new RelativeLayout(context);
        mFooterView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        mFooterView.setPadding(0, pad, 0, pad);
        ProgressBar spinner = new ProgressBar(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mFooterView.addView(spinner, lp);
    }

    public View getFooterView() {
        return mFooterView;
    }
}
