/*
 * Reads a boolean manifest meta-data flag of a given package, yielding false when the package, its
 * meta-data or the key is missing.
 */
package com.meizu.oauth.sdk.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log

private const val TAG = "MetaUtils"

private fun getApplicationMetaData(context: Context, packageName: String): Bundle? {
    var app: ApplicationInfo? = null
    try {
        app = context.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
    } catch (e: Exception) {
        e.printStackTrace()
        Log.e(TAG, "getApplicationMetaData error, ${e.message}")
    }
    return app?.metaData
}

fun getMetaData(context: Context, packageName: String, key: String): Boolean {
    // A missing key yields false from getBoolean, and a failed lookup leaves a null bundle that
    // falls to the elvis default.
    return getApplicationMetaData(context, packageName)?.getBoolean(key) ?: false
}
