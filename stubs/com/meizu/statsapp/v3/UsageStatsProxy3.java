// Stand-in for the Flyme analytics SDK (com.meizu.statsapp.v3.UsageStatsProxy3), which no registry
// serves. Analytics are not rebuilt: events and page times are written to the debug log only; nothing
// leaves the device.
package com.meizu.statsapp.v3;

import android.app.Application;
import android.util.Log;

import java.util.Map;

public class UsageStatsProxy3 {

    private static final String TAG = "UsageStatsProxy3";
    private static UsageStatsProxy3 sInstance;

    private final String mAppKey;
    private final PkgType mPkgType;

    private UsageStatsProxy3(PkgType pkgType, String appKey) {
        mPkgType = pkgType;
        mAppKey = appKey;
    }

    public static synchronized void init(Application application, PkgType pkgType, String appKey, InitConfig config) {
        if (sInstance == null) {
            sInstance = new UsageStatsProxy3(pkgType, appKey);
        }
    }

    /** The instance made by init, or null before it. */
    public static synchronized UsageStatsProxy3 getInstance() {
        return sInstance;
    }

    public void onEvent(String eventName, String pageName, Map<String, String> properties) {
        Log.d(TAG, mPkgType + " event " + eventName + " page=" + pageName + " " + properties);
    }

    public void onPageStart(String pageName) {
        Log.d(TAG, mPkgType + " page start " + pageName);
    }

    public void onPageStop(String pageName) {
        Log.d(TAG, mPkgType + " page stop " + pageName);
    }
}
