/*
 * Manages one BLE mesh link to a provisioned node and the messages sent over it.
 * connectByAddress() takes the App and Network from MeshNetworkManager, then either reuses a
 * pooled BLE device or scans for it. realConnect() then opens a MeshGattClient; its service
 * discovery supplies the messenger and starts a first property read. The senders stamp each
 * message with the App and a Node built from the current MAC and mesh address, set the dispatcher
 * callback, and post the message. stopConnect() tears the link down and clears that state.
 */
package com.meizu.smarthome.iot.mesh.connect;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.espressif.blemesh.client.IMeshMessenger;
import com.espressif.blemesh.client.MeshGattClient;
import com.espressif.blemesh.client.callback.MeshGattCallback;
import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Network;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.MeshMessage;
import com.meizu.smarthome.ble.callback.IConnectCallback;
import com.meizu.smarthome.ble.connect.BleConnectDevice;
import com.meizu.smarthome.ble.connect.BleConnectionPool;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.iot.common.IMeshConnectCallback;
import com.meizu.smarthome.iot.common.IMzScanCallback;
import com.meizu.smarthome.iot.mesh.MeshNetworkManager;
import com.meizu.smarthome.iot.mesh.connect.message.WelnoNexDevicesResetMessage;
import com.meizu.smarthome.iot.mesh.connect.message.WelnonexManufacturerPropertyGetAll;
import com.meizu.smarthome.iot.mesh.connect.message.WelnonexManufacturerPropertyGetDynamic;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropGetManufacturerMessage;
import com.meizu.smarthome.iot.mesh.connect.parser.CusMessageDispatcher;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IParseCallback;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IPropertyCallback;
import com.meizu.smarthome.iot.mesh.connect.prop.MeshDeviceProperty;
import com.meizu.smarthome.iot.scan.MzBleScanner;
import com.meizu.smarthome.util.LogUtil;

import java.util.List;

public class MeshConnection {
    private static final String TAG = "IOT_" + MeshConnection.class.getSimpleName();

    private String mCurMac;
    private long mCurMeshAddress;
    private MeshGattClient mMeshClient;
    private IMeshMessenger mMessenger;
    private App mApp;
    private Network mNetwork;
    private CusMessageDispatcher mMessageDispatcher;
    /**
     * Becomes true on the first property reply after service discovery. It goes back to false on
     * disconnect, connect failure, stopConnect() or a new connectByAddress(), and it decides
     * whether a reply is reported as success or as a property change.
     */
    private boolean mConnected;

    private MeshConnection() {}

    /**
     * Lazy holder singleton: the instance is created when InstanceHolder is first loaded, and the
     * channel classes all reach the connection through it.
     */
    public static MeshConnection get() {
        return MeshConnection.InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final MeshConnection instance = new MeshConnection();
    }

    public void connectByAddress(final String mac, long meshAddress, final IMeshConnectCallback connectCallback) {
        // MeshNetworkManager.init() must have run first, otherwise these are null; realConnect()
        // reads mApp's unicast address.
        mApp = MeshNetworkManager.getApp();
        mNetwork = MeshNetworkManager.getNetwork();
        mConnected = false;
        mCurMac = mac;
        mCurMeshAddress = meshAddress;

        // A device already in the BLE connection pool is connected directly, skipping the scan.
        BleConnectDevice bleDevice = BleConnectionPool.find(mac);
        if (bleDevice != null) {
            LogUtil.i(TAG, "connect from ble cache.");
            BluetoothDevice device = bleDevice.getGatt().getDevice();
            realConnect(device, connectCallback);
            return;
        }

        LogUtil.i(TAG, "startScanForProvisionedDevices.");
        MzIot.startScanForProvisionedDevices(this, new IMzScanCallback() {
            @Override
            public void onProvisionedDevicesFound(List<BluetoothDevice> result, boolean isReset) {
                // A device reported as reset fails with the second flag true, while the timeout
                // path below passes false.
                if (isReset) {
                    if (connectCallback != null) {
                        connectCallback.onConnectFailure("device reset.", true);
                    }
                    return;
                }

                // An empty list only logs a warning and returns, with no callback. Otherwise the
                // first device found is used.
                if (result.isEmpty()) {
                    LogUtil.w(TAG, "scan provisioned devices size error.");
                    return;
                }

                realConnect(result.get(0), connectCallback);
            }

            @Override
            public void onTimeout() {
                LogUtil.w(TAG, "scan timeout");
                if (connectCallback != null) {
                    connectCallback.onConnectFailure("device not found.", false);
                }
            }
        }, mac);
    }

