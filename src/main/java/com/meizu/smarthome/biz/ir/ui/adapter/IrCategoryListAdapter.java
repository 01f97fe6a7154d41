/*
 * Lists remote-control categories, each row showing the category name and an icon chosen by its
 * numeric type, and reports row taps to one registered listener. setData swaps in the caller's
 * list and redraws everything. The click handler is rebuilt on every bind and checks the listener
 * only at click time, so setOnItemListener may be called before or after data arrives.
 */
package com.meizu.smarthome.biz.ir.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.biz.ir.bean.RemoteCategory;
import com.meizu.smarthome.ir.R;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class IrCategoryListAdapter extends MzRecyclerView.Adapter<IrCategoryListAdapter.Holder> {
    private Context mContext;
    private List<RemoteCategory> data = new ArrayList<>();
    /**
     * Optional; while it is null, row taps do nothing.
     */
    private OnItemClickListener mListener;

    public IrCategoryListAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<RemoteCategory> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setOnItemListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        RemoteCategory category = data.get(position);
        String name = category.getName();
        holder.tvCategory.setText(name);
        int type = category.getType();
        // -1 marks no match: a type without a case skips setImageResource below, so the image view
        // keeps whatever drawable it already shows.
        int iconResId = -1;
        switch (type) {
            case 1:
                iconResId = R.drawable.ic_ir_category_tv;
                break;
            case 5:
                iconResId = R.drawable.ic_ir_category_stb;
                break;
            case 11:
                iconResId = R.drawable.ic_ir_category_ott_box;
                break;
            case 4:
                iconResId = R.drawable.ic_ir_category_proj;
                break;
            case 2:
                iconResId = R.drawable.ic_ir_category_air_cond;
                break;
            case 9:
                iconResId = R.drawable.ic_ir_category_amp;
                break;
            case 6:
                iconResId = R.drawable.ic_ir_category_dvd;
                break;
            case 3:
                iconResId = R.drawable.ic_ir_category_fan;
                break;
        }
        if (iconResId > 0) {
            holder.ivCategory.setImageResource(iconResId);
        }
        // The lambda captures the category bound at this moment, so a recycled holder reports the
        // item it was last bound to.
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClick(category);
            }
        });
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Drawables come from the ir module's R class imported above, while this layout and the
        // view ids use the app's R through its full name.
        final View inflate = LayoutInflater.from(this.mContext)
                .inflate(com.meizu.smarthome.R.layout.item_ir_category_list, parent, false);
        return new Holder(inflate);
    }

    /**
     * Receives the tapped category object taken from the list passed to setData.
     */
    public interface OnItemClickListener {
        void onClick(RemoteCategory category);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        private final TextView tvCategory;
        private final ImageView ivCategory;

        public Holder(@NonNull View itemView) {
            super(itemView);
            tvCategory = itemView.findViewById(com.meizu.smarthome.R.id.tv_category);
            ivCategory = itemView.findViewById(com.meizu.smarthome.R.id.iv_category);
        }
    }
}
