/*
 * Inflates the gateway control layout and lists the gateway's infrared remotes in a RecyclerView.
 * It also switches between a sub-device entry, an add-remote entry and a net state text. The inner
 * adapter holds the remote list, and setIrRemoteEnable and showIrCategoryDialog read its size, so
 * they reflect only data already passed to setRemoteListData. Row clicks, sub-device clicks and
 * category picks are passed to the OnViewListener when one is set. The category dialog is kept in
 * a field so that a new one, a pick or onDestroy dismisses it.
 */
package com.meizu.smarthome.component.control.gateway;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.auto.service.AutoService;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.biz.ir.IrResourceManager;
import com.meizu.smarthome.biz.ir.ui.dialog.IrCategoryDialog;
import com.meizu.smarthome.component.base.BaseControlComponent;
import com.meizu.smarthome.util.ToastUtils;
import com.meizu.smarthome.view.AppLinearLayoutManager;
import com.meizu.smarthome.view.AppRecyclerView;

import java.util.ArrayList;
import java.util.List;

@AutoService(IGatewayControlComponent.class)
public class GatewayControlComponent extends BaseControlComponent implements IGatewayControlComponent {
    private OnViewListener mListener;
    private TextView mTvDeviceName;
    private TextView mTvState;
    private TextView mTvNetState;
    private Button mBtnAddRc;
    private AppRecyclerView mRecyclerView;
    private ViewGroup mSubDevicesLayout;
    private ViewGroup mAddRemoteControlLayout;
    private View mBgNetState;
    private IrRemoteAdapter mAdapter;
    /**
     * The category dialog now showing, or null; there is at most one at a time.
     */
    private DialogFragment mIrCategoryDialog;

    public void dismissIrCategoryDialog() {
        if (mIrCategoryDialog != null) {
            // dismissAllowingStateLoss still works after the activity has saved its state, for
            // example during teardown. Clearing the field makes later calls do nothing.
            mIrCategoryDialog.dismissAllowingStateLoss();
            mIrCategoryDialog = null;
        }
    }

    @Override
    public void onCreate(Context context, ViewGroup container) {
        super.onCreate(context, container);

        // The inflater comes from the container's context, not from the context passed in.
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View root = inflater.inflate(R.layout.layout_device_control_gateway, container, true);
        mTvDeviceName = root.findViewById(R.id.tv_device_name);
        mTvState = root.findViewById(R.id.tv_state);
        mTvNetState = root.findViewById(R.id.tv_net_state);
        mBgNetState = root.findViewById(R.id.cv_net_state);
        mBtnAddRc = root.findViewById(R.id.btn_add_ir_rc);
        mRecyclerView = root.findViewById(R.id.rv_remote);
        mSubDevicesLayout = root.findViewById(R.id.v_sub_devices);
        mAddRemoteControlLayout = root.findViewById(R.id.v_add_remote_control);
        mAdapter = new IrRemoteAdapter();

        mRecyclerView.setLayoutManager(new AppLinearLayoutManager(context));
        mRecyclerView.setAdapter(mAdapter);
        mSubDevicesLayout.setOnClickListener((v) -> {
            if (mListener != null) {
                mListener.onSubDeviceClick();
            }
        });
        // The add button and the empty-list add entry open the same category dialog.
        mBtnAddRc.setOnClickListener((v) -> showIrCategoryDialog());
        mAddRemoteControlLayout.setOnClickListener((v) -> showIrCategoryDialog());
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed first so it does not outlive the component.
        dismissIrCategoryDialog();
        super.onDestroy();
    }

    @Override
    public void setDeviceName(String name) {
        mTvDeviceName.setText(name);
    }

    @Override
    public void setDeviceState(String state) {
        mTvState.setText(state);
    }

    @Override
    public void setEnable(boolean enable) {
        // Disabled parts are dimmed to half alpha. The adapter rebinds its rows with the new flag.
        mAddRemoteControlLayout.setEnabled(enable);
        mAddRemoteControlLayout.setAlpha(enable ? 1f : 0.5f);
        mSubDevicesLayout.setEnabled(enable);
        mSubDevicesLayout.setAlpha(enable ? 1f : 0.5f);
        mBtnAddRc.setEnabled(enable);
        mAdapter.setItemsEnabled(enable);
    }

