// Stand-in for com.espressif.blemesh.client.MeshGattProvisioner of the Espressif BLE-mesh library. It opens
// PB-GATT provisioning with a Provisioning Invite over the client's connection; the key exchange and the
// distribution of keys are not carried out by this stand-in, so the device's answer ends the attempt as
// failed.
package com.espressif.blemesh.client;

import android.util.Log;

import com.espressif.blemesh.client.callback.ProvisioningCallback;
import com.espressif.blemesh.model.Network;
import com.espressif.blemesh.model.Node;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MeshGattProvisioner implements IMeshProvisioner {
    private static final String TAG = "MeshGattProvisioner";
    private static final int PDU_INVITE = 0x00;
    private static final int PDU_CAPABILITIES = 0x01;
    private static final int PDU_FAILED = 0x09;
    private static final int ATTENTION_DURATION = 5;

    private static final Map<String, Node> sNodeCache = new ConcurrentHashMap<>();

    private final MeshGattClient mClient;
    private volatile ProvisioningCallback mCallback;

    MeshGattProvisioner(MeshGattClient client) {
        mClient = client;
    }

    /** A node this provisioner provisioned, by MAC; as it completes no provisioning, there is none. */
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
        mClient.writeProxyPdu(MeshGattClient.PROXY_TYPE_PROVISIONING, new byte[]{PDU_INVITE, ATTENTION_DURATION});
    }

    void onProvisioningPdu(byte[] pdu) {
        if (pdu.length == 0) {
            return;
        }
        int type = pdu[0] & 0x3f;
        if (type == PDU_CAPABILITIES || type == PDU_FAILED) {
            Log.w(TAG, "provisioning key exchange not available, type " + type);
            ProvisioningCallback cb = mCallback;
            if (cb != null) {
                cb.onProvisioningFailed(ProvisioningCallback.CODE_FAILED);
            }
        }
    }

    @Override
    public void release() {
        mCallback = null;
    }
}
