/*
 * Shows a list of Matter fabrics, one row per fabric with its name and a remove control. Rows come
 * from a copy held in mData. Tapping remove reports the fabric's idx field, not its list position.
 * removeItem later deletes rows by that same idx, so both sides share one key.
 */
package com.meizu.smarthome.biz.matter.unbind.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.MatterFabric;

import java.util.ArrayList;
import java.util.List;

public class MatterFabricAdapter extends RecyclerView.Adapter<MatterFabricAdapter.MatterPlatformHolder> {
    /**
     * Owned by the adapter. setData copies the caller's entries in, so later adds or removes on
     * the caller's list do not change the rows.
     */
    private List<MatterFabric> mData = new ArrayList<>();
    private MatterFabricAdapter.OnItemClickListener mListener;

    public MatterFabricAdapter() {

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @NonNull
    @Override
    public MatterPlatformHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_matter_fabric, parent, false);
        return new MatterPlatformHolder(itemView);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void removeItem(int index) {
        // Matches on the fabric idx, so every row whose idx equals the argument is removed. If
        // none match, the list is unchanged but still redrawn.
        mData.removeIf(fabricInfo -> fabricInfo.idx == index);
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<MatterFabric> data) {
        // data must be non-null, since addAll throws on null. An empty list clears all rows.
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(MatterFabricAdapter.OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull MatterPlatformHolder holder, int position) {
        MatterFabric fabricInfo = mData.get(position);
        holder.tvName.setText(fabricInfo.name);
        // The listener is read at click time, so a listener set after binding still receives
        // clicks.
        holder.tvRemove.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onItemClick(fabricInfo.idx);
            }
        });
    }

    public interface OnItemClickListener {
        void onItemClick(int idx);
    }

    public static class MatterPlatformHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public TextView tvRemove;

        public MatterPlatformHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvRemove = itemView.findViewById(R.id.tv_remove);
        }
    }
}