    @Override
    public void setIrRemoteEnable(boolean enable) {
        if (enable) {
            // When enabled with an empty list, the add entry and net-state background show and the
            // add button hides. With one or more remotes it is the other way round. The sub-device
            // entry is hidden either way.
            boolean noRemotes = mAdapter.remotes.isEmpty();

            mBtnAddRc.setVisibility(noRemotes ? View.GONE : View.VISIBLE);
            mAddRemoteControlLayout.setVisibility(noRemotes ? View.VISIBLE : View.GONE);
            mBgNetState.setVisibility(noRemotes ? View.VISIBLE : View.GONE);
            mSubDevicesLayout.setVisibility(View.GONE);
        } else {
            mBtnAddRc.setVisibility(View.GONE);
            mAddRemoteControlLayout.setVisibility(View.GONE);
            mSubDevicesLayout.setVisibility(View.VISIBLE);
            mBgNetState.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setNetState(String netState) {
        mTvNetState.setText(netState);
    }

    @Override
    public void setOnViewListener(OnViewListener listener) {
        mListener = listener;
    }

    @Override
    public void setRemoteListData(List<DeviceInfo> remotes) {
        mAdapter.setData(remotes);
    }

    @Override
    public void setRemoteListVisible(boolean visible) {
        // These are the same views that setIrRemoteEnable toggles, so whichever of the two methods
        // runs last decides what is shown.
        mRecyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        mTvNetState.setVisibility(visible ? View.GONE : View.VISIBLE);
        mBgNetState.setVisibility(visible ? View.GONE : View.VISIBLE);
        mBtnAddRc.setVisibility(visible ? View.VISIBLE : View.GONE);
        mSubDevicesLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        mAddRemoteControlLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showErrorTip(int code) {
    }

    public void showIrCategoryDialog() {
        // The add flow is capped at 15 remotes: with 15 or more loaded, a toast is shown and no
        // dialog opens.
        if (mAdapter.remotes.size() >= 15) {
            ToastUtils.showToast(context, getString(R.string.txt_ir_remote_max_tip));
            return;
        }
        dismissIrCategoryDialog();
        // The dialog needs a FragmentManager, so it opens only when the context is a
        // FragmentActivity; otherwise the call does nothing.
        if (context instanceof FragmentActivity) {
            mIrCategoryDialog = IrCategoryDialog.show(((FragmentActivity) context).getSupportFragmentManager(),
                    (category) -> {
                        if (mListener != null) {
                            mListener.onIrCategoryClick(category);
                        }
                        // The listener gets the chosen category before the dialog closes.
                        dismissIrCategoryDialog();
                    });
        }
    }

    private class IrRemoteAdapter extends RecyclerView.Adapter<RemoteViewHolder> {
        /**
         * The list as handed to setData; its size is also read by the outer class for the empty
         * and limit checks.
         */
        private List<DeviceInfo> remotes = new ArrayList<>();
        /**
         * Starts true so rows bound before any setEnable call look enabled.
         */
        private boolean itemsEnabled = true;

        private IrRemoteAdapter() {
        }

        private void dispatchRemoteClick(DeviceInfo remote, View view) {
            if (mListener != null) {
                mListener.onIrRemoteClick(remote);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RemoteViewHolder holder, int position) {
            // Each bind sets a new click listener that holds this row's remote, so a recycled view
            // reports the item it now shows.
            final DeviceInfo remote = remotes.get(position);
            holder.remoteName.setText(remote.deviceName);
            holder.model.setText(remote.model);
            holder.room.setText(remote.room);
            // The row icon is chosen by device type through IrResourceManager.
            int icon = IrResourceManager.getRemoteIcon(remote.deviceType);
            holder.icon.setImageResource(icon);
            holder.itemView.setEnabled(itemsEnabled);
            holder.itemView.setAlpha(itemsEnabled ? 1f : 0.5f);
            holder.itemView.setOnClickListener((v) -> dispatchRemoteClick(remote, v));
        }

        @NonNull
        @Override
        public RemoteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.item_device_ir_remote, parent, false);
            return new RemoteViewHolder(itemView);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setItemsEnabled(boolean enabled) {
            this.itemsEnabled = enabled;
            // A full refresh rebinds every visible row, so each one picks up the new enabled state
            // and alpha.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return remotes.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setData(List<DeviceInfo> data) {
            // The list must not be null, because getItemCount and the outer size checks call
            // size() on it.
            this.remotes = data;
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the row's views once, when the row is created, so binding only sets their content.
     */
    private static class RemoteViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView room;
        private final TextView model;
        private final TextView remoteName;

        public RemoteViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            room = view.findViewById(R.id.tv_room);
            model = view.findViewById(R.id.tv_model);
            remoteName = view.findViewById(R.id.tv_remote_name);
        }
    }
}
