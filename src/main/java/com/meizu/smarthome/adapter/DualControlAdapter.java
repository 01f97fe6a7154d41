/*
 * Lists the remote controls bound to a device. Each row shows the bound key's name, an optional
 * bind time and an unbind button. A button click passes the view, the row position and the bean to
 * OnItemListener. removeItem animates the removal of a single row, while setData replaces the
 * whole contents of the same backing list. getData returns that live list.
 */
package com.meizu.smarthome.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.common.util.DateTimeUtils;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.RemoteControlBean;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DualControlAdapter extends MzRecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private List<RemoteControlBean> mData = new ArrayList<>();
    private final OnItemListener mOnItemListener;

    private static final int TYPE_NORMAL = 0;

    public static class Holder extends RecyclerView.ViewHolder {
        TextView title;
        TextView summary;
        Button unbind_btn;

        Holder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.title);
            this.summary = itemView.findViewById(R.id.summary);
            this.unbind_btn = itemView.findViewById(R.id.unbind_btn);
        }
    }

    public interface OnItemListener {
        void onBtnClick(View v, int position, RemoteControlBean bean);
    }

    public DualControlAdapter(Context context, OnItemListener onItemListener) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mOnItemListener = onItemListener;
    }

    /**
     * Returns the internal list itself, so changes made through it are not followed by any
     * notification.
     */
    public List<RemoteControlBean> getData() {
        return mData;
    }

    public RemoteControlBean getItem(int position) {
        return mData.get(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_NORMAL;
    }

    public int getSpanSize(int position) {
        return 1;
    }

    public boolean hasDivider(int position) {
        return true;
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof Holder) {
            Holder viewHolder = (Holder) holder;
            RemoteControlBean bean = mData.get(position);
            if (bean != null) {
                final String keyName = RemoteControlBean.getKeyIndexName(mContext, bean);
                viewHolder.title.setText(keyName);
                // Rows with a zero timestamp show no bind time.
                if (bean.timestamp == 0) {
                    viewHolder.summary.setVisibility(View.GONE);
                } else if (Math.abs(bean.timestamp - new Date(0).getTime()) < 315360000000L) {
                    // Timestamps within ten years of the epoch are treated as invalid
                    viewHolder.summary.setVisibility(View.GONE);
                } else {
                    viewHolder.summary.setVisibility(View.VISIBLE);
                    // The formatted time is inserted into the bind_at_time string template.
                    Object[] formatArgs = {DateTimeUtils.formatTimeStampString(mContext, bean.timestamp, 1)};
                    viewHolder.summary.setText(mContext.getString(R.string.bind_at_time, formatArgs));
                }
                // The bean itself is passed along with the position captured at bind time, so the
                // caller can find the row by object.
                viewHolder.unbind_btn.setOnClickListener(v -> mOnItemListener.onBtnClick(v, position, bean));
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = mLayoutInflater.inflate(R.layout.item_deputy_device, parent, false);
        return new DualControlAdapter.Holder(itemView);
    }

    public void removeItem(RemoteControlBean item) {
        // The index is read before removal because it cannot be found afterwards. remove uses
        // equals, so only the first match is removed, and an absent item gives no notification.
        final int position = mData.indexOf(item);
        if (mData.remove(item)) {
            notifyItemRemoved(position);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<RemoteControlBean> data) {
        // Copying before clear matters when the caller passes the list returned by getData;
        // otherwise clear would empty it before addAll. Refilling the same list object keeps
        // references from getData current.
        List<RemoteControlBean> info = data == null ? new ArrayList<>() : new ArrayList<>(data);
        mData.clear();
        mData.addAll(info);
        notifyDataSetChanged();
    }
}
