/*
 * Stand-in for the Realtek Bluetooth firmware-update (DFU) library, used only by
 * manager/ota/MiBleOTAHelper. There is no Bluetooth GATT transport on this host, so the adapter
 * checks its inputs, reports its states and progress through the registered callback, and ends a
 * procedure with an error where the real library would connect to the device.
 */
package com.realsil.sdk.dfu.utils;

import android.content.Context;

/** The adapter for updates over a GATT connection; one per process. */
public class GattDfuAdapter extends DfuAdapter {
    private static GattDfuAdapter sInstance;
    private final Context mContext;

    private GattDfuAdapter(Context context) {
        mContext = context == null ? null : context.getApplicationContext();
    }

    public static synchronized GattDfuAdapter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GattDfuAdapter(context);
        }
        return sInstance;
    }
}
