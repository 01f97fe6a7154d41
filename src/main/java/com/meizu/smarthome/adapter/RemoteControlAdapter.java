/*
 * Lists remote-control entries, each with a name, an optional bind-time summary and a menu button
 * whose taps go to OnItemListener. setData replaces the contents and refreshes every row.
 * removeItem drops one entry with an item-removed notification, so rows can shift after they are
 * bound. For that reason the menu handler reads the holder's adapter position at tap time.
 */
package com.meizu.smarthome.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.RemoteControlBean;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class RemoteControlAdapter extends MzRecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    private List<RemoteControlBean> mData = new ArrayList<>();
    private final LayoutInflater mLayoutInflater;
    private final OnItemListener mOnItemListener;

    public interface OnItemListener {
        /**
         * 点击菜单项目
         */
        void onMenuBtnClick(View anchor, int position, RemoteControlBean bean);
    }

    private static final int TYPE_NORMAL = 0;


    public RemoteControlAdapter(Context context, OnItemListener listener) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mOnItemListener = listener;
    }

    public RemoteControlBean getItem(int position) {
        return mData.get(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Every row has the same type, so onCreateViewHolder ignores viewType.
     */
    public int getItemViewType(int position) { return TYPE_NORMAL; }

    /**
     * Each row spans one column and reports a divider, whatever the position.
     */
    public int getSpanSize(int position) {
        return 1;
    }

    public boolean hasDivider(int position) {
        return true;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof Holder) {
            Holder viewHolder = (Holder)holder;
            final RemoteControlBean bean = mData.get(position);
            // A null entry binds nothing, so the holder keeps whatever it showed before.
            if(null != bean) {
                viewHolder.title.setText(bean.name);
                // A timestamp of 0 means there is no bind time, so the summary is hidden;
                // otherwise it shows bind_at_time filled with getShowTime.
                if(bean.timestamp == 0) {
                    viewHolder.summary.setVisibility(View.GONE);
                } else {
                    viewHolder.summary.setVisibility(View.VISIBLE);
                    viewHolder.summary.setText(mContext.getString(R.string.bind_at_time, bean.getShowTime()));
                }
                // Passes the clicked view as the anchor, together with the holder's current
                // adapter position and the bean captured at this bind.
                viewHolder.menu_btn.setOnClickListener(view -> {
                    // NO_POSITION is returned while the holder is being removed or is not yet laid
                    // out, and taps in that state are dropped.
                    int currentPosition = viewHolder.getAdapterPosition();
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        mOnItemListener.onMenuBtnClick(view, currentPosition, bean);
                    }
                });
            }
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) { // 创建ViewHolder
        View view = mLayoutInflater.inflate(R.layout.item_remote_control, parent, false);
        return new Holder(view);
    }


    public void removeItem(RemoteControlBean bean) {
        // The index is read before removal, because it can no longer be found afterwards; indexOf
        // and remove both match by equals, so only the first equal entry goes.
        int removeIndex = mData.indexOf(bean);
        // If the bean is absent, remove returns false and nothing is notified.
        if(mData.remove(bean)) {
            notifyItemRemoved(removeIndex);
        }
    }


    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<RemoteControlBean> data) {
        // The copy is taken before clear, so the contents survive even if data and mData are the
        // same list.
        final ArrayList<RemoteControlBean> newData = (data != null ? new ArrayList<>(data) : new ArrayList<>());
        mData.clear();
        mData.addAll(newData);
        notifyDataSetChanged();
    }



    public static class Holder extends RecyclerView.ViewHolder { // 便于复用的ViewHolder
        View menu_btn;
        TextView title, summary;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            summary = itemView.findViewById(R.id.summary);
            menu_btn = itemView.findViewById(R.id.menu_btn);
        }
    }
}
