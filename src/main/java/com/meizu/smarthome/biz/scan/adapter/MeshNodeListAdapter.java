/*
 * Lists the BLE devices of one mesh group, showing each as an icon, a name and a MAC line, from a
 * list copied when the adapter is built.
 */
package com.meizu.smarthome.biz.scan.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class MeshNodeListAdapter extends MzRecyclerView.Adapter<MeshNodeListAdapter.MeshNodeViewHolder> {

    /**
     * Own copy, filled in the constructor, so later changes to the caller's list do not show here.
     * getData hands out this live list.
     */
    private List<MzBleDevice> mData = new ArrayList<>();
    private LayoutInflater mLayoutInflater;

    /**
     * data must be non-null, because its elements are added with addAll.
     */
    public MeshNodeListAdapter(Context context, List<MzBleDevice> data) {
        mLayoutInflater = LayoutInflater.from(context);
        mData.addAll(data);
    }

    public List<MzBleDevice> getData() {
        return mData;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MeshNodeViewHolder holder, int position) {
        final MzBleDevice device = mData.get(position);
        // A non-empty icon URL is loaded remotely, with the default device icon as the fallback on
        // error. An empty or null URL shows the default icon directly.
        if (!TextUtils.isEmpty(device.getIconUrl())) {
            holder.icon.setErrorDrawableId(R.drawable.icon_device);
            holder.icon.setImageURI(Uri.parse(device.getIconUrl()));
        } else {
            holder.icon.setImageResource(R.drawable.icon_device);
        }
        holder.title.setText(device.getDeviceName());
        holder.summary.setText("MAC: " + device.getBleMac());
    }

    @NonNull
    @Override
    public MeshNodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_pair_group, parent, false);
        return new MeshNodeViewHolder(view);
    }

    /**
     * Holds the icon, title and summary views of one item_pair_group row, looked up once per
     * inflated row.
     */
    static class MeshNodeViewHolder extends RecyclerView.ViewHolder {

        final RemoteUriImageView icon;
        final TextView title;
        final TextView summary;

        public MeshNodeViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.iv_icon);
            title = view.findViewById(R.id.tv_title);
            summary = view.findViewById(R.id.tv_summary);
        }
    }
}
