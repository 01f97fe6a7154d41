/*
 * Stand-in for the Realtek Bluetooth firmware-update (DFU) library, used only by
 * manager/ota/MiBleOTAHelper: the adapter that updates a device over a GATT connection (the
 * exchange is described in DfuAdapter).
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

    @Override
    protected Context context() {
        return mContext;
    }
}
