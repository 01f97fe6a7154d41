// Stand-in for com.espressif.blemesh.utils.EspBleUtils of the Espressif BLE-mesh library, written from the
// calls in this project: one shared LE scan through BluetoothLeScanner that feeds every registered listener.
package com.espressif.blemesh.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("MissingPermission")
public class EspBleUtils {
    private static final String TAG = "EspBleUtils";

    public interface ScanListener {
        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord, ScanResult scanResult);
    }

    private static final CopyOnWriteArrayList<ScanListener> sListeners = new CopyOnWriteArrayList<>();

    private static final ScanCallback sScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            for (ScanListener l : sListeners) {
                l.onLeScan(result.getDevice(), result.getRssi(), record, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "onScanFailed: " + errorCode);
        }
    };

    private static BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        return adapter.getBluetoothLeScanner();
    }

    /** Adds the listener; the platform scan starts with the first one. Returns false when it cannot scan. */
    public static synchronized boolean startScanBle(ScanListener listener) {
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null || listener == null) {
            return false;
        }
        boolean first = sListeners.isEmpty();
        sListeners.addIfAbsent(listener);
        if (first) {
            try {
                scanner.startScan(null, new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), sScanCallback);
            } catch (Exception e) {
                Log.w(TAG, "startScan error", e);
                sListeners.remove(listener);
                return false;
            }
        }
        return true;
    }

    /** Removes the listener; the platform scan stops with the last one. */
    public static synchronized void stopScanBle(ScanListener listener) {
        if (!sListeners.remove(listener) || !sListeners.isEmpty()) {
            return;
        }
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            try {
                scanner.stopScan(sScanCallback);
            } catch (Exception e) {
                Log.w(TAG, "stopScan error", e);
            }
        }
    }
}
