/*
 * Shows user cloud configs as title and icon items from a private, sorted ArrayList. setData
 * copies and sorts the incoming list, compares it with the current one, and only replaces the data
 * and refreshes when they differ, returning whether it did. getTypes reports each item's cloudType
 * in display order, and getSpanSize and hasDivider answer layout questions without looking at the
 * position.
 */
package com.meizu.smarthome.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.UserCloudConfigBean;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserCloudAdapter extends MzRecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_NORMAL = 0;
    private final LayoutInflater mLayoutInflater;

    /**
     * Always an ArrayList that this adapter owns, so getItem and onBindViewHolder throw for a
     * position outside 0..size-1.
     */
    private List<UserCloudConfigBean> mData = new ArrayList<>();

    public UserCloudAdapter(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
    }

    public UserCloudConfigBean getItem(int position) {
        return mData.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_user_cloud, parent, false);
        return new Holder(view);
    }

    @SuppressLint("NotifyDataSetChanged")
    public boolean setData(List<UserCloudConfigBean> data) {
        // A null argument counts as an empty list, so clearing a filled adapter returns true,
        // while clearing an empty one returns false.
        final List<UserCloudConfigBean> list = data != null ? new ArrayList<>(data) : new ArrayList<>();
        final List<UserCloudConfigBean> oldList = mData;
        // Both sorts need UserCloudConfigBean to be Comparable. Sorting the old list in place
        // makes the comparison ignore order, so the same items in a new order return false with no
        // refresh.
        Collections.sort(list);
        Collections.sort(oldList);
        final boolean diff = !list.equals(oldList);
        if (diff) {
            mData = list;
            notifyDataSetChanged();
        }
        return diff;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof Holder)) return;
        Holder h = (Holder) holder;
        UserCloudConfigBean item = mData.get(position);
        if (item == null) return;
        h.title.setText(item.title);
        // A missing icon URI shows the black_20 color resource instead, so a recycled holder never
        // keeps another item's image.
        if (item.icon != null) {
            h.icon.setImageURI(Uri.parse(item.icon));
        } else {
            h.icon.setImageResource(R.color.black_20);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_NORMAL;
    }

    @NonNull
    private static List<Integer> types(List<UserCloudConfigBean> configBeans) {
        ArrayList<Integer> types = new ArrayList<>();
        for (UserCloudConfigBean configBean : configBeans) {
            Integer cloudType = configBean.cloudType;
            types.add(cloudType);
        }
        return types;
    }

    public int getSpanSize(int position) {
        // Returns 2 when there are zero or one items and 1 otherwise, for every position.
        return mData.size() <= 1 ? 2 : 1;
    }

    public boolean hasDivider(int position) {
        return false;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        TextView title;
        RemoteUriImageView icon;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            icon = itemView.findViewById(R.id.icon);
        }
    }

    @NonNull
    public List<Integer> getTypes() {
        return types(mData);
    }
}
