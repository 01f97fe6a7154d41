/*
 * RecyclerView adapter that shows one label per remote key: the key's own name, or else the text
 * for its type from IrRemoteKeyResource.
 */
package com.meizu.smarthome.biz.ir.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.biz.ir.bean.RemoteKey;
import com.meizu.smarthome.ir.IrRemoteKeyResource;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ExtraKeyListAdapter extends MzRecyclerView.Adapter<ExtraKeyListAdapter.Holder> {
    private Context mContext;
    private List<RemoteKey> mData = new ArrayList<>();

    public ExtraKeyListAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Keeps the caller's list itself, not a copy, and rebinds every row; later edits to that list
     * show only after another notify call.
     */
    public void setData(List<RemoteKey> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        RemoteKey key = mData.get(position);
        // A null, blank or whitespace-only name falls back to the description for the key's type.
        String keyName = key.getName() == null ? null : key.getName().trim();
        // The key's type is what selects the fallback description.
        int index = key.getType();
        keyName = TextUtils.isEmpty(keyName) ? IrRemoteKeyResource.getKeyDescByType(index) : keyName;
        holder.tvKey.setText(keyName);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the row gets layout params from the
        // parent and the RecyclerView adds it itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_extra_key_list, parent, false);
        return new Holder(view);
    }

    /**
     * Holds the label view found once at creation, so binding does no view lookup.
     */
    public static final class Holder extends RecyclerView.ViewHolder {
        private final TextView tvKey;

        public Holder(View itemView) {
            super(itemView);
            tvKey = itemView.findViewById(R.id.tv_key);
        }
    }
}
