package com.meizu.smarthome.ble.common;

import android.bluetooth.le.ScanSettings;

/**
 * Process-wide BLE settings: the scan timeout that each scan entry point sets before scanning, the
 * scan mode and the MTU requested after connecting.
 */
public class BleConfig {

    private static final BleConfig sInstance = new BleConfig();

    private volatile long mScanTimeout = 10_000L;
    private volatile int mScanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
    private volatile int mMtu = 200;

    private BleConfig() {
    }

    public static BleConfig get() {
        return sInstance;
    }

    public long getScanTimeout() {
        return mScanTimeout;
    }

    public void setScanTimeout(long scanTimeout) {
        mScanTimeout = scanTimeout;
    }

    public int getScanMode() {
        return mScanMode;
    }

    public void setScanMode(int scanMode) {
        mScanMode = scanMode;
    }

    public int getMtu() {
        return mMtu;
    }

    public void setMtu(int mtu) {
        mMtu = mtu;
    }
}
