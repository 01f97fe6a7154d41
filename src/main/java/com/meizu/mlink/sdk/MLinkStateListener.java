/*
 * Callbacks for service availability, device link state, errors, received data and write progress.
 */
package com.meizu.mlink.sdk;

public interface MLinkStateListener {

    void onMLinkServiceAvailable(boolean avaliable);

    void onAvailable(boolean avaliable, String flag);

    void onError(int errorCode, String errorMsg);

    void onGetData(byte[] data);

    void onWriteProgress(int progress);
}
