/*
 * Stand-in for the Realtek Bluetooth firmware-update (DFU) library, used only by
 * manager/ota/MiBleOTAHelper. There is no Bluetooth GATT transport on this host, so the adapter
 * checks its inputs, reports its states and progress through the registered callback, and ends a
 * procedure with an error where the real library would connect to the device.
 */
package com.realsil.sdk.dfu;

import android.content.Context;

public final class RtkDfu {
    private static boolean sDebug;
    private static Context sContext;

    private RtkDfu() {
    }

    public static void initialize(Context context, boolean debug) {
        sContext = context == null ? null : context.getApplicationContext();
        sDebug = debug;
    }

    public static boolean isDebug() {
        return sDebug;
    }
}
