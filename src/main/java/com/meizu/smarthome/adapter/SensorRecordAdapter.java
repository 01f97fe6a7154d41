/*
 * Turns sensor history records into a newest-first timeline grouped by day, with a date header row
 * before each day's records. setData decodes each record's hex value into dark and active flags
 * and inserts a DateItem the first time a day is seen. It also marks the first and the last record
 * of every day. onBindViewHolder then picks the status text from the page type given at
 * construction. It hides the connector line above a day's first record and below its last record.
 */
package com.meizu.smarthome.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.SensorHistoryBean;
import com.meizu.smarthome.util.DateUtils;
import com.meizu.smarthome.util.HexUtil;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SensorRecordAdapter extends MzRecyclerView.Adapter<SensorRecordAdapter.ItemVH> {

    /**
     * Page kinds passed to the constructor; each one chooses which flags the status text shows.
     */
    public static final int TYPE_PAGE_DOOR = 1;
    public static final int TYPE_PAGE_DARK = 2;
    public static final int TYPE_PAGE_ACTIVATE = 3;

    private final int mPageType;

    /**
     * Row view types; TYPE_TITLE shares the value 1 with TYPE_PAGE_DOOR, but the two sets are
     * checked in separate switches.
     */
    private static final int TYPE_TITLE = 1;
    private static final int TYPE_ITEM = 2;
    private final ArrayList<SensorListItem> mItems = new ArrayList<>(8);

    private final LayoutInflater mLayoutInflater;

    public SensorRecordAdapter(Context context, int type) {
        mLayoutInflater = LayoutInflater.from(context);
        mPageType = type;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getViewType();
    }


    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<SensorHistoryBean> data) {
        // Rebuilds the rows from scratch, so a previous load is discarded.
        mItems.clear();

        // Sorts the caller's own list in place by t, largest first, so records run from newest to
        // oldest and each day's records sit together.
        data.sort((o1, o2) -> (int) (o2.t - o1.t));

        // Holds the day strings that already have a header; because days arrive in descending
        // order, a string not yet in the set means a new day has started.
        Set<String> dateSet = new HashSet<>();


        for(SensorHistoryBean log : data) {
            // Records whose value decodes to no bytes are skipped and produce no row.
            byte[] unpack = HexUtil.decodeHex(log.v);

            if(unpack.length < 1) {
                continue;
            }

            final byte sensorValue = unpack[0];

            // Only the first byte is read: bit 2 (0x4) sets dark and bit 1 (0x2) sets active, so
            // 0x06 gives both, 0x04 only dark and 0x02 only active.
            final boolean isDarkData = ((sensorValue & 0x4) >>> 2) == 1;
            final boolean isActive = ((sensorValue & 0x2) >>> 1) == 1;

            // t is multiplied by 1000 so the date helpers receive a millisecond timestamp.
            long ts = log.t * 1000L;

            final String dateStr = DateUtils.getDateYYYYMMDD(ts);
            boolean isNewDay = !dateSet.contains(dateStr);

            // lastOfDay starts as false; it is set later, when the next day begins or when the
            // loop ends.
            RecordItem recordItem = new RecordItem(ts, isDarkData, isActive, isNewDay, false);

            if(isNewDay) {
                final DateItem dateItem = new DateItem(
                        DateUtils.formatTimeStampString(mLayoutInflater.getContext(), ts, 1)
                );

                // 已存在的最后一项，标记为前一天的最后一条
                if(dateSet.size() > 0) {
                    // The current last row is the previous day's final record, because every
                    // header is followed by at least one record; the size check skips the first
                    // day, when mItems is still empty.
                    SensorListItem lastItem = mItems.get(mItems.size() - 1);
                    if(lastItem instanceof RecordItem) {
                        ((RecordItem)lastItem).setLastOfDay(true);
                    }
                }

                // The header is added before the record that opened the day.
                mItems.add(dateItem);
                dateSet.add(dateStr);
            }
            mItems.add(recordItem);
        }

        // The final record closes the oldest day.
        if(mItems.size() > 0) {
            SensorListItem lastItem = mItems.get(mItems.size() - 1);
            if(lastItem instanceof RecordItem) {
                ((RecordItem)lastItem).setLastOfDay(true);
            }
        }

        notifyDataSetChanged();

    }

    @Override
    public void onBindViewHolder(@NonNull ItemVH holder, int position) {
        final SensorListItem item = mItems.get(position);

        // The holder type decides the branch, and the item at the same position has the matching
        // type because both come from getViewType.
        if(holder instanceof DateViewHolder) {
            DateItem dateItem = (DateItem) item;
            DateViewHolder vh = (DateViewHolder) holder;
            vh.titleView.setText(dateItem.dateText);
            holder.itemView.setOnClickListener(null);
        } else if(holder instanceof RecordViewHolder){
            RecordItem recordItem = (RecordItem) item;
            RecordViewHolder vh = (RecordViewHolder) holder;

            // The record row uses formatTimeStampString with style 0, while the headers are built
            // with style 1.
            vh.dateView.setText(DateUtils.formatTimeStampString(mLayoutInflater.getContext(), recordItem.timestamp, 0));

            // Door pages show open or closed from active, dark pages choose sensor_light_dark or
            // sensor_light_on from dark, and activate pages show both with the active state first;
            // any other page type shows empty text.
            switch(mPageType) {
                case TYPE_PAGE_DOOR:
                    vh.statusView.setText(mLayoutInflater.getContext().getText(recordItem.active ? R.string.sensor_door_open : R.string.sensor_door_close));
                    break;
                case TYPE_PAGE_DARK:
                    vh.statusView.setText(mLayoutInflater.getContext().getText(recordItem.dark ? R.string.sensor_light_dark : R.string.sensor_light_on));
                    break;
                case TYPE_PAGE_ACTIVATE:
                    String darkTxt = mLayoutInflater.getContext().getString(recordItem.dark ? R.string.sensor_light_dark : R.string.sensor_light_on);
                    String activateTxt = recordItem.active ? mLayoutInflater.getContext().getString(R.string.txt_active) : mLayoutInflater.getContext().getString(R.string.txt_inactive);

                    String value = activateTxt + ",  " + darkTxt;
                    vh.statusView.setText(value);
                    break;
                default:
                    vh.statusView.setText("");
                    break;
            }


            // newDay is tested first, so a day with a single record, which is both first and last,
            // hides the top line and keeps the bottom one.
            if(recordItem.newDay) { // 一天中的第一条
                vh.topLine.setVisibility(View.GONE);
                vh.bottomLine.setVisibility(View.VISIBLE);

            } else if(recordItem.lastOfDay) { // 当天的最后一条
                vh.topLine.setVisibility(View.VISIBLE);
                vh.bottomLine.setVisibility(View.GONE);
            } else { //非最后一条
                vh.topLine.setVisibility(View.VISIBLE);
                vh.bottomLine.setVisibility(View.VISIBLE);
            }
        }
    }

    @NonNull
    @Override
    public ItemVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Stays null for any other view type; setData only creates the two defined ones.
        ItemVH vh = null;

        switch(viewType) {
            case TYPE_TITLE:
                View titleView = mLayoutInflater.inflate(R.layout.item_door_sensor_record_title, parent, false);
                vh = new DateViewHolder(titleView);
                break;

            case TYPE_ITEM:
                View itemView = mLayoutInflater.inflate(R.layout.item_door_sensor_record_item, parent, false);
                vh = new RecordViewHolder(itemView);
                break;
        }
        return vh;
    }

    private abstract static class SensorListItem {
        public abstract int getViewType();
    }

    private static class DateItem extends SensorListItem {
        public String dateText;

        public DateItem(String dateText) {
            this.dateText = dateText;
        }

        @Override
        public int getViewType() {
            return TYPE_TITLE;
        }
    }

    /**
     * lastOfDay is the only mutable field, because it is known only once the following record has
     * been seen or the loop has ended.
     */
    private static class RecordItem extends SensorListItem {
        public final long timestamp;
        public final boolean dark;
        public final boolean active;
        public final boolean newDay;
        public boolean lastOfDay;

        public RecordItem(long timestamp, boolean isDark, boolean isActive, boolean newDay, boolean lastOfDay) {
            this.timestamp = timestamp;
            this.dark = isDark;
            this.active = isActive;
            this.newDay = newDay;
            this.lastOfDay = lastOfDay;
        }

        @Override
        public int getViewType() {
            return TYPE_ITEM;
        }

        public void setLastOfDay(boolean lastOfDay) {
            this.lastOfDay = lastOfDay;
        }
    }

    /**
     * Base for both row holders; getType reports the row kind the holder was built for.
     */
    public abstract static class ItemVH extends RecyclerView.ViewHolder {
        public ItemVH(View itemView) {
            super(itemView);
        }
        public abstract int getType();
    }

    private static class DateViewHolder extends ItemVH {
        public final TextView titleView;

        public DateViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(android.R.id.text1);
        }

        @Override
        public int getType() {
            return TYPE_TITLE;
        }
    }

    private static class RecordViewHolder extends ItemVH {
        public final TextView dateView, statusView;
        public final View topLine, bottomLine;

        public RecordViewHolder(View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.date);
            topLine = itemView.findViewById(R.id.line1);
            bottomLine = itemView.findViewById(R.id.line2);
            statusView = itemView.findViewById(R.id.status);
        }

        @Override
        public int getType() {
            return TYPE_ITEM;
        }
    }
}
