/*
 * Owns at most one active device and one upper-layer callback, and runs connect, write and
 * disconnect on that device, returning integer status codes. startCentral or startPeripheral
 * installs the device and wraps its events in a relay that looks up the registered callback at
 * event time, so registering before or after starting both work. Codes: 0 for success, -10009 for
 * no device, -10001 for the wrong role, -10002 when connect fails.
 */
package com.meizu.mlink.transport;

import com.meizu.mlink.transport.callback.ITransportCallback;

public class DeviceManager {
    private static final String TAG = "DeviceManager";
    public static final boolean DEBUG = true;

    private BaseDevice mDevice;
    private ITransportCallback mTransportCallback;
    /**
     * This role is applied to the device on each connect and defaults to peripheral.
     */
    private DeviceRole mRole = DeviceRole.ROLE_PERIPHERAL;

    private void initDevice(BaseDevice device, DeviceRole role) {
        mDevice = device;
        mDevice.setRole(role);

        // The relay reads mTransportCallback on each event, so unregisterDescription stops
        // delivery without touching the device.
        mDevice.setTransportCallback(new ITransportCallback() {
            @Override
            public void onAppDataAvailable(byte[] data) {
                if (mTransportCallback != null) {
                    mTransportCallback.onAppDataAvailable(data);
                }
            }

            @Override
            public void onTransferStateChanged(TransferState state) {
                if (mTransportCallback != null) {
                    mTransportCallback.onTransferStateChanged(state);
                }
            }

            @Override
            public void onConnectionStateChanged(int state) {
                notifyStateChanges(state);
            }

            @Override
            public void onErrorOccurred(int error) {
                if (mTransportCallback != null) {
                    mTransportCallback.onErrorOccurred(error);
                }
            }
        });
    }

    private void notifyStateChanges(int state) {
            if (mTransportCallback != null) {
                mTransportCallback.onConnectionStateChanged(state);
            }
    }

    public void clear(){
        if(mDevice == null){
            return;
        }
        mDevice.disconnect();
        // Unlike disconnect, this also drops the device so a later start call can install a new
        // one.
        mDevice = null;
    }

    public boolean registerDescription(ITransportCallback callback) {
        mTransportCallback = callback;
        return true;
    }

    public int connect() {
        if (mDevice == null) {
            return -10009;
        }
        String connectMessage = "connect " + mDevice.getAddress();
        String roleMessage = "device Role  " + mRole;
        // This overwrites the role initDevice set: after startCentral without
        // setRole(ROLE_CENTRAL), the device connects as a peripheral.
        mDevice.setRole(mRole);
        if (!mDevice.connect()) {
            return -10002;
        }
        return 0;
    }

    public void unregisterDescription() {
        mTransportCallback = null;
    }

    public void setRole(DeviceRole role) {
        mRole = role;
    }

    public void disconnect() {
        if (mDevice == null) {
            return;
        }
        mDevice.disconnect();
    }

    public boolean isCentral() {
        return mRole == DeviceRole.ROLE_CENTRAL;
    }


    public boolean isCentralStarted() {
        // Judged by the manager's role, not by the role stored on the device.
        return isCentral() && getDevice() != null;
    }
    public synchronized boolean startCentral(BaseDevice device) {
        if (device == null) {
            return false;
        }
        // A second call keeps the first device, ignores the new one, and still reports success.
        if (mDevice != null) {
            return true;
        }
        initDevice(device, DeviceRole.ROLE_CENTRAL);
        return true;
    }

    public synchronized int startPeripheral(BaseDevice device) {
        if (device == null) {
            return -10009;
        }
        // BaseDevice starts as ROLE_UNSET, so the caller must set the peripheral role on the
        // device before this call.
        if (device.mRole != DeviceRole.ROLE_PERIPHERAL) {
            return -10001;
        }
        if (mDevice != null) {
            String startedMessage = getClass().getSimpleName() + " - startPeripheral, already started";
            return 0;
        }
        initDevice(device, DeviceRole.ROLE_PERIPHERAL);
        return 0;
    }

    public int write(byte[] data, int priority) {
        if (mDevice == null) {
            return -10009;
        }
        // Returns the status from writePackage unchanged.
        return mDevice.writePackage(data, priority);
    }

    public BaseDevice getDevice() {
        return mDevice;
    }

}
