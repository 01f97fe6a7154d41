/*
 * Stand-in for the Realtek Bluetooth firmware-update (DFU) library, used only by
 * manager/ota/MiBleOTAHelper. There is no Bluetooth GATT transport on this host, so the adapter
 * checks its inputs, reports its states and progress through the registered callback, and ends a
 * procedure with an error where the real library would connect to the device.
 */
package com.realsil.sdk.core;

import android.content.Context;
import android.util.Log;

public final class RtkCore {
    private static RtkConfigure sConfigure = new RtkConfigure.Builder().build();

    private RtkCore() {
    }

    public static void initialize(Context context, RtkConfigure configure) {
        if (configure != null) {
            sConfigure = configure;
        }
    }

    /** Logs through android.util.Log when printLog is on and the level reaches globalLogLevel. */
    public static void log(int level, String msg) {
        if (sConfigure.printLog && level >= sConfigure.globalLogLevel) {
            Log.println(level, sConfigure.logTag, msg);
        }
    }
}
