/*
 * Shows a bottom sheet that lists gateways for the named device, with a leading row meaning no
 * gateway, and reports the choice once to the listener passed to show. GatewayAdapter holds the
 * current selection. The Choose button only dismisses, and onDestroy then hands the adapter's
 * selection to onChooseGateway, while Cancel reports null first. onChooseGateway clears the
 * listener after calling it, so whichever path runs first decides the result and the other becomes
 * a no-op. A sheet that fails validation never creates the adapter and therefore reports nothing.
 */
package com.meizu.smarthome.dialog;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.iot.mesh.connect.data.GatewayInfo;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.view.AppRecyclerView;
import com.meizu.smarthome.view.BaseBottomSheetDialogFragment;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ChooseWifiGatewayDialog extends BaseBottomSheetDialogFragment {
    private static final String TAG = "SM_ChooseGatewayDialog2";
    private final LivedRef<ChooseWifiGatewayDialog> mLiveRef = new LivedRef<>(this);
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_GATEWAY_INFO_LIST = "gateway_info_list";
    /**
     * Set only through setOnChooseGatewayListener and not saved in the arguments; nulled after the
     * first report.
     */
    private OnChooseGatewayListener mListener;
    private String mDeviceName;
    private List<GatewayInfo> mGatewayInfoList;
    private GatewayAdapter mAdapter;

    private boolean initData() {
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        mDeviceName = args.getString(KEY_DEVICE_NAME);
        mGatewayInfoList = args.getParcelableArrayList(KEY_GATEWAY_INFO_LIST);
        // A listener (a sheet the system recreated has none), a name and at least one gateway are
        // required. Otherwise the sheet closes with no adapter, so onDestroy reports nothing.
        if (mListener == null || TextUtils.isEmpty(mDeviceName) || mGatewayInfoList == null || mGatewayInfoList.isEmpty()) {
            LogUtil.w(TAG, "invalid params : deviceName" + mDeviceName);
            dismissAllowingStateLoss();
            return false;
        }
        return true;
    }

    private void initView(View view) {
        TextView tvDeviceName = view.findViewById(R.id.tv_device_name);
        tvDeviceName.setText(mDeviceName);
        Button btnChoose;
        TextView tvCancel;
        AppRecyclerView recyclerView = view.findViewById(R.id.rcl_choose_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter = new GatewayAdapter());

        // Choose just closes the sheet; the selection is delivered from onDestroy.
        btnChoose = (Button) view.findViewById(R.id.btn_choose);
        btnChoose.setOnClickListener((v) -> dismissAllowingStateLoss());
        tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        // Cancel reports null at once and clears the listener, so the later report from onDestroy
        // does nothing, whichever row was highlighted.
        tvCancel.setOnClickListener((v) -> {
            onChooseGateway(null);
            dismissAllowingStateLoss();
        });
        // The adapter keeps this list reference rather than a copy.
        mAdapter.setData(mGatewayInfoList);
    }

    /**
     * Calls the listener at most once: after the first call the listener is nulled, so later calls
     * are ignored.
     */
    private void onChooseGateway(GatewayInfo selectedGateway) {
        if (mListener != null) {
            mListener.onChooseGateway(selectedGateway);
            mListener = null;
        }
    }

    /**
     * The listener goes straight onto the instance; only the device name and the gateway list
     * travel in the arguments.
     */
    public static DialogFragment show(FragmentManager fm, String deviceName, ArrayList<GatewayInfo> gatewayInfoList, OnChooseGatewayListener listener) {
        ChooseWifiGatewayDialog dialog = new ChooseWifiGatewayDialog();
        dialog.setOnChooseGatewayListener(listener);
        Bundle params = new Bundle();
        params.putString(KEY_DEVICE_NAME, deviceName);
        params.putParcelableArrayList(KEY_GATEWAY_INFO_LIST, gatewayInfoList);
        dialog.setArguments(params);
        dialog.show(fm, TAG);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_choose_wifi_gateway, container, false);
    }

    @Override
    public void onDestroy() {
        // A sheet torn down only to be recreated (the screen rotated) reports nothing.
        if (mAdapter != null && !requireActivity().isChangingConfigurations()) {
            onChooseGateway(mAdapter.getSelectedGateway());
        }
        mLiveRef.clear();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (initData()) {
            initView(view);
        }
    }

    public void setOnChooseGatewayListener(OnChooseGatewayListener listener) {
        mListener = listener;
    }

    public interface OnChooseGatewayListener {
        void onChooseGateway(GatewayInfo gatewayInfo);
    }

    /**
     * Row 0 is the default entry standing for no gateway, and rows 1 to n map to gatewayInfos
     * entries 0 to n-1. selectedGateway is null while the default row is chosen, which is also the
     * starting state.
     */
    private class GatewayAdapter extends MzRecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<GatewayInfo> gatewayInfos = new ArrayList<>();
        private GatewayInfo selectedGateway = null;

        /**
         * Records the clicked gateway and rebinds every row, so only its row stays activated.
         */
        private void onItemClick(GatewayInfo gatewayInfo, View selected) {
            selectedGateway = gatewayInfo;
            notifyDataSetChanged();
        }

        @Nullable
        public GatewayInfo getSelectedGateway() {
            return selectedGateway;
        }

        @Override
        public int getItemCount() {
            // One extra row for the default entry; with n gateways there are n + 1 rows.
            return gatewayInfos.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 1 : 2; //1=DEFAULT,2=GATEWAY
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
            // Shifts to list indexing; for the default row this gives -1, which that branch never
            // uses.
            pos = pos - 1;
            if (holder instanceof GatewayViewHolder) {
                GatewayViewHolder viewHolder = (GatewayViewHolder) holder;
                GatewayInfo info = gatewayInfos.get(pos);
                viewHolder.deviceNameView.setText(info.getDeviceName());
                viewHolder.roomView.setText(info.getRoom());
                viewHolder.matterModeView.setVisibility(info.isAccessMatterFabric() ? View.VISIBLE : View.GONE);
                String iconUrl = info.getIconUrl();
                if (!TextUtils.isEmpty(iconUrl)) {
                    // The error drawable is registered before the URI is set; with no URL, the
                    // same icon is set directly.
                    viewHolder.iconView.setErrorDrawableId(R.drawable.icon_device);
                    viewHolder.iconView.setImageURI(Uri.parse(iconUrl));
                } else {
                    viewHolder.iconView.setImageResource(R.drawable.icon_device);
                }
                // Compares by identity, so only the exact GatewayInfo object stored by onItemClick
                // is highlighted.
                viewHolder.itemView.setActivated(info == selectedGateway);
                viewHolder.itemView.setOnClickListener((v) -> onItemClick(info, v));
            } else if (holder instanceof DefaultViewHolder) {
                DefaultViewHolder viewHolder = (DefaultViewHolder) holder;
                // Activated while nothing is selected; clicking it clears the selection, so null
                // is what onDestroy reports.
                viewHolder.itemView.setActivated(selectedGateway == null);
                viewHolder.itemView.setOnClickListener((v) -> {
                    selectedGateway = null;
                    notifyDataSetChanged();
                });
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View defaultItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_default_wifi, parent, false);
                return new DefaultViewHolder(defaultItem);
            } else {
                View gatewayItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choose_wifi_gateway, parent, false);
                return new GatewayViewHolder(gatewayItem);
            }
        }

        /**
         * Replaces the list reference and redraws all rows; a selection taken from the old list
         * stays in selectedGateway.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void setData(List<GatewayInfo> gatewayInfos) {
            this.gatewayInfos = gatewayInfos;
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the row's views once, when the holder is created, so binding only fills them.
     */
    private static class GatewayViewHolder extends RecyclerView.ViewHolder {

        final TextView deviceNameView;
        final TextView roomView;
        final RemoteUriImageView iconView;
        final View matterModeView;

        public GatewayViewHolder(View view) {
            super(view);
            deviceNameView = view.findViewById(R.id.tv_device_name);
            roomView = view.findViewById(R.id.tv_room);
            iconView = view.findViewById(R.id.icon);
            matterModeView = view.findViewById(R.id.v_matter_mode);
        }
    }

    /**
     * The default row has no dynamic content; only its activated state and its click handler are
     * set at bind time.
     */
    private static class DefaultViewHolder extends RecyclerView.ViewHolder {
        public DefaultViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
