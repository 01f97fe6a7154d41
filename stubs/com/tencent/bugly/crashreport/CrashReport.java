// Stand-in for the Bugly crash-report SDK (com.tencent.bugly.crashreport.CrashReport). Crash reporting is
// not rebuilt: this keeps the identity the app sets and reports nothing anywhere.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    private static final String TAG = "CrashReport";
    private static String sDeviceId;
    private static String sDeviceModel;
    private static String sUserId;

    private CrashReport() {
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.d(TAG, "crash reporting is not available; nothing is sent");
    }

    public static void setDeviceId(Context context, String deviceId) {
        sDeviceId = deviceId;
    }

    public static void setDeviceModel(Context context, String deviceModel) {
        sDeviceModel = deviceModel;
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }
}
