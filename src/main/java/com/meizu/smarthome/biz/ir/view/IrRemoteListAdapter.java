/*
 * Binds a list of IR remotes to rows that work in two modes. Normally each row shows a type icon
 * and passes click and long-click to the OnItemListener. In select mode a checkbox is shown, and
 * taps toggle the remote's id in mCheckedIds. startSelectMode and exitSelectMode switch between
 * the modes. Every change to the data, the mode or the checked set rebinds all rows through
 * notifyDataSetChanged, so each checkbox follows mCheckedIds.
 */
package com.meizu.smarthome.biz.ir.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.biz.ir.IrResourceManager;
import com.meizu.smarthome.util.LogUtil;
import com.tiqiaa.remote.entity.Remote;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class IrRemoteListAdapter extends MzRecyclerView.Adapter<IrRemoteListAdapter.Holder> {

    private static final String TAG = "SM_IrRemoteListAdapter";

    private Context mContext;
    /**
     * The list passed to setData is kept as is, not copied; getItemCount and onBindViewHolder read
     * it directly.
     */
    private List<Remote> mData = new ArrayList<>();
    /**
     * Ids of checked remotes. onCheckChange keeps out duplicates and empty ids, and the list is
     * emptied on each mode change.
     */
    private final List<String> mCheckedIds = new ArrayList<>();
    private boolean mSelectMode = false;

    private OnItemListener mOnItemListener;

    public IrRemoteListAdapter(Context context) {
        mContext = context;
    }

    public interface OnItemListener {
        void onItemClick(Remote data);
        void onOnlyOneItemLongClick(Remote data, RecyclerView.ViewHolder viewHolder);
        void onCheckedChanged();
    }

    public void setData(List<Remote> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void setOnItemListener(OnItemListener listener) {
        mOnItemListener = listener;
    }

    /**
     * Enters select mode with at most one pre-checked id; a null or empty id starts with nothing
     * checked.
     */
    public void startSelectMode(String checkedId) {
        mCheckedIds.clear();
        mSelectMode = true;
        if (!TextUtils.isEmpty(checkedId)) {
            mCheckedIds.add(checkedId);
        }
        notifyDataSetChanged();
    }

    public void exitSelectMode() {
        mCheckedIds.clear();
        mSelectMode = false;
        notifyDataSetChanged();
    }

    public int getCheckedCount() {
        return mCheckedIds.size();
    }

    /**
     * Returns a copy, so callers can keep or change it without touching the adapter's checked set.
     */
    public List<String> getCheckedIds() {
        return new ArrayList<>(mCheckedIds);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_ir_remote_list, parent, false);
        return new Holder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {

        Remote data = mData.get(position);

        String controller = IrResourceManager.getCategoryName(data);
        // Brand and category are joined without a space, then a space and the model are added:
        // brand "A", category "B" and model "C" give "AB C".
        String name = IrResourceManager.getBrandName(data) + controller + " " + data.getModel();
        holder.tvRemoteName.setText(name);

        String id = data.getId();
        boolean checked = mCheckedIds.contains(id);

        if (mSelectMode) {
            // 选择模式，显示选择器，点击切换选中状态
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.itemView.setOnLongClickListener(null);
            // A recycled holder may still carry a listener bound to another row's id. Removing it
            // first keeps setChecked from calling onCheckChange for the wrong remote.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(checked);
            holder.checkBox.setOnCheckedChangeListener((view, isChecked) -> {
                LogUtil.i(TAG, "onCheckedChanged " + position + " : " + isChecked + ", view=" + view.hashCode());
                onCheckChange(isChecked, id);
            });
            // Uses the checked value captured at bind time. onCheckChange rebinds every row, so
            // the next tap sees the updated value.
            holder.itemView.setOnClickListener(v -> onCheckChange(!checked, id));
        } else {
            // 非选择模式, 显示图标, 不显示选择器
            holder.checkBox.setVisibility(View.INVISIBLE);
            // INVISIBLE keeps the checkbox's space in the layout, and clearing its listener stops
            // a hidden checkbox from editing the checked set.
            holder.checkBox.setOnCheckedChangeListener(null);
            int type = data.getType();
            int resId;
            // Type 2 picks the air-conditioner icon; type 1 and any other value fall back to the
            // TV icon.
            switch (type) {
                case 2:
                    resId = R.drawable.ic_ir_item_air_cond;
                    break;
                case 1:
                default:
                    resId = R.drawable.ic_ir_item_tv;
            }
            holder.icon.setImageResource(resId);
            holder.itemView.setOnClickListener(v -> {
                if (mOnItemListener != null) {
                    mOnItemListener.onItemClick(data);
                }
            });
            // The long click is consumed only when a listener is set; otherwise false lets the
            // view handle it.
            holder.itemView.setOnLongClickListener(v -> {
                if (mOnItemListener != null) {
                    mOnItemListener.onOnlyOneItemLongClick(data, holder);
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * On check, adds the id unless it is empty or already present; on uncheck, removes it. It then
     * tells the listener and rebinds all rows.
     */
    public void onCheckChange(boolean isChecked, String id) {
        if (isChecked) {
            if (!TextUtils.isEmpty(id) && !mCheckedIds.contains(id)) {
                mCheckedIds.add(id);
            }
        } else {
            mCheckedIds.remove(id);
        }
        if (mOnItemListener != null) {
            mOnItemListener.onCheckedChanged();
        }
        notifyDataSetChanged();
    }

    public static class Holder extends RecyclerView.ViewHolder {

        private final ImageView icon;
        private final TextView tvRemoteName;
        private final CheckBox checkBox;

        public Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            tvRemoteName = itemView.findViewById(R.id.tv_remote_name);
            // Looked up by the platform id android.R.id.checkbox, so the item layout must use that
            // id.
            checkBox = itemView.findViewById(android.R.id.checkbox);
        }
    }
}
