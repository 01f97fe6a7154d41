/*
 * RecyclerView adapter that shows each remote category as a name plus an icon chosen by its type,
 * and reports a tapped category through a single listener. The owning dialog supplies the listener
 * and the data. Each bind attaches a click handler for that row's category.
 */
package com.meizu.smarthome.biz.ir.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.biz.ir.bean.RemoteCategory;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class IrCategoryListAdapter extends MzRecyclerView.Adapter<IrCategoryListAdapter.Holder> {
    private Context mContext;
    private List<RemoteCategory> mData = new ArrayList<>();
    private IrCategoryListAdapter.OnItemClickListener mListener;
    public IrCategoryListAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Keeps the caller's list reference and rebinds every row.
     */
    public void setData(List<RemoteCategory> data) {
        mData = data;
        notifyDataSetChanged();
    }
    public interface OnItemClickListener {
        void onClick(RemoteCategory category);
    }

    public void setOnItemListener(IrCategoryListAdapter.OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        RemoteCategory category = mData.get(position);
        holder.tvCategory.setText(category.getName());
        // Type 2 maps to the air-conditioner icon and type 1 to the TV icon; any other type leaves
        // -1, the image is not set, and a reused row keeps the icon it last showed.
        int resourceId = -1;
        switch (category.getType()) {
            case 2:
                resourceId = R.drawable.ic_ir_category_air_cond;
                break;
            case 1:
                resourceId = R.drawable.ic_ir_category_tv;
                break;
        }
        if (resourceId > 0) {
            holder.ivCategory.setImageResource(resourceId);
        }

        // A new handler is set on every bind and captures this position's category, so a recycled
        // row never reports the category it showed before.
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClick(category);
            }
        } );
    }

    @NonNull
    @Override
    public IrCategoryListAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_ir_category_list, parent, false);
        return new IrCategoryListAdapter.Holder(view);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        private final TextView tvCategory;
        private final ImageView ivCategory;

        public Holder(View itemView) {
            super(itemView);
            tvCategory = itemView.findViewById(R.id.tv_category);
            ivCategory = itemView.findViewById(R.id.iv_category);
        }
    }

}
