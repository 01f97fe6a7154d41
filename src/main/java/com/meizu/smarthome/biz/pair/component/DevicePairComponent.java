/*
 * Drives the device-pairing screen: it inflates its layout into the container it is given, shows
 * the device name, status text and progress, and opens a cancel-confirm dialog, a Wi-Fi key input
 * or a BLE or Wi-Fi gateway chooser on request. Each dialog is kept in a field, so a repeat
 * request while it is showing is ignored and onDestroy can close it. onCreate must run before the
 * setters, because they use the views it looks up. A dialog request is dropped without notice when
 * the context is not the needed Activity type.
 */
package com.meizu.smarthome.biz.pair.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.auto.service.AutoService;
import com.meizu.smarthome.R;
import com.meizu.smarthome.component.base.BaseComponent;
import com.meizu.smarthome.dialog.ChooseBleGatewayDialog;
import com.meizu.smarthome.dialog.ChooseWifiGatewayDialog;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.iot.mesh.connect.data.GatewayInfo;
import com.meizu.smarthome.iot.wifi.pick.WifiKeyInputHelper;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * AutoService writes a ServiceLoader registration of this class under IDevicePairComponent.
 */
@AutoService(IDevicePairComponent.class)
public class DevicePairComponent extends BaseComponent implements IDevicePairComponent {
    private TextView      mDeviceNameView;
    private TextView      mStatusTextView;
    private ProgressBar   mProgressBar;
    private Dialog        mWifiInputDialog;
    private Dialog        mCancelPairDialog;
    private DialogFragment  mChooseBleGatewayDialog;
    private DialogFragment  mChooseWifiGatewayDialog;

    /**
     * Clearing the field after dismissing keeps a second call, such as from onDestroy, from
     * touching the same dialog again.
     */
    private void dismissCancelPairDialog() {
        if (mCancelPairDialog != null) {
            mCancelPairDialog.dismiss();
            mCancelPairDialog = null;
        }
    }

    private void dismissChooseGatewayDialog() {
        if (mChooseBleGatewayDialog != null) {
            // dismissAllowingStateLoss still works after the activity has saved its state, where
            // plain dismiss would throw IllegalStateException.
            mChooseBleGatewayDialog.dismissAllowingStateLoss();
            mChooseBleGatewayDialog = null;
        }

        if (mChooseWifiGatewayDialog != null) {
            mChooseWifiGatewayDialog.dismissAllowingStateLoss();
            mChooseWifiGatewayDialog = null;
        }
    }

    private void dismissWifiInputDialog() {
        if (mWifiInputDialog != null) {
            mWifiInputDialog.dismiss();
            mWifiInputDialog = null;
        }
    }

    @Override
    public void onCreate(Context context, ViewGroup container) {
        super.onCreate(context, container);
        // With attachToRoot set to true, inflate returns the container itself, so the lookups
        // below search the whole container.
        View root = LayoutInflater.from(context).inflate(R.layout.layout_component_device_pair, container, true);
        mDeviceNameView = (TextView) root.findViewById(R.id.device_type_name);
        mStatusTextView = (TextView) root.findViewById(R.id.progress_status);
        mProgressBar = (ProgressBar) root.findViewById(R.id.progress);
    }

    @Override
    public void onDestroy() {
        dismissWifiInputDialog();
        dismissCancelPairDialog();
        dismissChooseGatewayDialog();
        super.onDestroy();
    }

    @Override
    public void onPairStatusChange(@Nullable String status) {
        // A null status keeps the old text, while an empty string clears it.
        if (status != null) mStatusTextView.setText(status);
    }

    @Override
    public void onProgressChanged(int progress) {
        mProgressBar.setProgress(progress);
    }

    @Override
    public void setDeviceName(String deviceName) {
        mDeviceNameView.setText(deviceName);
    }

    @Override
    public void showCancelPairDialog(Action1<Boolean> listener) {
        // A request made while the dialog is showing is dropped, and its listener is never used; a
        // dialog that was closed but is still held gets replaced.
        if (mCancelPairDialog != null && mCancelPairDialog.isShowing()) return;

        mCancelPairDialog = ConfirmDialog.show(getContext(),
                getString(R.string.txt_mesh_pair_cancel),
                getString(R.string.txt_mesh_pair_cancel_tip),
                getString(R.string.giveup),
                listener);
    }

    @Override
    public void showWifiInputDialog(String title, String hint, WifiKeyInputHelper.OnWifiKeyInputListener listener) {
        if (mWifiInputDialog != null && mWifiInputDialog.isShowing()) {
            return;
        }

        Context context = getContext();
        // For any other context, nothing is shown and the field keeps its old value.
        if (context instanceof Activity) {
            mWifiInputDialog = WifiKeyInputHelper.requestInputWifiKeyInternal((Activity) context, title, hint, listener);
        }
    }

    @Override
    public void showChooseBleGatewayDialog(String title, List<GatewayInfo> gatewayInfoList, ChooseBleGatewayDialog.OnChooseGatewayListener listener) {
        // A DialogFragment reports on screen through isVisible, not isShowing.
        if (mChooseBleGatewayDialog != null && mChooseBleGatewayDialog.isVisible()) return;

        Context context = getContext();
        if (context instanceof FragmentActivity) {
            // The chooser gets its own ArrayList copy, so the caller's later changes do not reach
            // it; a null list throws NullPointerException here.
            mChooseBleGatewayDialog = ChooseBleGatewayDialog.show(((FragmentActivity) context).getSupportFragmentManager(), title, new ArrayList<>(gatewayInfoList), listener);
        }
    }

    @Override
    public void showChooseWifiGatewayDialog(String title, List<GatewayInfo> gatewayInfoList, ChooseWifiGatewayDialog.OnChooseGatewayListener listener) {
        if (mChooseWifiGatewayDialog != null && mChooseWifiGatewayDialog.isVisible()) return;

        Context context = getContext();
        if (context instanceof FragmentActivity) {
            mChooseWifiGatewayDialog = ChooseWifiGatewayDialog.show(((FragmentActivity) context).getSupportFragmentManager(), title, new ArrayList<>(gatewayInfoList), listener);
        }
    }
}
