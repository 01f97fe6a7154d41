/*
 * Shows a list of devices, each paired with its config, as rows with name, room, online/offline
 * status and an icon, and marks one row as activated. Callers hand over the list with setData,
 * pick the highlighted row with setSelectedPosition and get taps through OnItemClickListener,
 * which receives the row's position and DeviceInfo. Every holder created is also kept in a list
 * that callers can read back.
 */
package com.meizu.smarthome.adapter;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SwitchDeviceAdapter extends MzRecyclerView.Adapter<SwitchDeviceAdapter.Holder> {
    private final Context mContext;
    /**
     * NO_POSITION means no row is activated; the value is read only when rows are next bound, and
     * setSelectedPosition sends no change notification itself.
     */
    private int mSelectedPosition = RecyclerView.NO_POSITION;
    /**
     * Gets every holder onCreateViewHolder creates, in creation order; nothing ever removes one,
     * so recycled holders stay in it too.
     */
    private List<Holder> mViewHolderList = new ArrayList<>();
    private List<Pair<DeviceInfo,DeviceConfigBean>> mData = new ArrayList<>();


    public SwitchDeviceAdapter(Context context){
        mContext = context;
    }

    public List<Holder> getAllViewHolder() {
        return mViewHolderList;
    }

    public List<Pair<DeviceInfo,DeviceConfigBean>> getData() {
        return mData;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * A null list is ignored and the previous one kept; the given list is stored as is, and no
     * notification is sent, so the caller must trigger the rebind.
     */
    public void setData(List<Pair<DeviceInfo,DeviceConfigBean>> data) {
        if (data != null) {
            mData = data;
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    private OnItemClickListener mOnItemClickListener;

    public void setSelectedPosition(int selectedPosition) {
        mSelectedPosition = selectedPosition;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, DeviceInfo data);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView deviceName;
        final TextView status;
        final TextView room;
        final RemoteUriImageView icon;

        public Holder(View itemView) {
            super(itemView);
            deviceName = itemView.findViewById(R.id.tv_device_name);
            status = itemView.findViewById(R.id.tv_status);
            room = itemView.findViewById(R.id.tv_room);
            icon = itemView.findViewById(R.id.icon);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final Holder holder, int position) {
        DeviceInfo deviceInfo = mData.get(position).first;
        DeviceConfigBean deviceConfig = mData.get(position).second;
        String status;
        // A missing status counts as offline.
        if (deviceInfo.status != null && deviceInfo.status.connectState){
            status = mContext.getString(R.string.online);
        }else{
            status = mContext.getString(R.string.device_offline);
        }
        holder.status.setText(status);
        holder.deviceName.setText(deviceInfo.deviceName);
        holder.room.setText(deviceInfo.room);
        // With a URL the default device icon becomes the fallback for a failed load; without one
        // the default icon is shown directly.
        if(deviceConfig.iconUrl != null){
            holder.icon.setErrorDrawableId(R.drawable.icon_device);
            holder.icon.setImageURI(Uri.parse(deviceConfig.iconUrl));
        }else {
            holder.icon.setImageResource(R.drawable.icon_device);
        }
        // The DeviceInfo is looked up again when tapped, so the listener gets whatever sits at
        // this index in mData at click time.
        holder.itemView.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, position, mData.get(position).first);
            }
        });
        holder.itemView.setActivated(position == mSelectedPosition);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_switch_bind_device, parent, false);
        Holder holder = new Holder(view);
        mViewHolderList.add(holder);
        return holder;
    }
}
