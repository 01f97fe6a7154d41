// Stand-in for com.espressif.blemesh.client.callback.MeshGattCallback of the Espressif BLE-mesh library:
// tells which mesh service the GATT client found (provisioning or proxy) and hands over the matching object.
package com.espressif.blemesh.client.callback;

import com.espressif.blemesh.client.IMeshMessenger;
import com.espressif.blemesh.client.IMeshProvisioner;

public abstract class MeshGattCallback {

    /** The Mesh Provisioning service was found (status 0) or not. */
    public void onDiscoverDeviceServiceResult(int status, IMeshProvisioner provisioner) {
    }

    /** The Mesh Proxy service was found (status 0) or not. */
    public void onDiscoverNodeServiceResult(int status, IMeshMessenger messenger) {
    }
}
