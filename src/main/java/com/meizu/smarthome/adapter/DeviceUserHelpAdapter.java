/*
 * Shows a single-column list of FAQ entries, each drawn with the item_user_help layout and showing
 * only the entry's name. Every row reports a divider. Callers map a clicked position back to its
 * FAQBean through getItem.
 */
package com.meizu.smarthome.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.FAQBean;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DeviceUserHelpAdapter extends MzRecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater mLayoutInflater;
    private List<FAQBean> mData = new ArrayList<>();

    private static final int TYPE_NORMAL = 0;

    public static class Holder extends RecyclerView.ViewHolder {
        TextView title;

        Holder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.title);
        }
    }

    public DeviceUserHelpAdapter(Context context) {
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    public FAQBean getItem(int position) {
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

    /**
     * Every row gets a divider, unlike CommonItemAdapter, which gives none.
     */
    public boolean hasDivider(int position) {
        return true;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof Holder) {
            Holder viewHolder = (Holder) holder;
            FAQBean info = mData.get(position);
            // Null entries skip binding, so the title keeps whatever text the view already had.
            if (info != null) {
                viewHolder.title.setText(info.name);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mLayoutInflater.inflate(R.layout.item_user_help, parent, false);
        return new DeviceUserHelpAdapter.Holder(itemView);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<FAQBean> data) {
        // Stores a copy, or an empty list for null, then redraws every row.
        mData = data == null ? new ArrayList<>() : new ArrayList<>(data);
        notifyDataSetChanged();
    }
}
