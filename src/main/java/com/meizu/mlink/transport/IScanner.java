/*
 * Generic scanner that reports found devices through a callback and keeps a list of its results.
 */
package com.meizu.mlink.transport;

import com.meizu.mlink.transport.callback.IDeviceFoundCallback;

import java.util.ArrayList;

public interface IScanner<T> {
    ArrayList<T> getScanResults();

    boolean isScanning();

    void startScan(IDeviceFoundCallback scanCallBack);

    void stopScan(IDeviceFoundCallback scanCallBack);
}
