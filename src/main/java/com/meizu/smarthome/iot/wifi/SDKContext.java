package com.meizu.smarthome.iot.wifi;

import android.content.Context;

/**
 * The application context of the Wi-Fi picking module, set once by WifiPickHelper.init. Null
 * until then.
 */
public class SDKContext {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        sContext = context;
    }
}
