/*
 * Shows a bottom-sheet list of devices the user can pick as a gateway for the named device, and
 * reports the pick to a listener when the dialog is destroyed. show() packs the device name and
 * GatewayInfo list into the arguments, and onViewCreated reads them back and binds the views. It
 * then asks DeviceManager for all devices and keeps only connected, non-reset devices whose MAC is
 * in that list and that have a config. GatewayAdapter shows the kept devices and tracks one
 * selected row. Both buttons only dismiss; onDestroy reads the adapter's selection and passes its
 * mesh address and MAC, or -1 and an empty string, to the listener.
 */
package com.meizu.smarthome.dialog;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.espressif.blemesh.bean.GatewayInfo;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.GatewayManager;
import com.meizu.smarthome.manager.SmartOutletManager;
import com.meizu.smarthome.manager.SmartSwitchManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.view.AppRecyclerView;
import com.meizu.smarthome.view.BaseBottomSheetDialogFragment;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 选择网关
 */
public class ChooseGatewayDialog extends BaseBottomSheetDialogFragment {

    private static final String TAG = "SM_ChooseGatewayDialog2";
    private final LivedRef<ChooseGatewayDialog> mLiveRef = new LivedRef<>(this);
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_GATEWAY_INFO_LIST = "gateway_info_list";
    private String mDeviceName;
    private List<GatewayInfo> mGatewayInfoList;
    private GatewayAdapter mAdapter;
    private OnChooseGatewayListener mListener;
    /**
     * Set only in onDestroy from the selected device; -1 and the empty string mean no selection,
     * the same values the listener gets when nothing is picked.
     */
    private long mSelectedMeshAddress = -1;
    private String mSelectedMac = "";

    /**
     * Dismisses the dialog when the device name is empty or the gateway list is null or empty; a
     * missing arguments bundle is treated as an empty one, so it also ends in dismissal. Returns
     * true only when both values are usable, and that result gates the rest of setup.
     */
    private boolean initData() {
        final Bundle args = getArguments() == null ? new Bundle() : getArguments();
        mDeviceName = args.getString(KEY_DEVICE_NAME);
        mGatewayInfoList = args.getParcelableArrayList(KEY_GATEWAY_INFO_LIST);
        if (!TextUtils.isEmpty(mDeviceName) &&
                mGatewayInfoList != null && !mGatewayInfoList.isEmpty()) {
            return true;
        } else {
            dismissAllowingStateLoss();
        }
        return false;
    }

    private void initView(final View view) {
        TextView tvDevice = view.findViewById(R.id.tv_device_name);
        tvDevice.setText(mDeviceName);

        final AppRecyclerView rclChoose = view.findViewById(R.id.rcl_choose_list);
        rclChoose.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new GatewayAdapter();
        rclChoose.setAdapter(mAdapter);
        // Neither button reports a choice itself; dismissing leads to onDestroy, which sends
        // whatever row is selected at that moment.
        view.findViewById(R.id.btn_choose).setOnClickListener(v -> dismissAllowingStateLoss());
        view.findViewById(R.id.tv_skip).setOnClickListener(v -> dismissAllowingStateLoss());
    }

    private void initAsyncData() {
        DeviceManager.getAllDevices(mLiveRef.createOneshotAction1((dialog, deviceInfoList) -> {
            // With no dialog handed to the callback, the result is dropped and the adapter is not
            // touched.
            if (dialog == null) {
                return;
            }
            List<Pair<DeviceInfo, DeviceConfigBean>> gatewayList = new ArrayList<>();
            List<Pair<DeviceInfo, DeviceConfigBean>> switchList = new ArrayList<>();
            List<Pair<DeviceInfo, DeviceConfigBean>> outletList = new ArrayList<>();
            List<Pair<DeviceInfo, DeviceConfigBean>> otherList = new ArrayList<>();
            List<Pair<DeviceInfo, DeviceConfigBean>> allList = new ArrayList<>();
            // MACs of the passed-in gateways; a device is listed only if its status MAC is among
            // them.
            List<String> macList = mGatewayInfoList.stream().map(GatewayInfo::getMac).collect(Collectors.toList());
            for (final DeviceInfo deviceInfo : deviceInfoList) {
                // Devices without status, reset devices and disconnected devices are skipped, so
                // every listed row has connectState set.
                if (deviceInfo.status == null) {
                    continue;
                }
                if (deviceInfo.status.deviceReset) {
                    continue;
                }
                if (!deviceInfo.status.connectState) {
                    continue;
                }
                if (!macList.contains(deviceInfo.status.mac)) {
                    continue;
                }
                final DeviceConfigBean configBean =
                        DeviceConfigLoader.getByDeviceInfo(deviceInfo);
                // Devices with no config are logged and left out, because onBindViewHolder reads
                // the icon URL from the config.
                if (configBean == null) {
                    LogUtil.w(TAG, "gateway device info is null: " + deviceInfo.status.mac);
                    continue;
                }
                final String iotName = deviceInfo.iotName;
                Pair<DeviceInfo, DeviceConfigBean> pair = new Pair<>(deviceInfo, configBean);
                // Buckets give the final order gateways, switches, outlets, then the rest, keeping
                // DeviceManager's order inside each bucket; an outlet, a gateway and a switch come
                // out as gateway, switch, outlet.
                if (GatewayManager.isGateway(iotName)) {
                    gatewayList.add(pair);
                } else if (SmartSwitchManager.isSmartSwitch(deviceInfo.iotName)) {
                    switchList.add(pair);
                } else if (SmartOutletManager.isSmartOutlet(iotName)) {
                    outletList.add(pair);
                } else {
                    otherList.add(pair);
                }
            }
            allList.addAll(gatewayList);
            allList.addAll(switchList);
            allList.addAll(outletList);
            allList.addAll(otherList);
            // Replaces the whole list and redraws every row; selectedPosition is not reset, so it
            // keeps its index into the new list.
            mAdapter.setData(allList);
            mAdapter.notifyDataSetChanged();
        }));
    }

