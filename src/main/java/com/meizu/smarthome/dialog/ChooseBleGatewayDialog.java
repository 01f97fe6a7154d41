/*
 * Bottom sheet that lists gateways for a device and hands back the chosen one, or null when the
 * user skips, through a listener. show passes the name and list as fragment arguments;
 * onViewCreated reads and checks them, then builds the list with the first gateway preselected.
 * The confirm button, the skip link and destruction all go through onChooseGateway, which calls
 * the listener and then drops it, so only the first of these outcomes is reported.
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

public class ChooseBleGatewayDialog extends BaseBottomSheetDialogFragment {

    private static final String TAG = "SM_ChooseGatewayDialog2";

    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_GATEWAY_INFO_LIST = "gateway_info_list";
    private final LivedRef<ChooseBleGatewayDialog> mLiveRef = new LivedRef<>(this);
    /**
     * Set to null after its first call, which is what keeps every later outcome silent.
     */
    private OnChooseGatewayListener mListener;
    private String mDeviceName;
    private List<GatewayInfo> mGatewayInfoList;
    private GatewayAdapter mAdapter;

    /**
     * No listener (a sheet the system recreated), a missing device name or an empty gateway list
     * closes the dialog and returns false. initView
     * is then skipped and mAdapter stays null, so onDestroy reports nothing and the listener is
     * never called.
     */
    private boolean initData() {
        // A missing arguments bundle is treated as empty, so both reads give null and the check
        // below fails.
        Bundle arg = getArguments() == null ? new Bundle() : getArguments();
        mDeviceName = arg.getString(KEY_DEVICE_NAME);
        mGatewayInfoList = arg.getParcelableArrayList(KEY_GATEWAY_INFO_LIST);
        if (mListener == null ||
                TextUtils.isEmpty(mDeviceName) ||
                mGatewayInfoList == null ||
                mGatewayInfoList.isEmpty()) {
            LogUtil.w(TAG, "invalid params : deviceName" + mDeviceName);
            dismissAllowingStateLoss();
            return false;
        }
        return true;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void initView(View rootView) {
        TextView deviceNameView = rootView.findViewById(R.id.tv_device_name);
        deviceNameView.setText(mDeviceName);

        AppRecyclerView appRecyclerView = rootView.findViewById(R.id.rcl_choose_list);
        appRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new GatewayAdapter();
        appRecyclerView.setAdapter(mAdapter);

        final Button chooseBtn = rootView.findViewById(R.id.btn_choose);
        // Reports first, then dismisses; the dismissal leads on to onDestroy, whose report is
        // dropped because the listener is already null.
        chooseBtn.setOnClickListener(v -> {
            onChooseGateway(mAdapter.getSelectedInfo());
            dismissAllowingStateLoss();
        });
        final TextView skipBtn = rootView.findViewById(R.id.tv_skip);
        // Skip reports null even when a gateway is selected.
        skipBtn.setOnClickListener(v -> {
            onChooseGateway(null);
            dismissAllowingStateLoss();
        });

        mAdapter.setData(mGatewayInfoList);
    }

    /**
     * Calls the listener at most once: clearing it means a later button press, skip or onDestroy
     * does nothing.
     */
    private void onChooseGateway(GatewayInfo info) {
        if (mListener != null) {
            mListener.onChooseGateway(info);
            mListener = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_choose_ble_gateway, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initData may dismiss the sheet and return false; the view is then left unbound.
        if (initData()) {
            initView(view);
        }
    }

    @Override
    public void onDestroy() {
        // Leaving without either button still reports the current selection. That is the first
        // gateway unless the user picked another. A sheet torn down only to be recreated (the
        // screen rotated) reports nothing.
        if (mAdapter != null && !requireActivity().isChangingConfigurations()) {
            onChooseGateway(mAdapter.getSelectedInfo());
        }
        mLiveRef.clear();
        super.onDestroy();
    }

    /**
     * Must be set before the sheet is shown; show does this before calling show(fragmentManager,
     * TAG).
     */
    public void setOnChooseGatewayListener(OnChooseGatewayListener listener) {
        this.mListener = listener;
    }

    /**
     * The device name and list travel as arguments. Pass a listener, a non-empty name and a
     * non-empty list, or the dialog closes at once without calling the listener.
     */
    public static DialogFragment show(
            FragmentManager fragmentManager,
            String deviceName,
            ArrayList<GatewayInfo> gatewayInfoList,
            OnChooseGatewayListener listener) {
        ChooseBleGatewayDialog dialog = new ChooseBleGatewayDialog();
        dialog.setOnChooseGatewayListener(listener);
        Bundle arg = new Bundle();
        arg.putString(KEY_DEVICE_NAME, deviceName);
        arg.putParcelableArrayList(KEY_GATEWAY_INFO_LIST, gatewayInfoList);
        dialog.setArguments(arg);
        dialog.show(fragmentManager, TAG);
        return dialog;
    }

    public interface OnChooseGatewayListener {
        void onChooseGateway(GatewayInfo gatewayInfo);
    }

    /**
     * Inner class, so it can read the fragment's strings; the selection is tracked by object
     * identity, not by position.
     */
    private class GatewayAdapter extends MzRecyclerView.Adapter<GatewayViewHolder> {
        private List<GatewayInfo> gatewayInfos = new ArrayList<>();
        /**
         * Null until setData receives a non-empty list; after that it points at an element of
         * gatewayInfos.
         */
        private GatewayInfo selectedInfo = null;

        public GatewayInfo getSelectedInfo() {
            return selectedInfo;
        }

        @NonNull
        @Override
        public GatewayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_choose_ble_gateway, parent, false);
            return new GatewayViewHolder(view);
        }

        @SuppressLint("RecyclerView")
        @Override
        public void onBindViewHolder(@NonNull GatewayViewHolder holder, int position) {
            GatewayInfo info = gatewayInfos.get(position);
            // Every row is labelled online; no status field of the item is read.
            holder.statusView.setText(
                    ChooseBleGatewayDialog.this.getString(R.string.online)
            );
            holder.deviceNameView.setText(info.getDeviceName());
            holder.roomView.setText(info.getRoom());

            holder.matterModeView.setVisibility(
                    info.isAccessMatterFabric() ? View.VISIBLE : View.GONE
            );

            String iconUrl = info.getIconUrl();
            // With a URL, the device icon appears only if loading fails; without one, the icon is
            // set directly.
            if (!TextUtils.isEmpty(iconUrl)) {
                holder.iconView.setErrorDrawableId(com.meizu.smarthome.R.drawable.icon_device);
                holder.iconView.setImageURI(Uri.parse(iconUrl));
            } else {
                holder.iconView.setImageResource(com.meizu.smarthome.R.drawable.icon_device);
            }

            // Compared with ==, so a row counts as selected only for the same object, not for an
            // equal copy.
            boolean isSelected = info == selectedInfo;
            holder.itemView.setActivated(isSelected);
            // The listener captures this row's item, so a click selects it and rebinds every row
            // to move the activated state.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NotifyDataSetChanged")
                @Override
                public void onClick(View v) {
                    selectedInfo = info;
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return gatewayInfos.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setData(List<GatewayInfo> gatewayInfos) {
            // Keeps the caller's list itself; here it is the non-empty list that initData checked.
            this.gatewayInfos = gatewayInfos;
            // Each call resets the selection to the first entry, so a three-gateway list starts
            // with index 0 selected; an empty or null list keeps the previous selection.
            if (gatewayInfos != null && !gatewayInfos.isEmpty()) {
                this.selectedInfo = this.gatewayInfos.get(0);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the row's subviews once per holder, so onBindViewHolder doesn't look them up on every
     * bind.
     */
    private static class GatewayViewHolder extends RecyclerView.ViewHolder {

        final RemoteUriImageView iconView;
        final TextView deviceNameView;
        final TextView statusView;
        final TextView roomView;
        final View matterModeView;

        public GatewayViewHolder(@NonNull View itemView) {
            super(itemView);
            deviceNameView = itemView.findViewById(R.id.tv_device_name);
            statusView = itemView.findViewById(R.id.tv_status);
            roomView = itemView.findViewById(R.id.tv_room);
            iconView = itemView.findViewById(R.id.icon);
            matterModeView = itemView.findViewById(R.id.v_matter_mode);
        }
    }
}
