/*
 * Transport callback that reports connection state codes, TransferState changes, incoming
 * application data bytes and error codes.
 */
package com.meizu.mlink.transport.callback;

import com.meizu.mlink.transport.TransferState;

public interface ITransportCallback {
    void onConnectionStateChanged(int state);

    void onTransferStateChanged(TransferState state);

    void onAppDataAvailable(byte[] data);

    void onErrorOccurred(int errorCode);
}
