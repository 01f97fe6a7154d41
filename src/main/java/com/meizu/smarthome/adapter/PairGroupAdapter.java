/*
 * Lists mesh nodes, one row per node, showing an icon, the node name and "MAC: " followed by its
 * sn. The constructor copies the given nodes into the adapter's own list, so later changes to the
 * caller's list don't appear here. getData returns that internal list itself.
 */
package com.meizu.smarthome.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.MeshNode;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class PairGroupAdapter extends MzRecyclerView.Adapter<PairGroupAdapter.PairViewHolder> {

    private LayoutInflater mLayoutInflater;
    private ArrayList<MeshNode> mData = new ArrayList<>();

    public PairGroupAdapter(Context context, List<MeshNode> meshNodes) {
        mLayoutInflater = LayoutInflater.from(context);
        // meshNodes must not be null; ArrayList.addAll throws on null.
        mData.addAll(meshNodes);
    }

    public ArrayList<MeshNode> getData() {
        return mData;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(@NonNull PairViewHolder holder, int position) {
        MeshNode node = mData.get(position);
        // Nodes without an iconUrl get the default device icon directly. With a URL, the same icon
        // is passed to setErrorDrawableId before the URI is loaded.
        if (node.iconUrl != null) {
            holder.iconView.setErrorDrawableId(R.drawable.icon_device);
            holder.iconView.setImageURI(Uri.parse(node.iconUrl));
        } else {
            holder.iconView.setImageResource(R.drawable.icon_device);
        }
        holder.titleView.setText(node.name);
        holder.summaryView.setText("MAC: " + node.sn);
    }

    @NonNull
    @Override
    public PairViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against parent with attachToRoot false applies the parent's layout params and
        // leaves attaching to the RecyclerView.
        View view = mLayoutInflater.inflate(R.layout.item_pair_group, parent, false);
        return new PairViewHolder(view);
    }

    static class PairViewHolder extends RecyclerView.ViewHolder {
        final RemoteUriImageView iconView;
        final TextView titleView;
        final TextView summaryView;

        public PairViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_icon);
            titleView = itemView.findViewById(R.id.tv_title);
            summaryView = itemView.findViewById(R.id.tv_summary);
        }
    }

}
