/*
 * Lists infrared remotes found by a search, one row per Remote. Each row shows the brand name from
 * IrResourceManager as title, the model as summary, and one icon chosen by the type passed to the
 * constructor. Either setData overload replaces the list and redraws it. Row taps report the
 * remote id to the listener. When the two-argument setData is called with true, the last row also
 * shows a manual-add area whose tap calls onManualAddRemote.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.biz.ir.IrResourceManager;
import com.tiqiaa.remote.entity.Remote;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 红外搜索远程控制器适配器
 */
public class SearchRemoteAdapter extends MzRecyclerView.Adapter<SearchRemoteAdapter.SearchRemoteViewHolder> {
    /**
     * Looks up the row's views once per inflated item so each bind reuses them.
     */
    static class SearchRemoteViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView title;
        private final TextView summary;
        private final ConstraintLayout manualAddLayout;

        public SearchRemoteViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            title = itemView.findViewById(R.id.tv_title);
            summary = itemView.findViewById(R.id.tv_summary);
            manualAddLayout = itemView.findViewById(R.id.cl_manual_add);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(String id);

        void onManualAddRemote();
    }

    /**
     * setData replaces this by reference and does not copy it.
     */
    private List<Remote> mData = new ArrayList<>();
    private final Context mContext;
    private final int mType;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Set by the two-argument setData; the one-argument overload clears it.
     */
    private boolean isDisplayManualEntrance;

    public SearchRemoteAdapter(Context context, int type) {
        mContext = context;
        mType = type;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setData(List<Remote> data) {
        setData(data, false);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull SearchRemoteViewHolder holder, int position) {
        Remote remote = mData.get(position);
        String brandName = IrResourceManager.getBrandName(remote.getBrand());
        holder.title.setText(brandName);
        holder.summary.setText(remote.getModel());
        int iconResId = IrResourceManager.getRemoteIcon(mType);
        holder.icon.setImageResource(iconResId);
        // Each bind installs a new listener that captures this Remote, so a recycled holder
        // reports the id of its current row.
        holder.itemView.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(remote.getId());
            }
        });
        // Runs after the row content is bound. When the entrance flag is off it hides the entrance
        // and returns early.
        judgeManualEntranceDisplay(holder, position);
    }

    /**
     * 判定是否显示手动添加入口
     */
    private void judgeManualEntranceDisplay(SearchRemoteViewHolder holder, int position) {
        //手动入口不可显示时，隐藏后返回
        if (!isDisplayManualEntrance) {
            holder.manualAddLayout.setVisibility(View.GONE);
            return;
        }
        //仅仅列表最后一项显示手动添加入口
        holder.manualAddLayout.setVisibility(position == mData.size() - 1 ? View.VISIBLE : View.GONE);
        holder.manualAddLayout.setOnClickListener(v -> {
            if (null != mOnItemClickListener) {
                mOnItemClickListener.onManualAddRemote();
            }
        });
    }

    @Override
    public @NonNull
    SearchRemoteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; passing the parent
        // still gives the item its layout params.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_ir_remote_search, parent, false);
        return new SearchRemoteViewHolder(view);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<Remote> data, boolean isDisplayManualEntrance) {
        mData = data;
        this.isDisplayManualEntrance = isDisplayManualEntrance;
        // Every row is redrawn, which also moves the manual-add area to the new last row.
        notifyDataSetChanged();
    }
}
