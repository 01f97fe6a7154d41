package com.meizu.smarthome.ble.callback;

import com.meizu.smarthome.ble.connect.BleConnectDevice;

/**
 * Outcome of a GATT connection: success comes once the MTU is set and the services are
 * discovered.
 */
public interface IConnectCallback {
    void onConnectSuccess(BleConnectDevice device);

    /**
     * @param isActive true when the link was ended on this side
     */
    void onDisconnect(boolean isActive);

    void onConnectFailure(String reason);
}
