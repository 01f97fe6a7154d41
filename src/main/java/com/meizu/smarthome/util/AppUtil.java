/*
 * Reads facts about the app's own package (version name, version code, debuggable flag) and the
 * label of any installed package. Every lookup failure becomes a fallback value instead of an
 * exception: getMyVersionName and getMyVersionCode both go through getMyPackageInfo and turn its
 * null into "" or 0.
 */
package com.meizu.smarthome.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

@SuppressLint("LogNotTimber")
public class AppUtil {
    private static final String TAG = "SM_AppUtil";

    public static String getMyVersionName(Context context) {
        PackageInfo info = getMyPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static int getMyVersionCode(Context context) {
        PackageInfo info = getMyPackageInfo(context);
        // getLongVersionCode joins versionCodeMajor (upper 32 bits) and versionCode (lower 32
        // bits); the cast keeps only the lower half.
        return info != null ? (int) info.getLongVersionCode() : 0;
    }

    public static boolean isApkInDebug(Context context) {
        try {
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** The label of an installed package, or the package name when it can not be read. */
    public static String getAppName(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return String.valueOf(pm.getApplicationLabel(info));
        } catch (Exception e) {
            Log.w(TAG, "getAppName error: " + e.getMessage());
            return packageName;
        }
    }

    /**
     * Null for a null context or a failed lookup.
     */
    private static PackageInfo getMyPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Log.w(TAG, "getPackageInfo error: " + e.getMessage());
            return null;
        }
    }
}
