/*
 * Stores the shared context as a plain Object; getContext casts it back, throwing
 * ClassCastException for non-Context values.
 */
package com.meizu.iot.sdk;

import android.content.Context;

public class SDKContext {
    public static Object ctx = null;

    public static Context getContext() {
        return (Context) ctx;
    }

    public static void setContext(Object ctx) {
        SDKContext.ctx = ctx;
    }
}
