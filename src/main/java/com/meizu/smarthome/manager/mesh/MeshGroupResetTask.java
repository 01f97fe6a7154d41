/*
 * Sends a one-shot reset message to the mesh group recorded by the last successful configuration.
 * start() reads MeshConfigExecutor's last succeeded info, looks up the cached Node by the recorded
 * node's sn, and opens a GATT connection to the scanned device. When node service discovery
 * succeeds, the returned messenger gets the stored network and posts the reset message to the
 * stored group address. The connection is then torn down whether or not discovery succeeded, and
 * mConnected, kept by the GATT callback, decides whether a disconnect request is sent before
 * close().
 */
package com.meizu.smarthome.manager.mesh;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.espressif.blemesh.client.IMeshMessenger;
import com.espressif.blemesh.client.MeshGattClient;
import com.espressif.blemesh.client.MeshGattProvisioner;
import com.espressif.blemesh.client.callback.MeshGattCallback;
import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Network;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.MeshMessage;
import com.espressif.blemesh.model.message.custom.welnonex.WelnoNexDevicesResetMessage;
import com.meizu.smarthome.bean.MeshNode;

@SuppressLint("LogNotTimber")
public class MeshGroupResetTask {

    private static final String TAG = "SM_MeshConfig";

    private MeshGattClient mGattClient;
    private IMeshMessenger mMessager;
    /**
     * Written only by the GATT callback and disconnect(); disconnect() reads it to skip the
     * disconnect request when no link was established.
     */
    private boolean mConnected;
    /**
     * Captured in start() before connecting, so the discovery callback can later read the app,
     * network and group address from it.
     */
    private MeshConfigExecutor.LastConfigSucceedInfo mSucceedInfo;

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        mConnected = true;
                        break;

                    case BluetoothProfile.STATE_DISCONNECTED:
                        mConnected = false;
                        break;
                }
            } else {
                // A non-success status on any state change tears the client down, so a failed
                // connection attempt leaves no open client behind.
                disconnect();
            }
        }
    };

    private void connectGatt(Context context, Node node, ScanResult result) {
        mGattClient = new MeshGattClient(result.getDevice());
        mGattClient.setMeshCallback(new MeshGattCallback() {
            @Override
            public void onDiscoverNodeServiceResult(int result, IMeshMessenger messenger) {
                // Only result 0 sends the reset; any other result still falls through to the
                // disconnect below.
                if (result == 0) {
                    App app = mSucceedInfo.app;
                    Network network = mSucceedInfo.network;
                    long groupAddress = mSucceedInfo.groupAddress;
                    mMessager = messenger;
                    mMessager.setNetwork(network);
                    sendResetMessage(groupAddress, app, node);
                }
                // Runs right after posting, so the task holds no connection once discovery has
                // been handled.
                disconnect();
            }
        });
        mGattClient.setGattCallback(mGattCallback);
        mGattClient.setAppAddr(1L);
        mGattClient.connect(context.getApplicationContext());
    }

    /**
     * With no client it only clears mConnected; otherwise the disconnect request is skipped unless
     * connected, while close() and clearing the client and messenger always run, so the next
     * start() builds a fresh client.
     */
    private void disconnect() {
        if (mGattClient != null) {
            if (mConnected) {
                mGattClient.disconnect();
            }
            mGattClient.close();
            mGattClient = null;
            mMessager = null;
        }
        mConnected = false;
    }

    private void sendResetMessage(long groupAddress, App app, Node node) {
        if (mMessager != null) {
            Log.i(TAG, "reset mesh group: " + groupAddress);
            MeshMessage message = new WelnoNexDevicesResetMessage(groupAddress, app, node);
            // The reset is posted with a count of 1, unlike the gateway query elsewhere, which
            // uses 2.
            message.setPostCount(1);
            mMessager.postMessage(message);
        }
    }

    public void start(Context context) {
        // Clears any client left by an earlier run before new info is read.
        disconnect();
        MeshConfigExecutor.LastConfigSucceedInfo info = MeshConfigExecutor.getInstance().getLastSucceedInfo();
        // Any missing piece ends the task without connecting.
        if (info == null || info.node == null || info.app == null || info.network == null) {
            return;
        }
        mSucceedInfo = info;
        // Without a cached Node for this sn, no connection is attempted.
        Node node = MeshGattProvisioner.findNodeCacheByMac(info.node.sn);
        if (node == null) {
            return;
        }
        connectGatt(context, node, info.node.scanResult.getScanResult());
    }

}
