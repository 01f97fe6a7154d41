// Stand-in for com.espressif.blemesh.utils.IBleAdvDataListener of the Espressif BLE-mesh library:
// receives the decrypted controller advertisement that BleAdvScanner hands on.
package com.espressif.blemesh.utils;

import android.bluetooth.le.ScanResult;

public interface IBleAdvDataListener {
    void onHandleData(byte[] data, ScanResult scanResult);
}