    @SuppressLint("MissingPermission")
    private void realConnect(BluetoothDevice device, final IMeshConnectCallback connectCallback) {
        LogUtil.i(TAG, "realConnect: " + device.getAddress());
        final String deviceName = device.getName();
        // A new dispatcher and client are made on each connect, so callbacks set on an earlier
        // link's dispatcher are not carried over.
        mMessageDispatcher = new CusMessageDispatcher();
        mMeshClient = new MeshGattClient(mMessageDispatcher);

        mMeshClient.setDevice(device);
        mMeshClient.setAppAddr(mApp.getUnicastAddr());

        mMeshClient.setMeshCallback(new MeshGattCallback() {
            @Override
            public void onDiscoverNodeServiceResult(int status, IMeshMessenger messenger) {
                LogUtil.d(TAG, "onDiscoverNodeServiceResult " + status);
                // Only status 0 goes on. For any other status no messenger is kept, the connection
                // is stopped and the caller is notified of the failure.
                if (status == 0) {
                    mMessenger = messenger;
                    mMessenger.setNetwork(mNetwork);

                    getMeshDeviceProperty(deviceName, new IPropertyCallback() {
                        @Override
                        public void onGetMeshDeviceProp(MeshDeviceProperty prop) {
                            // The first reply after connecting reports success, or failure if the
                            // property is null. Later replies are passed on as property changes,
                            // and null ones are dropped.
                            if (!mConnected) {
                                mConnected = true;

                                if (connectCallback != null) {
                                    if (prop != null) {
                                        connectCallback.onConnectSuccess(prop);
                                    } else {
                                        connectCallback.onConnectFailure("get property is null.", false);
                                    }
                                }
                            } else {
                                if (connectCallback != null && prop != null) {
                                    connectCallback.onPropertyChange(prop);
                                }
                            }
                        }
                    });
                } else {
                    stopConnect();
                    if (connectCallback != null) {
                        connectCallback.onConnectFailure("discover service failed.", false);
                    }
                }
            }
        });

        // 开启连接
        mMeshClient.connect(true, new IConnectCallback() {
            // The outcome of connecting is reported from service discovery above, so this stays
            // empty.
            @Override
            public void onConnectSuccess(BleConnectDevice device) {

            }

            @Override
            public void onDisconnect(boolean isActive) {
                mConnected = false;

                if (connectCallback != null) {
                    connectCallback.onDisconnect();
                }
            }

            @Override
            public void onConnectFailure(String reason) {
                mConnected = false;

                if (connectCallback != null) {
                    connectCallback.onConnectFailure(reason, false);
                }
            }
        });
    }

    /**
     * Builds a new Node on each call from the stored MAC and mesh address, using the MAC as its
     * name and one element.
     */
    private Node getConnectedNode() {
        Node node = new Node();
        node.setMac(mCurMac);
        node.setName(mCurMac);
        node.setUnicastAddress(mCurMeshAddress);
        node.setElementCount(1);
        return node;
    }

    /**
     * Models "21JD" and "T21JD" request all manufacturer properties. Any other name, a null one
     * included, requests only the dynamic ones. Nothing is sent while there is no messenger.
     */
    private void getMeshDeviceProperty(String deviceModel, @Nullable IPropertyCallback callback) {
        if (null != mMessenger) {
            Node node = getConnectedNode();
            WelnoNexUserPropGetManufacturerMessage medm = null;

            if ("21JD".equals(deviceModel) || "T21JD".equals(deviceModel)) {
                medm = new WelnonexManufacturerPropertyGetAll(mApp, node);
            } else {
                medm = new WelnonexManufacturerPropertyGetDynamic(mApp, node);
            }

            // 指定专用回调解析本质的 MeshDeviceProperty
            mMessageDispatcher.setCallback(callback);
            mMessenger.postMessage(medm);
        }
    }

    /**
     * Requests all manufacturer properties whatever the model, setting the callback on the
     * dispatcher before posting.
     */
    public void getMeshDeviceManufacturerProperty(@Nullable IPropertyCallback callback) {
        if (null != mMessenger) {
            Node node = getConnectedNode();
            WelnonexManufacturerPropertyGetAll medm = new WelnonexManufacturerPropertyGetAll(mApp, node);

            // 指定专用回调解析本质的 MeshDeviceProperty
            mMessageDispatcher.setCallback(callback);
            mMessenger.postMessage(medm);
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void sendMessage(@NonNull MeshMessage message, IParseCallback callback) {
        sendMessage(null, message, callback);
    }

    /**
     * With a null dstAddress the message goes to the connected node's unicast address; the group
     * channel passes a group address instead. Before discovery succeeds or after stopConnect(), it
     * returns at once, nothing is sent and the callback is never called.
     */
    public void sendMessage(@Nullable Long dstAddress,
                            @NonNull MeshMessage message, IParseCallback callback) {
        if (mMessenger == null || mMessageDispatcher == null) {
            return;
        }

        Node node = getConnectedNode();
        message.setApp(mApp);
        message.setNode(node);
        if (dstAddress == null) {
            message.setDstAddress(node.getUnicastAddress());
        } else {
            message.setDstAddress(dstAddress);
        }

        // The callback, null included, is set before posting so that it is in place when the reply
        // is parsed.
        mMessageDispatcher.setCallback(callback);
        mMessenger.postMessage(message);
    }

    // 快速发送重置消息，无需回调
    public void sendResetMessage(boolean isReset) {
        if (null != mMessenger) {
            Node node = getConnectedNode();
            // Addressed to the connected node and posted without touching the dispatcher callback.
            WelnoNexDevicesResetMessage message = new WelnoNexDevicesResetMessage(node.getUnicastAddress(),
                    isReset, mApp, node);
            mMessenger.postMessage(message);
        }
    }

    /**
     * Can be called with no link open: the client and dispatcher are touched only if they exist,
     * and the scan is stopped in either case. Afterwards the senders do nothing until a new
     * connection discovers its service.
     */
    public void stopConnect() {
        mConnected = false;
        MzBleScanner.get().stopScan();

        if (mMeshClient != null) {
            mMeshClient.release();
            mMeshClient.disconnect();
        }

        if (null != mMessageDispatcher) {
            mMessageDispatcher.clearCallback();
        }

        mMeshClient = null;
        mMessenger = null;
        mMessageDispatcher = null;
    }
}
