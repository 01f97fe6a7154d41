// Stand-in for com.meizu.iot.sdk.lighting.NetConfigurer of the lighting device SDK: the Wi-Fi set-up of
// one device. It sends the NetConfigCmd through the proxy's DeviceControl, follows the device's WIFI_CONFIG
// replies (begin, intermediate states, password error, final result) and reports them to the
// NetConfigStateListener until it completes, is stopped or destroyed.
package com.meizu.iot.sdk.lighting;

import com.meizu.iot.sdk.IResponse;
import com.meizu.iot.sdk.MLog;
import com.meizu.iot.sdk.lighting.device.data.DeviceCmd;
import com.meizu.iot.sdk.lighting.device.data.DeviceCmdResponse;
import com.meizu.iot.sdk.lighting.device.data.LightConstants;

public class NetConfigurer implements LightingDeviceListener {
    private static final String TAG = "NetConfigurer";

    private final DeviceControl mDeviceControl;
    private final LightingDevice mDevice;
    private volatile NetConfigStateListener mListener;
    private volatile boolean mRunning;
    private int mState = DeviceCmdResponse.CmdHandleState.NULL_STATE;

    public NetConfigurer(DeviceControl deviceControl, LightingDevice device) {
        mDeviceControl = deviceControl;
        mDevice = device;
        mDeviceControl.addDeviceListener(this);
    }

    public void setListener(NetConfigStateListener listener) {
        mListener = listener;
    }

    /** Begins a set-up for ssid; the credentials follow with sendConfig. */
    public void start(String ssid) {
        MLog.d(TAG, "start " + ssid);
        begin();
    }

    /** Sends the full set-up: the device joins ssid and binds to the account pairCode names. */
    public void start(String ssid, String password, String pairCode) {
        sendConfig(mDevice, new CommandRequest(DeviceCmd.NetConfigCmd.newCmd(ssid, password, pairCode, null, null)), true);
    }

    /** Sends a NetConfigCmd; begin also starts a new set-up (state and begin callback). */
    public void sendConfig(LightingDevice device, CommandRequest request, boolean begin) {
        if (begin || !mRunning) {
            begin();
        }
        int resultCode = mDeviceControl.sendCommand(device, request);
        if (resultCode != 0) {
            complete(resultCode, "send config failed");
        }
    }

    /** No further callbacks for the running set-up. */
    public void stop() {
        mRunning = false;
    }

    public void destroy() {
        stop();
        mDeviceControl.removeDeviceListener(this);
        mListener = null;
    }

    private void begin() {
        synchronized (this) {
            mRunning = true;
            mState = DeviceCmdResponse.CmdHandleState.WIFI_CONFIG_BEGIN;
        }
        NetConfigStateListener listener = mListener;
        if (listener != null) {
            listener.onNetConfigBegin(mDevice);
        }
    }

    private void complete(int errorCode, String message) {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        NetConfigStateListener listener = mListener;
        if (listener != null) {
            listener.onNetConfigComplete(mDevice, errorCode, message);
        }
    }

    @Override
    public void onConnectError(LightingDevice device, int errCode, String errMsg) {
        complete(errCode, errMsg);
    }

    @Override
    public void onControlResponse(LightingDevice device, IResponse response) {
        if (!mRunning || !(response instanceof DeviceCmdResponse)) {
            return;
        }
        DeviceCmdResponse reply = (DeviceCmdResponse) response;
        if (reply.cmd_t != LightConstants.CmdType.WIFI_CONFIG) {
            return;
        }
        if (reply.isNetConfigPasswordErr()) {
            complete(reply.getCode(), reply.getMessage());
        } else if (reply.isIntermediaryNetConfigResp(DeviceStatus.get(mDevice))) {
            int newState = reply.isNetConfigBeginning() ? DeviceCmdResponse.CmdHandleState.WIFI_CONFIG_BEGIN : reply.state;
            int oldState;
            synchronized (this) {
                oldState = mState;
                mState = newState;
            }
            NetConfigStateListener listener = mListener;
            if (listener != null && oldState != newState) {
                listener.onNetConfigStateChange(mDevice, oldState, newState, reply.getMessage());
            }
        } else {
            complete(reply.isSuccess() ? 0 : reply.getCode(), reply.getMessage());
        }
    }
}
