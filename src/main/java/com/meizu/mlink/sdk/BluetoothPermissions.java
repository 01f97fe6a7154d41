/*
 * Checks whether the app holds the privileged Bluetooth or tethering permission; each method
 * returns true only when checkSelfPermission on the given context reports PERMISSION_GRANTED.
 */
package com.meizu.mlink.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class BluetoothPermissions {
    private static final String TETHER_PRIVILEGED = "android.permission.TETHER_PRIVILEGED";

    public static boolean isBluetoothPrivilegedGranted(Context context) {
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_PRIVILEGED) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isTetherPrivilegedGranted(Context context) {
        return context.checkSelfPermission(TETHER_PRIVILEGED) == PackageManager.PERMISSION_GRANTED;
    }
}
