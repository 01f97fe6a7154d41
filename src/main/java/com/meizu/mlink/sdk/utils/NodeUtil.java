/*
 * Checks whether a given device is in the platform's bonded Bluetooth device list by comparing
 * each bonded device's address with the device's BR address. It answers false whenever the check
 * cannot be made: there is no default adapter, the BLUETOOTH permission is not granted, or no
 * bonded set is returned.
 */
package com.meizu.mlink.sdk.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;

import com.meizu.mlink.sdk.MLinkDevice;

import java.util.Set;
import java.util.function.Predicate;

public class NodeUtil {

    public static boolean isBonded(Context context, MLinkDevice device) {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null) {
            return false;
        }
        // The permission is checked before getBondedDevices is called, so that call is never made
        // without it.
        boolean perGranted = context.checkSelfPermission(Manifest.permission.BLUETOOTH)
                == PackageManager.PERMISSION_GRANTED;
        if (!perGranted) {
            return false;
        }

        Set<BluetoothDevice> bondedDevices = defaultAdapter.getBondedDevices();
        if (bondedDevices != null) {
            return bondedDevices.stream().anyMatch(new Predicate<BluetoothDevice>() {
                @Override
                public boolean test(BluetoothDevice bluetoothDevice) {
                    // This is an exact, case-sensitive string match, and a null BR address never
                    // matches.
                    return bluetoothDevice.getAddress().equals(device.getBrAddress());
                }
            });
        }
        return false;
    }
}