    /**
     * Creates and shows the dialog under TAG. The name and list travel in the arguments bundle
     * that initData reads, while the listener is held in a field.
     */
    public static DialogFragment show(FragmentManager fm, String deviceName,
                                      ArrayList<GatewayInfo> list,
                                      OnChooseGatewayListener listener) {
        final ChooseGatewayDialog dialog = new ChooseGatewayDialog();
        dialog.setOnChooseGatewayListener(listener);
        final Bundle args = new Bundle();
        args.putString(KEY_DEVICE_NAME, deviceName);
        args.putParcelableArrayList(KEY_GATEWAY_INFO_LIST, list);
        dialog.setArguments(args);
        dialog.show(fm, TAG);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_choose_gateway, container, false);
    }

    /**
     * With no adapter (initData failed), no valid selected row, or a selected device without
     * status, the listener gets -1 and an empty string and the method returns early. Otherwise it
     * gets the device's mesh address and MAC, and the listener is dropped so this instance does
     * not call it again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mListener != null) {
            DeviceInfo deviceInfo = mAdapter == null ? null : mAdapter.getSelectedDevice();
            if (deviceInfo == null) {
                mListener.onChooseGateway(-1, "");
                return;
            } else if (deviceInfo.status == null) {
                mListener.onChooseGateway(-1, "");
                return;
            } else {
                mSelectedMeshAddress = deviceInfo.status.meshAddress;
                mSelectedMac = deviceInfo.status.mac;
                mListener.onChooseGateway(mSelectedMeshAddress, mSelectedMac);
                mListener = null;
            }
        }
        mLiveRef.clear();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup runs only when initData accepted the arguments; otherwise the dialog is already
        // being dismissed and mAdapter stays null.
        if (initData()) {
            initView(view);
            initAsyncData();
        }
    }

    public void setOnChooseGatewayListener(OnChooseGatewayListener listener) {
        mListener = listener;
    }

    /**
     * Holds (device, config) pairs and one selected index; it also keeps every holder it creates
     * so a click can repaint the activated state of all of them.
     */
    private class GatewayAdapter extends MzRecyclerView.Adapter<DeviceViewHolder> {

        private List<Pair<DeviceInfo, DeviceConfigBean>> devices = new ArrayList<>();
        private final List<DeviceViewHolder> holders = new ArrayList<>();
        private int selectedPosition = -1;

        public GatewayAdapter() {
        }

        public void setData(List<Pair<DeviceInfo, DeviceConfigBean>> data) {
            this.devices = data;
        }

        /**
         * Returns null when the list is empty or the index is out of range, e.g. -1 before any row
         * is bound; otherwise the DeviceInfo of the selected row.
         */
        public DeviceInfo getSelectedDevice() {
            if (devices == null || devices.isEmpty()) {
                return null;
            }
            if (selectedPosition < 0 || selectedPosition > devices.size() - 1) {
                return null;
            }
            return devices.get(selectedPosition).first;
        }

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_switch_bind_device, parent, false);
            final DeviceViewHolder holder = new DeviceViewHolder(itemView);
            holders.add(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            final DeviceInfo device = devices.get(position).first;
            final DeviceConfigBean deviceConfig = devices.get(position).second;
            // A row is drawn enabled and labelled online only when its status says connected.
            final boolean isConnected = device.status != null && device.status.connectState;
            final String statusText =
                    isConnected ? getString(R.string.online) : getString(R.string.device_is_offline);
            holder.statusView.setText(statusText);
            holder.nameView.setText(device.deviceName);
            holder.roomView.setText(device.room);
            holder.itemView.setEnabled(isConnected);
            // With a URL the default icon is set as the error image before loading, so a failed
            // load falls back to it; without a URL the default is shown directly.
            if (deviceConfig.iconUrl != null) {
                holder.iconView.setErrorDrawableId(R.drawable.icon_device);
                holder.iconView.setImageURI(Uri.parse(deviceConfig.iconUrl));
            } else {
                holder.iconView.setImageResource(R.drawable.icon_device);
            }
            // The lambda captures the position at bind time; a click stores it and sets activated
            // on each tracked holder whose adapter position equals it, clearing the rest.
            holder.itemView.setOnClickListener(v -> {
                selectedPosition = position;
                for (int index = 0; index < holders.size(); index++) {
                    final DeviceViewHolder deviceViewHolder = holders.get(index);
                    deviceViewHolder.itemView.setActivated(
                            deviceViewHolder.getAdapterPosition() == selectedPosition);
                }
            });
            // The first row becomes the default selection when it is bound and nothing is selected
            // yet, so closing without a tap still reports the first device.
            if (position == 0 && selectedPosition == -1) {
                selectedPosition = 0;
            }
            holder.itemView.setActivated(position == selectedPosition);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }
    }

    private static class DeviceViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final TextView statusView;
        final TextView roomView;
        final RemoteUriImageView iconView;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_device_name);
            statusView = itemView.findViewById(R.id.tv_status);
            roomView = itemView.findViewById(R.id.tv_room);
            iconView = itemView.findViewById(R.id.icon);
        }
    }

    public interface OnChooseGatewayListener {
        void onChooseGateway(long meshAddress, String mac);
    }
}
