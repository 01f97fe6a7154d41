/*
 * Provides one shared LocationUtil, created lazily by the holder class the first time getInstance
 * runs; JVM class initialisation makes that creation happen once, even across threads.
 */
package com.meizu.smarthome.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;

public class LocationUtil {
    private static final String TAG = "SM_LocationUtil";
    private Context mAppContext;
    private LocationManager mLocationManager;

    private LocationUtil() {
    }

    public static LocationUtil getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        private static final LocationUtil INSTANCE = new LocationUtil();
    }

}
