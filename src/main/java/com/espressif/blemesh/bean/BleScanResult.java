/*
 * Pairs an Android BLE ScanResult with a caller-supplied scan time so both travel together. The
 * no-argument constructor leaves the result null and the time 0 until the setters fill them.
 */
package com.espressif.blemesh.bean;

import android.bluetooth.le.ScanResult;

public class BleScanResult {

    private ScanResult mScanResult;
    private long mScanTime;

    public BleScanResult(){

    }

    public BleScanResult(ScanResult scanResult, long scanTime) {
        mScanResult = scanResult;
        mScanTime = scanTime;
    }

    public ScanResult getScanResult() {
        return mScanResult;
    }

    public long getScanTime() {
        return mScanTime;
    }

    public void setScanResult(ScanResult result) {
        mScanResult = result;
    }

    public void setScanTime(long scanTime) {
        mScanTime = scanTime;
    }
}
