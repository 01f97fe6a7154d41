/*
 * Shows rooms as a single-choice list followed by one footer row that uses the add-room layout.
 * The selection is kept as a plain index in mSelected. setSelected updates it and rebinds all
 * rows, and onBindViewHolder marks the row at that index as selected.
 */
package com.meizu.smarthome.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.RoomBean;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SelectRoomAdapter extends MzRecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater mLayoutInflater;
    private List<RoomBean> mData = new ArrayList<>();

    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_FOOTER = 1;

    /**
     * Starts at 0, so the first room is selected until setSelected is called; setData does not
     * reset it, so after new data it points to whatever room is now at that index.
     */
    private int mSelected;

    public SelectRoomAdapter(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
    }

    public RoomBean getItem(int position) {
        return mData.get(position);
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer: three rooms give room rows at positions 0 to 2 and the
        // footer at 3.
        return mData.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With no rooms, position 0 is the footer.
        return position == mData.size() ? TYPE_FOOTER : TYPE_NORMAL;
    }

    public int getSelected() {
        return mSelected;
    }

    public RoomBean getSelectedRoom() {
        // Returns null when the index is negative, points at the footer or lies past the rooms, as
        // it does for index 0 with an empty list.
        if(mSelected >= 0 && mSelected < mData.size()) {
            return mData.get(mSelected);
        }
        return null;
    }

    public boolean isFooter(int position) {
        return position == mData.size();
    }

    public boolean isSelected(int position) {
        return position == mSelected;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof Holder) {
            Holder viewHolder = (Holder) holder;
            final String item = mData.get(position).name;
            final boolean selected = (position == mSelected);
            viewHolder.title.setText(item);
            // The selected flag is applied to the whole row view.
            viewHolder.itemView.setSelected(selected);
        } else if(holder instanceof Footer) {
            Footer footer = (Footer) holder;

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == TYPE_FOOTER) {
            View view = mLayoutInflater.inflate(R.layout.item_footer_add_room, parent, false);
            return new Footer(view);
        } else {
            View view = mLayoutInflater.inflate(R.layout.item_select_room, parent, false);
            return new Holder(view);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<RoomBean> data) {
        // Null becomes an empty list, which leaves only the footer row.
        mData = (data != null ? new ArrayList<>(data) : new ArrayList<>());
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setSelected(int position) {
        // Passing the current index does nothing; any other index triggers a full refresh, which
        // rebinds both the old and the new selected rows.
        if (mSelected != position) {
            mSelected = position;
            notifyDataSetChanged();
        }
    }

    public static class Holder extends RecyclerView.ViewHolder {
        TextView title;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }

    public static class Footer extends RecyclerView.ViewHolder {
        Footer(View itemView) {
            super(itemView);
        }
    }
}
