/*
 * Builds a gateway device's control panel: it inflates the layout, wires two tappable rows, and
 * shows the device name, a status line and a signal line. The base container's device-info,
 * device-status and network callbacks all lead into updateDeviceUiState. That method derives one
 * enabled flag and two text lines from network availability, reset state and online state. The
 * view fields are assigned in onCreateView, so the callbacks that write to them rely on it having
 * run.
 */
package com.meizu.smarthome.component.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.gateway.SubDeviceListActivity;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.NetInfo;
import com.meizu.smarthome.component.base.BaseControlContainer;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.NetWorkUtil;

public class GatewayContainer extends BaseControlContainer  implements View.OnClickListener{

    private TextView mTvDeviceName;
    private TextView mTvStatus;
    private TextView mTvNetStatus;
    private ViewGroup mAddRemoteControlLayout;
    private ViewGroup mSubDevicesLayout;

    /**
     * A disabled row stops delivering clicks to onClick and is drawn at half opacity.
     */
    private void setDeviceEnable(boolean enable){
        mAddRemoteControlLayout.setEnabled(enable);
        mSubDevicesLayout.setEnabled(enable);
        mAddRemoteControlLayout.setAlpha(enable ? 1 : 0.5f);
        mSubDevicesLayout.setAlpha(enable ? 1: 0.5f);
    }



    /**
     * Precedence is: no phone network, then reset, then offline, and only the online branch reads
     * netInfo. A null status or context disables the rows but leaves both texts as they were.
     */
    private void updateDeviceUiState(Context context, DeviceStatus deviceStatus){
        if (deviceStatus==null||context==null){
            setDeviceEnable(false);
            return;
        }
        boolean isNetworkOn=NetWorkUtil.isNetworkAvailable(context.getApplicationContext());
        boolean deviceReset=deviceStatus.deviceReset;
        boolean deviceOnline=deviceStatus.connectState;
        // Example: network on and device online but reset gives false, so both rows are disabled.
        setDeviceEnable(isNetworkOn&&deviceOnline&&!deviceReset);

        String deviceStatusText;
        // This placeholder stays unless the device is online.
        String netStatusText = "- - -";
        if (!isNetworkOn){
            deviceStatusText=context.getString(R.string.mobile_no_network);
        }
        else if (deviceReset){
            deviceStatusText=context.getString(R.string.device_reset_state);
        }
        else if (!deviceOnline){
            deviceStatusText=context.getString(R.string.device_is_offline);
        }
        else {
            NetInfo netInfo=deviceStatus.netInfo;
            // Type 0 is the wireless case in the switch below, and only it is graded by RSSI. Any
            // other type is reported as good.
            if (netInfo.getNetType()==0){
                int netRssi=netInfo.getWifiRssi();
                netStatusText = parseNetStatus(getActivity(), netRssi);
            }
            else{
                // 网络良好
                netStatusText = context.getString(R.string.txt_good_network);
            }
            String netTypeText;
            int NetType = netInfo.getNetType();
            // Types other than 0 and 1 fall through to the literal "UNKNOWN".
            switch (NetType){
                case 0:
                    netTypeText=context.getString(R.string.txt_wireless);
                    break;
                case 1:
                    netTypeText=context.getString(R.string.txt_wired);
                    break;
                default:
                    netTypeText="UNKNOWN";
                    break;
            }
            // Example: online over a wired link gives the online string, a full-width bar, then
            // the wired string.
            deviceStatusText = context.getString(R.string.device_is_online) + "｜" + netTypeText;
        }
        mTvStatus.setText(deviceStatusText);
        mTvNetStatus.setText(netStatusText);
    }

    @Override
    public void onClick(View view) {
        // Compares identity with the stored row views, so only those two rows react.
        if (view == mAddRemoteControlLayout) {
            Toast.makeText(view.getContext(), "暂未开发", Toast.LENGTH_SHORT).show();
        } else if (view == mSubDevicesLayout) {
            // Passes mDeviceId so the list opens for this gateway.
            ActivityJumpUtils.startActivitySafely(getActivity(),
                    SubDeviceListActivity.makeIntent(getActivity(), mDeviceId));
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater inflater=LayoutInflater.from(parent.getContext());
        // With attachToRoot true, inflate returns the parent itself, so the lookups below search
        // the whole parent.
        ViewGroup viewGroup=(ViewGroup) inflater.inflate(R.layout.layout_device_control_gateway,parent,true);

        mTvDeviceName=viewGroup.findViewById(R.id.tv_device_name);
        mTvStatus=viewGroup.findViewById(R.id.tv_status);
        mTvNetStatus=viewGroup.findViewById(R.id.tv_net_status);
        mAddRemoteControlLayout=viewGroup.findViewById(R.id.rl_add_remote_control);
        mSubDevicesLayout=viewGroup.findViewById(R.id.v_sub_devices);
        mAddRemoteControlLayout.setOnClickListener(this);
        mSubDevicesLayout.setOnClickListener(this);

        // A one-shot fetch fills the status as soon as the view is created. A null result leaves
        // the texts and enabled state untouched.
        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((context, deviceInfo) -> {
            if (deviceInfo!=null){
                DeviceStatus deviceStatus=deviceInfo.status;
                updateDeviceUiState(context,deviceStatus);
            }
        }));
        return viewGroup;
    }

    @Override
    protected void onDeviceInfoLoaded(Context context) {
        if (mDeviceInfo==null){
            return;
        }
        String deviceName=mDeviceInfo.deviceName;
        mTvDeviceName.setText(deviceName);
    }


    @Override
    protected void onDeviceStatusLoaded(Context context) {
        //isNetworkOn-isOnline-deviceReset-isWlan-signalStatus
        updateDeviceUiState(context,mDeviceStatus);
    }
    @Override
    protected void onNetworkChanged() {
        // If getActivity() returns null, updateDeviceUiState takes its null branch and disables
        // the rows.
        updateDeviceUiState(getActivity(),mDeviceStatus);
    }

    public String parseNetStatus(Context context, int rssi){
        String netStatus;
        // The boundary is exclusive: -75 counts as good and -76 as poor.
        if (rssi < -75) {
            // 网络较差
            netStatus = context.getString(R.string.txt_poor_network);
        } else {
            // 网络良好
            netStatus = context.getString(R.string.txt_good_network);
        }
        return netStatus;
    }

}
