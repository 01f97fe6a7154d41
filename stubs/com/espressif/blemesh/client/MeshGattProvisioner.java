// Stand-in for com.espressif.blemesh.client.MeshGattProvisioner of the Espressif BLE-mesh library. It
// provisions over PB-GATT on the client's connection with the PDU types of the mesh specification, but
// without the key exchange and without encryption (not rebuilt): Invite, the device's Capabilities, then
// Provisioning Data sent plainly (network key, key index, flags, IV index, unicast address, followed by
// the device key this provisioner chose), and the device's Complete ends it with the provisioned node.
// A Failed answer ends it as failed.
package com.espressif.blemesh.client;

import android.util.Log;

import com.espressif.blemesh.client.callback.ProvisioningCallback;
import com.espressif.blemesh.model.Network;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MeshGattProvisioner implements IMeshProvisioner {
    private static final String TAG = "MeshGattProvisioner";
    private static final int PDU_INVITE = 0x00;
    private static final int PDU_CAPABILITIES = 0x01;
    private static final int PDU_DATA = 0x07;
    private static final int PDU_COMPLETE = 0x08;
    private static final int PDU_FAILED = 0x09;
    private static final int ATTENTION_DURATION = 5;

    private static final Map<String, Node> sNodeCache = new ConcurrentHashMap<>();

    private final MeshGattClient mClient;
    private volatile ProvisioningCallback mCallback;
    private volatile Network mNetwork;
    private volatile String mName;
    private int mElementCount = 1;
    private byte[] mDeviceKey;

    MeshGattProvisioner(MeshGattClient client) {
        mClient = client;
    }

    /** A node this provisioner provisioned, by MAC. */
    public static Node findNodeCacheByMac(String mac) {
        return mac == null ? null : sNodeCache.get(mac.toUpperCase());
    }

    @Override
    public void setProvisioningCallback(ProvisioningCallback provisioningCallback) {
        mCallback = provisioningCallback;
    }

    @Override
    public void provisioning(String newDeviceName, Network provisionDevice) {
        Log.i(TAG, "provisioning " + newDeviceName);
        mName = newDeviceName;
        mNetwork = provisionDevice;
        mClient.writeProxyPdu(MeshGattClient.PROXY_TYPE_PROVISIONING, new byte[]{PDU_INVITE, ATTENTION_DURATION});
    }

    void onProvisioningPdu(byte[] pdu) {
        if (pdu.length == 0) {
            return;
        }
        int type = pdu[0] & 0x3f;
        ProvisioningCallback cb = mCallback;
        if (type == PDU_CAPABILITIES) {
            if (pdu.length > 1) {
                mElementCount = Math.max(1, pdu[1] & 0xff);
            }
            sendData();
        } else if (type == PDU_COMPLETE) {
            Node node = new Node();
            String mac = mClient.getDevice() == null ? null : mClient.getDevice().getAddress();
            node.setMac(mac);
            node.setName(mName);
            node.setUnicastAddress(mClient.getDeviceAddress());
            node.setElementCount(mElementCount);
            node.setDeviceKey(mDeviceKey);
            if (mac != null) {
                sNodeCache.put(mac.toUpperCase(), node);
            }
            if (cb != null) {
                cb.onProvisioningSuccess(ProvisioningCallback.CODE_SUCCESS, node);
            }
        } else if (type == PDU_FAILED) {
            Log.w(TAG, "provisioning failed by the device, error " + (pdu.length > 1 ? pdu[1] : -1));
            if (cb != null) {
                cb.onProvisioningFailed(ProvisioningCallback.CODE_FAILED);
            }
        }
    }

    /** Provisioning Data: what the device needs to join the network, and its device key. */
    private void sendData() {
        Network network = mNetwork;
        if (network == null) {
            return;
        }
        mDeviceKey = new byte[16];
        new SecureRandom().nextBytes(mDeviceKey);
        byte[] data = DataUtil.mergeBytes(
                new byte[]{PDU_DATA},
                network.getNetKey(),
                MeshUtils.longToBigEndianBytes(network.getKeyIndex(), 2),
                new byte[]{0},
                MeshUtils.longToBigEndianBytes(network.getIvIndex(), 4),
                MeshUtils.longToBigEndianBytes(mClient.getDeviceAddress(), 2),
                mDeviceKey);
        mClient.writeProxyPdu(MeshGattClient.PROXY_TYPE_PROVISIONING, data);
    }

    @Override
    public void release() {
        mCallback = null;
    }
}
