/*
 * Stand-in for the IR-code library (com.tiqiaa.*) and its download service, used by
 * biz/ir/IrdnaManager and ir/ircode/MzInfraredSender. Keeps the application context and the app key that
 * the library's parts (DataBaseManager's file, the clients) work with.
 */
package com.tiqiaa.icontrol.util;

import android.content.Context;

public final class TiqiaaService {
    private static Context sContext;
    private static byte[] sAppKey;

    private TiqiaaService() {
    }

    public static synchronized void init(Context context, byte[] appKey) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sAppKey = appKey == null ? null : appKey.clone();
    }

    /** The application context given to init, or null before it. */
    public static synchronized Context getContext() {
        return sContext;
    }

    public static synchronized boolean isInitialized() {
        return sContext != null;
    }
}
