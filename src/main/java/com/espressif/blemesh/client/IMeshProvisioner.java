package com.espressif.blemesh.client;

import com.espressif.blemesh.client.callback.ProvisioningCallback;
import com.espressif.blemesh.model.Network;

/**
 * Mesh device provisioner interface class
 */
public interface IMeshProvisioner {
    /**
     * set provisioning callback
     *
     * @param provisioningCallback callback instance
     */
    void setProvisioningCallback(ProvisioningCallback provisioningCallback);

    /**
     * provisioning ble mesh device
     *
     * @param newDeviceName   new device name
     * @param provisionDevice Mesh network-related data
     */
    void provisioning(String newDeviceName, Network provisionDevice);

    /**
     * Release provisioning
     */
    void release();
}
