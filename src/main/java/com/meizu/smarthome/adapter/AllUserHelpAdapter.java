/*
 * Builds one mixed help list with two sections, common questions and device issue categories.
 * setData flattens both into mData, putting a HeaderItem before each section that is present. The
 * view type of each row comes from the runtime class of its entry. getSpanSize and hasDivider give
 * layout hints for a two-column grid: device issue cells fill one column, while headers and
 * question rows span both. Clicks on device issue cells are passed to OnItemClick by position, and
 * the caller maps the position back with getItem.
 */
package com.meizu.smarthome.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.FAQBean;
import com.meizu.smarthome.bean.FAQTypeBean;
import com.meizu.smarthome.util.ViewUtil;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("LogNotTimber")
public class AllUserHelpAdapter extends MzRecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "SM_AllUserHelpAdapter";

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Holds HeaderItem, FAQBean and FAQTypeBean objects; setData replaces the whole list.
     */
    private List<Object> mData = new ArrayList<>();

    private OnItemClick mOnItemClick;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_USER_HELP = 1;
    private static final int TYPE_DEVICE_ISSUE = 2;

    public static class Header extends RecyclerView.ViewHolder {
        TextView title;

        public Header(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }

    /**
     * titleRes is a string resource; hasTopMargin works as a flag, where 0 means no top margin and
     * any other value applies R.dimen.user_help_header_top.
     */
    private static class HeaderItem {
        final int titleRes;
        final int hasTopMargin;

        HeaderItem(int titleRes, int hasTopMargin) {
            this.titleRes = titleRes;
            this.hasTopMargin = hasTopMargin;
        }
    }

    public static class UserHelpHolder extends RecyclerView.ViewHolder {
        TextView title;

        UserHelpHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }

    public static class DeviceIssueHolder extends RecyclerView.ViewHolder {
        View root;
        TextView title;
        RemoteUriImageView icon;

        DeviceIssueHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.root);
            title = itemView.findViewById(R.id.title);
            icon = itemView.findViewById(R.id.icon);
        }
    }

    public interface OnItemClick {
        void onItemClick(int position);
    }

    public AllUserHelpAdapter(Context context, OnItemClick onItemClick) {
        this.mContext = context;
        this.mOnItemClick = onItemClick;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Any entry that is neither FAQBean nor FAQTypeBean, in practice a HeaderItem, is drawn as a
     * header.
     */
    @Override
    public int getItemViewType(int position) {
        Object object = mData.get(position);
        if (object instanceof FAQBean) {
            return TYPE_USER_HELP;
        } else if (object instanceof FAQTypeBean) {
            return TYPE_DEVICE_ISSUE;
        }
        return TYPE_HEADER;
    }

    public int getSpanSize(int position) {
        int viewType = getItemViewType(position);
        // Assumes a span count of 2, so two device issue cells share a row and every other row
        // spans the full width.
        return viewType == TYPE_DEVICE_ISSUE ? 1 : 2;
    }

    public boolean hasDivider(int position) {
        int viewType = getItemViewType(position);
        return viewType == TYPE_USER_HELP;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object object = mData.get(position);
        if (holder instanceof UserHelpHolder) {
            UserHelpHolder userHelpHolder = (UserHelpHolder) holder;
            FAQBean faqBean = (FAQBean) object;
            if (faqBean != null) {
                userHelpHolder.title.setText(faqBean.name);
            }
        } else if (holder instanceof DeviceIssueHolder) {
            DeviceIssueHolder deviceIssueHolder = (DeviceIssueHolder) holder;
            FAQTypeBean faqTypeBean = (FAQTypeBean) object;
            // An entry with no type name keeps its cell but is disabled and invisible, so the grid
            // columns stay aligned.
            if (faqTypeBean != null && faqTypeBean.faqTypeName != null) {
                deviceIssueHolder.root.setEnabled(true);
                deviceIssueHolder.root.setVisibility(View.VISIBLE);
                deviceIssueHolder.title.setText(faqTypeBean.faqTypeName);
                DeviceConfigBean deviceConfig = faqTypeBean.deviceConfig;
                if (deviceConfig != null && deviceConfig.iconUrl != null) {
                    // The error drawable is set before loading, so a failed download falls back to
                    // the generic device icon.
                    deviceIssueHolder.icon.setErrorDrawableId(R.drawable.icon_device);
                    deviceIssueHolder.icon.setImageURI(Uri.parse(faqTypeBean.deviceConfig.iconUrl));
                } else {
                    deviceIssueHolder.icon.setImageResource(R.drawable.icon_device);
                }
            } else {
                deviceIssueHolder.root.setEnabled(false);
                deviceIssueHolder.root.setVisibility(View.INVISIBLE);
            }
            deviceIssueHolder.itemView.setOnClickListener(v -> {
                // Compared by identity with the padding sentinel, so taps on the filler cell are
                // logged and not passed on. The position is the one captured at bind time.
                if (faqTypeBean != FAQTypeBean.EMPTY) {
                    mOnItemClick.onItemClick(position);
                } else {
                    Log.w(TAG, "Click on FAQTypeBean.EMPTY");
                }
            });
        } else if (holder instanceof Header) {
            Header header = (Header) holder;
            HeaderItem headerItem = (HeaderItem) object;
            header.title.setText(headerItem.titleRes);
            // The common questions header is created with 0 and gets no margin; the device issues
            // header is created with 1 and gets the dimension margin.
            int marginTop = headerItem.hasTopMargin == 0
                    ? 0
                    : mContext.getResources().getDimensionPixelSize(R.dimen.user_help_header_top);
            ViewUtil.setMarginTop(header.title, marginTop);
            // Consume clicks on headers so they don't fall through
            header.itemView.setOnClickListener((v) -> {
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_USER_HELP) {
            View view = mLayoutInflater.inflate(R.layout.item_user_help, parent, false);
            return new UserHelpHolder(view);
        } else if (viewType == TYPE_DEVICE_ISSUE) {
            View view = mLayoutInflater.inflate(R.layout.item_device_issue_help, parent, false);
            return new DeviceIssueHolder(view);
        }
        View view = mLayoutInflater.inflate(R.layout.header_user_help_usually, parent, false);
        return new Header(view);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<FAQBean> faqList, List<FAQTypeBean> faqTypeList) {
        List<Object> data = new ArrayList<>();
        // A null or empty list leaves out both its section and its header.
        if (faqList != null && faqList.size() > 0) {
            data.add(new HeaderItem(R.string.usually_issues, 0));
            data.addAll(faqList);
        }
        if (faqTypeList != null && faqTypeList.size() > 0) {
            data.add(new HeaderItem(R.string.device_issues, 1));
            data.addAll(faqTypeList);
            // Pad the two-column grid with an empty cell
            if (faqTypeList.size() % 2 != 0) {
                data.add(FAQTypeBean.EMPTY);
            }
        }
        // The adapter keeps a new list built here, so the caller's lists are never stored; the
        // grid is then fully refreshed.
        mData = data;
        notifyDataSetChanged();
    }
}
