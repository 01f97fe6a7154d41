package com.meizu.smarthome.ble.callback;

import android.bluetooth.le.ScanResult;

/**
 * Receives each advertisement found by a scan, and the end of a scan that ran out of time.
 */
public interface IScanCallback {
    void onDeviceFound(ScanResult scanResult);

    void onTimeout();
}
