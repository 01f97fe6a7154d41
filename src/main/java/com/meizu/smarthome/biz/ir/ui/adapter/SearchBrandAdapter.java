/*
 * Shows brand names and narrows them by a typed keyword through the Android Filter mechanism.
 * setData keeps two lists: mData, which is displayed, and mOriData, a copy that every filter pass
 * searches, so narrowing and then widening a search starts from the full set each time. A tap
 * reports the bound brand's name and id to the listener.
 */
package com.meizu.smarthome.biz.ir.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.biz.ir.bean.BrandBean;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SearchBrandAdapter extends MzRecyclerView.Adapter<SearchBrandAdapter.BrandHolder> implements Filterable {
    private static final String TAG = "SM_SearchAdapter";
    private final Context mContext;
    private List<BrandBean> mData = new ArrayList<>();
    /**
     * Only setData changes this list; filter results never write back to it.
     */
    private List<BrandBean> mOriData = new ArrayList<>();
    private BrandFilter filter;

    static class BrandHolder extends RecyclerView.ViewHolder {

        private final TextView tvBrand;

        public BrandHolder(@NonNull View itemView) {
            super(itemView);
            tvBrand = itemView.findViewById(R.id.tv_brand);
        }
    }

    public SearchBrandAdapter(Context context) {
        mContext = context;
    }

    @Override
    public Filter getFilter() {
        // Created on the first request and reused afterwards.
        if (filter == null)
            filter = new BrandFilter();
        return filter;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<BrandBean> data) {
        // The caller's list is displayed as given, while the copy keeps later changes to that list
        // out of the filter source.
        mData = data;
        mOriData = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(String name, long id);

    }

    @Override
    public void onBindViewHolder(@NonNull BrandHolder holder, int position) {
        final BrandBean bean = mData.get(position);
        holder.tvBrand.setText(bean.getName());
        holder.itemView.setOnClickListener(view -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(bean.getName(), bean.getId());
            }
        });
    }

    @NonNull
    @Override
    public BrandHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View inflate = LayoutInflater.from(this.mContext).inflate(R.layout.item_ir_brand_search, parent, false);
        return new BrandHolder(inflate);
    }

    class BrandFilter extends Filter {

        @NonNull
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint == null || constraint.length() == 0) {
                // A null or empty keyword restores the full list, and mData then refers to
                // mOriData itself.
                results.values = mOriData;
                results.count = mOriData.size();
            } else {
                final List<BrandBean> brandSearchList = new ArrayList<>();
                // Trimming happens only here, so a keyword of spaces passes the emptiness check
                // above but becomes "", which every non-empty pinyin or name starts with, and
                // every brand with either field set is listed.
                final String keyWord = constraint.toString().trim().toLowerCase();
                for (BrandBean brandBean : mOriData) {
                    final String pinyin = brandBean.getPinyin();
                    final String name = brandBean.getName();
                    // The pinyin is not lowercased, so only lowercase pinyin can match; continue
                    // keeps a brand from being added twice when both fields match. For example, "
                    // Ab" becomes "ab" and matches pinyin "abc".
                    if (!TextUtils.isEmpty(pinyin) && pinyin.startsWith(keyWord)) {
                        brandSearchList.add(brandBean);
                        continue;
                    }
                    // The name is lowercased like the keyword, so letter case does not affect
                    // a name match.
                    if (!TextUtils.isEmpty(name) && name.toLowerCase().startsWith(keyWord)) {
                        brandSearchList.add(brandBean);
                    }
                }
                results.values = brandSearchList;
                results.count = brandSearchList.size();
            }
            return results;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces only the displayed list; mOriData stays whole for the next search.
            mData = (List<BrandBean>) results.values;
            notifyDataSetChanged();
        }
    }

}
