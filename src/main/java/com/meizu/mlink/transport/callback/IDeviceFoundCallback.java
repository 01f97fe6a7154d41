/*
 * Discovery callback that reports each found BaseDevice, an error code with a message, or a
 * timeout.
 */
package com.meizu.mlink.transport.callback;

import com.meizu.mlink.transport.BaseDevice;

public interface IDeviceFoundCallback {
    void onDeviceFound(BaseDevice device);

    void onError(int error, String msg);

    void onTimeout();
}
