/*
 * Lists string resource ids as rows, each showing the string as a title next to an arrow icon.
 * setData copies the given list and refreshes the whole list. Every row shares one view type and
 * one layout. The row for the withdrawal privacy-policy string keeps its arrow hidden.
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

public class UserPrivacyAdapter extends MzRecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_NORMAL = 0;
    /**
     * Holds string resource ids, not text. setData replaces the list rather than changing it in
     * place.
     */
    private List<Integer> mData = new ArrayList<>();
    private LayoutInflater mLayoutInflater;

    public UserPrivacyAdapter(Context context) {
        super();
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * An out-of-range position throws, as List.get does.
     */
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

    /**
     * Always false, so no row asks for a divider.
     */
    public boolean hasDivider(int position) {
        return false;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holderTmp, int position) {
        // A holder of any other type is left untouched.
        if (!(holderTmp instanceof Holder)) {
            return;
        }
        Holder holder = (Holder) holderTmp;
        Integer item = mData.get(position);
        // A null entry returns early, so a recycled row keeps whatever title and arrow it showed
        // before.
        if (item == null) {
            return;
        }
        holder.title.setText(item);
        // The Integer is unboxed and compared by value with the int resource constant.
        if (item == R.string.withdrawal_privacy_policy) {
            // INVISIBLE rather than GONE keeps the arrow's space, so this title lines up with the
            // other rows.
            holder.arrow.setVisibility(View.INVISIBLE);
        } else {
            holder.arrow.setVisibility(View.VISIBLE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = mLayoutInflater.inflate(R.layout.item_user_privacy, parent, false);
        return new Holder(itemView);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<Integer> data) {
        // The list is copied, so later changes to the caller's list have no effect until setData
        // is called again. A null argument becomes an empty list.
        mData = data != null ? new ArrayList<>(data) : new ArrayList<>();
        notifyDataSetChanged();
    }

    public static class Holder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView arrow;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            arrow = itemView.findViewById(R.id.iv_arrow);
        }
    }
}
