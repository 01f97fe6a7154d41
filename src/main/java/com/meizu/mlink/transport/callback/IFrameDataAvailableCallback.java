/*
 * Callback handed each block of frame data as a raw byte array.
 */
package com.meizu.mlink.transport.callback;

public interface IFrameDataAvailableCallback {
    void onFrameDataAvailable(byte[] data);
}
