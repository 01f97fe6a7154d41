/*
 * Keeps a process-wide concurrent map of connected BLE devices keyed by upper-cased MAC address,
 * so find, add and remove match an address in any letter case.
 */
package com.meizu.smarthome.ble.connect;

import android.bluetooth.BluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The devices with a GATT connection, by MAC address (upper case).
 */
public class BleConnectionPool {

    private static final Map<String, BleConnectDevice> sDevices = new ConcurrentHashMap<>();

    private static String key(String address) {
        // A null address becomes the empty key, so a lookup or removal with it finds nothing
        // instead of throwing.
        return address == null ? "" : address.toUpperCase();
    }

    public static BleConnectDevice find(String address) {
        return sDevices.get(key(address));
    }

    public static void add(BleConnectDevice device) {
        sDevices.put(key(device.getAddress()), device);
    }

    public static void remove(BluetoothGatt gatt) {
        if (gatt != null && gatt.getDevice() != null) {
            remove(gatt.getDevice().getAddress());
        }
    }

    public static void remove(String address) {
        sDevices.remove(key(address));
    }

    /**
     * Returns a snapshot copy, so a caller can remove entries while looping over it.
     */
    public static List<BleConnectDevice> getAll() {
        return new ArrayList<>(sDevices.values());
    }
}
