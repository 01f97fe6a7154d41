/*
 * Groups device configs by category into a sectioned list. Each row is either a category title or
 * a group row that holds a nested three-column grid of that category's devices. setData builds the
 * flat mItems list of TitleItem and DeviceGroupItem entries, and each entry's getViewType chooses
 * both the layout in onCreateViewHolder and the casts in onBindViewHolder. Each group row binds
 * its own ManualDeviceItemAdapter, which receives the shared click listener, so device taps are
 * reported by the inner adapter and not by this one.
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
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.view.AppRecyclerView;
import com.meizu.smarthome.view.NoneScrollableGridLayoutManager;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ManualDeviceAdapter extends MzRecyclerView.Adapter<ManualDeviceAdapter.ItemVH> {
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    /**
     * Passed unchanged to every inner grid adapter; this adapter never calls it itself.
     */
    private final ManualDeviceItemAdapter.OnItemClickListener mOnItemClickListener;
    private static final int TYPE_TITLE = 1;
    private static final int TYPE_GROUP = 2;

    /**
     * Flat row model rebuilt by setData; the entry at index i is the row at adapter position i.
     */
    private ArrayList<DeviceAdapterItem> mItems = new ArrayList<>(8);


    public ManualDeviceAdapter(Context context, ManualDeviceItemAdapter.OnItemClickListener listener) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mOnItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getViewType();
    }

    /**
     * True only for group rows, so title rows never count as clickable.
     */
    public boolean itemClickable(int position) {
        return getItemViewType(position) == TYPE_GROUP;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<DeviceConfigBean> data) {
        // A null or empty list returns before mItems is cleared, so the rows already shown stay as
        // they were.
        if (data == null || data.size() == 0) {
            return;
        }
        // Distinct categories in order of first appearance; beans with a null category are never
        // added here, so they appear in no group.
        List<String> categories = new ArrayList<>();

        for(DeviceConfigBean bean : data) {
            String cur = bean.category;
            if(cur != null && !categories.contains(cur)) {
                categories.add(bean.category);
            }
        }
        mItems.clear();
        for(int i = 0; i < categories.size(); i++) {
            String category = categories.get(i);
            final TitleItem title = new TitleItem();
            title.categoryName = category;
            // The first category gets no title row, so categories A and B give the rows group A,
            // title B, group B.
            if(i > 0) {
                mItems.add(title);
            }

            List<DeviceConfigBean> items = new ArrayList<>();
            // Collects the beans of this category in their input order.
            for(int j = 0; j < data.size(); j++) {
                if(category.equals(data.get(j).category)) {
                    items.add(data.get(j));
                }
            }
            final DeviceGroupItem group = new DeviceGroupItem();
            group.beans = items;
            mItems.add(group);
        }
        notifyDataSetChanged();
    }



    @Override
    public void onBindViewHolder(ItemVH holder, int position) {
        DeviceAdapterItem item = mItems.get(position);

        switch (getItemViewType(position)) {
            case TYPE_TITLE:
                TitleItem titleItem = (TitleItem)item;
                TitleViewHolder titleVh = (TitleViewHolder) holder;
                titleVh.titleView.setText(titleItem.categoryName);
                // Title rows carry no click handler.
                holder.itemView.setOnClickListener(null);
                break;
            case TYPE_GROUP:
                DeviceGroupItem groupItem = (DeviceGroupItem) item;
                GroupViewHolder groupVh = (GroupViewHolder) holder;

                // A new layout manager and inner adapter are built on every bind, so a recycled
                // group row does not keep the previous group's grid.
                final NoneScrollableGridLayoutManager layoutManager = new NoneScrollableGridLayoutManager(mContext, 3);

                final ManualDeviceItemAdapter itemAdapter = new ManualDeviceItemAdapter(mContext, mOnItemClickListener);
                groupVh.recyclerView.setLayoutManager(layoutManager);
                // Nested scrolling is turned off so the inner grid does not take scroll gestures
                // from the outer list.
                groupVh.recyclerView.setNestedScrollingEnabled(false);
                // The inner adapter receives its own copy of the group's beans.
                itemAdapter.setData(new ArrayList<>(groupItem.beans));
                groupVh.recyclerView.setAdapter(itemAdapter);
                break;
        }
    }


    @Override
    public ItemVH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than the two defined ones; setData only produces
        // those two.
        ItemVH holder = null;

        switch(viewType) {
            case TYPE_TITLE:
                View titleView = mLayoutInflater.inflate(R.layout.item_manual_device_title, parent, false);
                holder = new TitleViewHolder(titleView);
                break;
            case TYPE_GROUP:
                View groupView = mLayoutInflater.inflate(R.layout.item_manual_device_group, parent, false);
                holder = new GroupViewHolder(groupView);
                break;
            default:
                break;
        }

        return holder;
    }


    /**
     * Common base for both row holders; getType reports the row kind the holder was built for.
     */
    public abstract static class ItemVH extends RecyclerView.ViewHolder {
        public ItemVH(View itemView) {
            super(itemView);
        }
        public abstract int getType();
    }

    private class TitleViewHolder extends ItemVH {
        public TextView titleView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(android.R.id.text1);
        }
        @Override
        public int getType() {
            return TYPE_TITLE;
        }
    }

    private class GroupViewHolder extends ItemVH {
        public AppRecyclerView recyclerView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.rv);
        }
        @Override
        public int getType() {
            return TYPE_GROUP;
        }
    }


    /**
     * Row model for mItems; getViewType ties each entry to the holder type created for it.
     */
    private abstract class DeviceAdapterItem{
        public abstract int getViewType();
    }

    private class TitleItem extends DeviceAdapterItem {
        public String categoryName;

        @Override
        public int getViewType() {
            return TYPE_TITLE;
        }
    }

    private class DeviceGroupItem extends DeviceAdapterItem {
        public List<DeviceConfigBean> beans;

        @Override
        public int getViewType() {
            return TYPE_GROUP;
        }
    }
}
