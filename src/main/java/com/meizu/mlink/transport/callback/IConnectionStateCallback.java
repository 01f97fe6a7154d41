/*
 * Callback notified with the new connection state as an int code.
 */
package com.meizu.mlink.transport.callback;

public interface IConnectionStateCallback {
    void onConnectionStateChanged(int state);
}
