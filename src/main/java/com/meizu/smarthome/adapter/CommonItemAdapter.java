/*
 * Shows rows built from a list of string resource ids. Each Integer is used both as the label and
 * as the value the caller gets back through getItem. Every row has the same layout with a trailing
 * arrow and no divider. setData copies the input list and redraws everything.
 */
package com.meizu.smarthome.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CommonItemAdapter extends MzRecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater mLayoutInflater;
    /**
     * Each entry is a string resource id, not a plain number.
     */
    private List<Integer> mData = new ArrayList<>();

    private static final int TYPE_NORMAL = 0;

    public static class Holder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView arrow;

        Holder(View itemView) {
            super(itemView);

            this.title = itemView.findViewById(R.id.title);
            this.arrow = itemView.findViewById(R.id.iv_arrow);
        }
    }

    public CommonItemAdapter(Context context) {
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    public Integer getItem(int position) {
        return mData.get(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_NORMAL;
    }

    public boolean hasDivider(int position) {
        return false;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof Holder) {
            Holder viewHolder = (Holder) holder;
            Integer info = mData.get(position);
            if (info != null) {
                // setText(int) resolves the value as a string resource.
                viewHolder.title.setText(info.intValue());
                // The withdrawal row hides its arrow with INVISIBLE rather than GONE, so the row
                // keeps the same layout space as the others.
                if (info.intValue() == R.string.withdrawal_privacy_policy) {
                    viewHolder.arrow.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.arrow.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = mLayoutInflater.inflate(R.layout.item_common, parent, false);
        return new Holder(itemView);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<Integer> data) {
        // Copying keeps later edits to the caller's list from reaching the adapter without a
        // notify; null becomes an empty list.
        mData = data == null ? new ArrayList<>() : new ArrayList<>(data);
        notifyDataSetChanged();
    }
}
