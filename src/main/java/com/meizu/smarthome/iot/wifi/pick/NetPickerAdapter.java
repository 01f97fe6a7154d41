/*
 * Turns a scanned list of networks into RecyclerView rows for a network picker. setNetInfos sorts
 * the networks, splits them into a connectable group and the rest, puts header rows above the
 * groups where needed, and then swaps in the new item list. Each ListItem holds either a NetInfo
 * or a header string, and onBindViewHolder picks the row's look from which one is set. One
 * inflated layout holds both the network views and the header views, so each bind must switch
 * visibility between them.
 */
package com.meizu.smarthome.iot.wifi.pick;

import android.annotation.SuppressLint;
import android.graphics.drawable.LevelListDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.wifi.R;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

class NetPickerAdapter extends MzRecyclerView.Adapter<NetPickerAdapter.NetItemViewHolder> {
    /**
     * Null until the first setNetInfos call; getItem and getItemCount treat that as an empty list.
     */
    private List<ListItem> items;
    private NetPickerActivity activity;

    public NetPickerAdapter(NetPickerActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns null for any out-of-range position, before data is set and, through getNetInfo, for
     * header rows. Callers must check for null rather than catch an exception.
     */
    public ListItem getItem(int position) {
        if (position < 0 || items == null || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public NetInfo getNetInfo(int position) {
        ListItem item = getItem(position);
        return item == null ? null : item.net;
    }

    @Override
    public void onBindViewHolder(@NonNull NetItemViewHolder holder, int position) {
        ListItem item = getItem(position);
        if (item == null) {
            return;
        }
        NetInfo net = item.net;
        String subTitle = item.headerText;
        if (net != null) {
            holder.showNetTexts();
            holder.primaryText.setText(net.getName());
            holder.primaryText.setEnabled(net.isAvailable());
            holder.rootView.setClickable(!net.isAvailable());

            if (net.isAvailable()) {
                int drawableRes = net.withPwd() ? R.drawable.ic_wifi_signal_with_pwd : R.drawable.ic_wifi_signal_without_pwd;
                // The cast requires both drawables to be level-list resources. The level set next
                // picks the signal image, and WifiScanner produces levels 0 to 2 through
                // calculateSignalLevel(level, 3).
                LevelListDrawable drawable = (LevelListDrawable) ResourcesCompat.getDrawable(holder.primaryText.getContext().getResources(),
                        drawableRes, null);
                holder.rightIconView.setImageDrawable(drawable);
                holder.rightIconView.setImageLevel(net.getSignalLevel());
                holder.rightIconView.setVisibility(View.VISIBLE);
                holder.rightIconView2.setVisibility(View.GONE);

                holder.secondaryText.setVisibility(View.GONE);
            } else {
                // Unavailable rows get a fixed mipmap icon instead of a level drawable, so their
                // real signal level is not shown.
                int icon = net.withPwd() ? R.mipmap.ic_wifi_lock_three_signal_3 : R.mipmap.ic_wifi_three_signal_3;
                holder.secondaryText.setVisibility(View.VISIBLE);
                holder.rightIconView.setVisibility(View.GONE);
                holder.rightIconView2.setVisibility(View.VISIBLE);
                holder.rightIconView2.setImageResource(icon);
                // The reason shown follows this order: a network without a password gets the
                // no-password text even when it is also 5G, then 5G, then the generic text.
                if (!net.withPwd()) {
                    holder.secondaryText.setText(R.string.net_picker_item_no_pwd_not_support);
                } else if (net.is5G()) {
                    holder.secondaryText.setText(R.string.net_picker_item_5g_not_support);
                } else {
                    holder.secondaryText.setText(R.string.net_picker_item_normal_not_support);
                }
            }
        } else if (!TextUtils.isEmpty(subTitle)) {
            holder.rootView.setClickable(true);
            holder.showSubTitle();
            holder.subTitle.setText(subTitle);
            holder.rightIconView.setVisibility(View.GONE);
            holder.rightIconView2.setVisibility(View.GONE);
        }


    }


    @NonNull
    @Override
    public NetItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View netView = LayoutInflater.from(activity).inflate(R.layout.list_item_net_picker, parent, false);
        return new NetItemViewHolder(netView);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setNetInfos(List<NetInfo> netInfos) {
        // Sorts the caller's list in place, so the caller sees the new order, and a null list
        // throws. The split below keeps the encounter order, so both groups stay sorted by key.
        netInfos.sort(NetPickerAdapter::compareBySortKey);
        items = new ArrayList<>();

        ArrayList<ListItem> canConnectItems = new ArrayList<>();
        ArrayList<ListItem> cannotConnectItems = new ArrayList<>();
        for (NetInfo net : netInfos) {
            // Connectable means available and holding a non-empty key, so an available network
            // with no key lands in the second group.
            if (net.isAvailable() && !TextUtils.isEmpty(net.getKey())) {
                canConnectItems.add(new ListItem(net));
            } else {
                cannotConnectItems.add(new ListItem(net));
            }
        }
        // Headers are inserted at index 0 after the loop, so they sit above their group. Example:
        // 3 connectable and 2 other networks give 7 rows: header, 3 networks, header, 2 networks.
        if (!canConnectItems.isEmpty()) {
            canConnectItems.add(0, new ListItem(activity.getString(R.string.net_picker_sub_title_has_key)));
        }
        // The second header is added only when both groups have rows. If nothing is connectable,
        // the list holds only the other networks and no header at all.
        if (!canConnectItems.isEmpty() && !cannotConnectItems.isEmpty()) {
            cannotConnectItems.add(0, new ListItem(activity.getString(R.string.net_picker_sub_title_no_key)));
        }
        items.addAll(canConnectItems);
        items.addAll(cannotConnectItems);
        notifyDataSetChanged();
    }

    private static int compareBySortKey(NetInfo net1, NetInfo net2) {
        return net1.getSortKey().compareTo(net2.getSortKey());
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    static class NetItemViewHolder extends RecyclerView.ViewHolder {
        View rootView;

        View netTextsView;
        TextView primaryText;
        TextView secondaryText;
        ImageView rightIconView;
        ImageView rightIconView2;

        View subTitleView;
        TextView subTitle;

        private void showSubTitle() {
            subTitleView.setVisibility(View.VISIBLE);
            netTextsView.setVisibility(View.GONE);
            rightIconView.setVisibility(View.GONE);
        }

        private void showNetTexts() {
            subTitleView.setVisibility(View.GONE);
            netTextsView.setVisibility(View.VISIBLE);
            rightIconView.setVisibility(View.VISIBLE);
        }

        private NetItemViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            netTextsView = itemView.findViewById(R.id.netTextsView);
            primaryText = itemView.findViewById(R.id.primaryText);
            secondaryText = itemView.findViewById(R.id.secondaryText);
            rightIconView = itemView.findViewById(R.id.rightIconView);
            rightIconView2 = itemView.findViewById(R.id.rightIconView2);

            subTitleView = itemView.findViewById(R.id.subTitleView);
            subTitle = itemView.findViewById(R.id.subTitle);
        }
    }

    /**
     * Exactly one of net and headerText is set, depending on which constructor is used.
     */
    private static class ListItem {
        NetInfo net;
        String headerText;

        public ListItem(NetInfo net) {
            this.net = net;
        }

        public ListItem(String headerText) {
            this.headerText = headerText;
        }

        @NonNull
        @Override
        public String toString() {
            return "Item{" +
                    "net=" + net +
                    ", headerText='" + headerText + '\'' +
                    '}';
        }
    }
}
