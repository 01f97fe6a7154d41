/*
 * Keeps one shared object in a static field and hands it back cast to Context.
 */
package com.meizu.smarthome.util;

import android.content.Context;

public class UtilContext {
    public static Object ctx;

    public static Context getContext() {
        return (Context) ctx;
    }

    public static void setContext(Object ctx) {
        UtilContext.ctx = ctx;
    }
}
