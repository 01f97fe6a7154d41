// Stand-in for com.meizu.iot.sdk.lighting.DeviceControl of the lighting device SDK: the link side of one
// LightingDeviceProxy. It connects and writes through the MLink manager, takes the manager's events while
// its proxy is the one in use (accept), parses the device's JSON replies, keeps the device status and
// hands replies, connection changes and errors to the device listeners. No command of the SDK supports
// cloud control (BaseCmd.hasCouldCtrl is false), so commands always go over the link.
package com.meizu.iot.sdk.lighting;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.meizu.iot.sdk.MLog;
import com.meizu.iot.sdk.lighting.device.data.DeviceCmdResponse;
import com.meizu.iot.sdk.lighting.device.data.LightConstants;
import com.meizu.mlink.sdk.MLinkManager;
import com.meizu.mlink.sdk.MLinkStateListener;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DeviceControl implements MLinkStateListener {
    private static final String TAG = "DeviceControl";

    private final MLinkManager mMLinkManager;
    private final Set<LightingDeviceListener> mListeners = new CopyOnWriteArraySet<>();
    private volatile LightingDevice mDevice;
    private volatile boolean mCloudCtrl;

    public DeviceControl(MLinkManager mLinkManager) {
        mMLinkManager = mLinkManager;
    }

    /** Makes this control the receiver of the manager's events (the proxy just looked up). */
    public void accept() {
        mMLinkManager.setListener(this);
    }

    public void addDeviceListener(LightingDeviceListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void removeDeviceListener(LightingDeviceListener listener) {
        mListeners.remove(listener);
    }

    public void connect(LightingDevice device) {
        mDevice = device;
        mMLinkManager.startCentral(device.getId(), this);
    }

    public void disconnect(LightingDevice device) {
        mMLinkManager.disconnect(device.getId());
    }

    public boolean isConnected(LightingDevice device) {
        return mMLinkManager.isDeviceConnected(device.getId());
    }

    public boolean isCloudCtrl() {
        return mCloudCtrl;
    }

    public void setCloudCtrl(boolean cloudCtrl) {
        mCloudCtrl = cloudCtrl;
    }

    /**
     * Writes the command to the device; returns the link's result code (0 = written). A failed write
     * reaches the listeners as a reply carrying that code.
     */
    public int sendCommand(LightingDevice device, CommandRequest request) {
        mDevice = device;
        int resultCode = mMLinkManager.write(device.getId(), request.toBytes());
        MLog.d(TAG, "sendCommand " + request.getCmdType() + " -> " + resultCode);
        if (resultCode != 0) {
            DeviceCmdResponse response = DeviceCmdResponse.create(request.getCmdType(), resultCode, "write failed");
            mListeners.forEach(listener -> listener.onControlResponse(device, response));
        }
        return resultCode;
    }

    public void destroy() {
        mListeners.clear();
        mMLinkManager.removeListener(this);
    }

    @Override
    public void onMLinkServiceAvailable(boolean available) {
        // The SDK's own listener slot is taken while a proxy is in use: pass the news on.
        try {
            LightingSDK.getDefault().onMLinkServiceAvailable(available);
        } catch (IllegalStateException e) {
            MLog.w(TAG, "service availability without an SDK: " + available);
        }
    }

    @Override
    public void onAvailable(boolean available, String flag) {
        LightingDevice device = mDevice;
        MLog.d(TAG, "onAvailable " + available + " " + flag);
        mListeners.forEach(listener -> listener.onConnectStateChange(device, available));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        LightingDevice device = mDevice;
        mListeners.forEach(listener -> listener.onConnectError(device, errorCode, errorMsg));
    }

    @Override
    public void onGetData(byte[] data) {
        if (data == null) {
            return;
        }
        DeviceCmdResponse response;
        try {
            response = new Gson().fromJson(new String(data, StandardCharsets.UTF_8), DeviceCmdResponse.class);
        } catch (JsonParseException e) {
            MLog.w(TAG, "not a device reply: " + e.getMessage());
            return;
        }
        if (response == null) {
            return;
        }
        LightingDevice device = mDevice;
        if (response.cmd_t == LightConstants.CmdType.DEVICE_STATUS && device != null) {
            DeviceStatus.get(device).update(response);
        }
        mListeners.forEach(listener -> listener.onControlResponse(device, response));
    }

    @Override
    public void onWriteProgress(int progress) {
    }
}
