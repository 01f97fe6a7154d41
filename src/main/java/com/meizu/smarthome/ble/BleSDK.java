package com.meizu.smarthome.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.meizu.smarthome.ble.callback.IConnectCallback;
import com.meizu.smarthome.ble.callback.IScanCallback;
import com.meizu.smarthome.ble.connect.BleConnectDevice;
import com.meizu.smarthome.ble.connect.BleConnectionPool;
import com.meizu.smarthome.ble.receiver.BluetoothStateBroadcastReceive;
import com.meizu.smarthome.ble.scan.BleScanner;
import com.meizu.smarthome.util.LogUtil;

/**
 * Entry point of the BLE layer: one shared scanner (BluetoothLeScanner) and GATT connections kept
 * in BleConnectionPool. init must run first; before it, or without a Bluetooth adapter, scans
 * do nothing.
 */
@SuppressLint("MissingPermission")
public class BleSDK {
    private static final String TAG = "BLE_BleSDK";

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static Context sContext;
    private static BleScanner sScanner;

    public static synchronized void init(Context context) {
        if (sContext != null) {
            return;
        }
        sContext = context.getApplicationContext();
        // Without a Bluetooth adapter there is nothing to scan with; scans then do nothing.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            sScanner = new BleScanner(sContext);
            // Adapter on/off changes reach BluetoothUtil's listeners (a pairing fails with 101).
            sContext.registerReceiver(new BluetoothStateBroadcastReceive(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    public static boolean isScanning() {
        return sScanner != null && sScanner.isScanning();
    }

    public static void startScan(IScanCallback callback) {
        if (sScanner != null) {
            sScanner.startScan(callback);
        }
    }

    /**
     * Scans only for the given addresses.
     */
    public static void startScanByAddress(IScanCallback callback, String... addresses) {
        if (sScanner != null) {
            sScanner.startScanForAddress(callback, addresses);
        }
    }

    public static void stopScan() {
        if (sScanner != null) {
            sScanner.stopScan();
        }
    }

    /**
     * Connects over LE and reports through callback once services are discovered. A device that
     * already has a connection in the pool is reused: the callback is added to it and, if its
     * services are known, success is reported on the main thread (after this returns).
     */
    public static BleConnectDevice connect(BluetoothDevice device, IConnectCallback callback) {
        BleConnectDevice bleDevice = BleConnectionPool.find(device.getAddress());
        if (bleDevice != null && bleDevice.getGatt() != null) {
            LogUtil.i(TAG, "connect from pool: " + device.getAddress());
            if (callback != null) {
                bleDevice.addConnectCallback(callback);
                if (!bleDevice.getGatt().getServices().isEmpty()) {
                    final BleConnectDevice pooled = bleDevice;
                    sMainHandler.post(() -> callback.onConnectSuccess(pooled));
                }
            }
            return bleDevice;
        }

        LogUtil.i(TAG, "connect: " + device.getAddress());
        bleDevice = new BleConnectDevice(sContext, device);
        if (callback != null) {
            bleDevice.addConnectCallback(callback);
        }
        BleConnectionPool.add(bleDevice);
        bleDevice.connectGatt(sContext);
        return bleDevice;
    }

    /**
     * Disconnects and forgets every pooled device.
     */
    public static void stopAllConnect() {
        for (BleConnectDevice device : BleConnectionPool.getAll()) {
            device.clearCallback();
            device.disconnectGatt();
            if (device.getGatt() != null) {
                device.getGatt().close();
            }
            BleConnectionPool.remove(device.getAddress());
        }
    }
}
