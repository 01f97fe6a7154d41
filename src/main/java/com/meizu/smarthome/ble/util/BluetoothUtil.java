/*
 * Gives shared access to the system Bluetooth manager and default adapter, and keeps a registry of
 * state-change listeners. get creates the single instance and, on every call, fills whichever
 * static handle is still null, so getAdapter and getManager go through it first. isBonded and
 * isEnabled read the cached adapter.
 */
package com.meizu.smarthome.ble.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothUtil {
    private static BluetoothUtil sInstance;

    /**
     * Static and filled once; a later context does not replace them.
     */
    private static BluetoothManager mManager;
    private static BluetoothAdapter mAdapter;


    /**
     * Keyed by holder, so registering again with the same holder replaces its listener; nothing in
     * this class calls the listeners.
     */
    public static Map<Object,OnBluetoothStateChangeListener> sListenerCache = new ConcurrentHashMap<>();

    public interface OnBluetoothStateChangeListener {
        void onStateChange(boolean enabled);
    }

    private BluetoothUtil(Context context) {
        CHECK_FOR_NULL(context);
    }

    private static void CHECK_FOR_NULL(Context context) {
        if (mManager == null) {
            // The manager is looked up through the application context rather than the caller's.
            mManager = (BluetoothManager) context.getApplicationContext()
                    .getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (mAdapter == null) {
            mAdapter = BluetoothAdapter.getDefaultAdapter();
        }

    }

    public static synchronized BluetoothUtil get(Context context) {
        if (sInstance == null) {
            sInstance = new BluetoothUtil(context);
        }
        // Runs on every call, so a handle that was still null, such as an adapter missing earlier,
        // is looked up again.
        CHECK_FOR_NULL(context);
        return sInstance;
    }

    public static BluetoothAdapter getAdapter(Context context) {
        get(context);
        return mAdapter;
    }

    public static BluetoothManager getManager(Context context) {
        get(context);
        return mManager;
    }


    @SuppressLint("MissingPermission")
    public boolean isBonded(String address,String otherAddr) {
        if (mAdapter != null) {
            for (BluetoothDevice d : mAdapter.getBondedDevices()) {
                if (d.getAddress().equals(address) || d.getAddress().equals(otherAddr)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isEnabled() {
        // Requires an adapter; BleScanner checks its own adapter before calling this.
        return mAdapter.isEnabled();
    }

    public static void registerBluetoothOnListener(Object holder,OnBluetoothStateChangeListener listener) {
        sListenerCache.put(holder,listener);
    }

    public static void unregisterBluetoothOnListener(Object holder) {
        sListenerCache.remove(holder);
    }
}
