/*
 * Reports whether the device has usable internet. It checks network capabilities on Android 10 and
 * later, and the older connectivity info below that.
 */
package com.meizu.oauth.sdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log

private const val TAG = "NetworkUtils"

fun isOnline(context: Context): Boolean {
    return try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // No active network or no capabilities counts as offline; on Q and later the network
            // must also be validated, not merely able to reach the internet.
            val network = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } else {
            @Suppress("DEPRECATION")
            val activeNetwork = cm.activeNetworkInfo
            @Suppress("DEPRECATION")
            activeNetwork != null && activeNetwork.isConnected
        }
    } catch (e: Exception) {
        Log.e(TAG, "isOnline error: ${e.message}")
        // API 异常时默认放行
        true
    }
}
