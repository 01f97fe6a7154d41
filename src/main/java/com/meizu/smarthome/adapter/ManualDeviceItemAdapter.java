/*
 * Shows one category's devices as grid cells, each with a remote icon and a name. Taps are
 * reported to a listener with the tapped cell's index and its config bean. setData replaces the
 * whole list with a copy and refreshes every cell.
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
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ManualDeviceItemAdapter extends MzRecyclerView.Adapter<ManualDeviceItemAdapter.Holder> {
    private final LayoutInflater mLayoutInflater;
    private final OnItemClickListener mOnItemClickListener;
    private List<DeviceConfigBean> mData = new ArrayList<>(8);

    /**
     * Receives the cell index and the bean that was bound at that index.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, DeviceConfigBean config);
    }

    public ManualDeviceItemAdapter(Context context, OnItemClickListener listener) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mOnItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<DeviceConfigBean> data) {
        // A null list becomes empty, giving zero cells, and the copy keeps later changes to the
        // caller's list from reaching this adapter without a notification.
        mData = data != null ? new ArrayList<>(data) : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final DeviceConfigBean bean = mData.get(position);

        // With a URL, the default icon is set as the error fallback before loading; without a URL
        // the default icon is shown directly.
        if(bean.iconUrl != null) {
            holder.icon.setErrorDrawableId(R.drawable.icon_device);
            holder.icon.setImageURI(Uri.parse(bean.iconUrl));
        } else {
            holder.icon.setImageResource(R.drawable.icon_device);
        }

        String strName = bean.name;

        // In the 开关 category a line break is put before each full-width parenthesis, so "A（B）"
        // shows as "A" above "（B）".
        if("开关".equals(bean.category) && strName != null && strName.contains("（")) {
            strName = strName.replace("（", "\n（");
        }
        holder.text.setText(strName);

        // The lambda captures the position from this bind, which is the index within this group's
        // list.
        holder.itemView.setOnClickListener(v -> {
            if(mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(position, bean);
            }
        });

    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.item_manual_device, parent, false);
        return new Holder(v);
    }

    protected static class Holder extends RecyclerView.ViewHolder {
        public TextView text;
        public RemoteUriImageView icon;

        public Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            text = itemView.findViewById(R.id.text);
        }
    }
}
