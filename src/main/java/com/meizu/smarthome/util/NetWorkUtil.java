/*
 * Checks for a usable network and the INTERNET permission, opens Wi-Fi settings, shows a
 * no-network dialog that can lead there, and relays default-network changes to listeners.
 * Registered listeners live in a shared map guarded by its own lock, which ties each one to its
 * system callback so that unRegisterNetworkChanges can hand the same callback back to
 * ConnectivityManager.
 */
package com.meizu.smarthome.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.meizu.smarthome.R;
import com.meizu.smarthome.dialog.ConfirmDialog;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("LogNotTimber")
public class NetWorkUtil {
    private static final String TAG = "SM_NetWorkUtil";
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by listener, so registering the same listener twice keeps only the first callback.
     */
    private static final Map<OnNetworkChangedListener, ConnectivityManager.NetworkCallback> sCallbacks = new HashMap<>();

    public interface OnNetworkChangedListener {
        void onNetworkChanged();
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        // Returns false, without throwing, for a missing context, no connectivity service, no
        // active network or a lookup error.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        try {
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            // A network counts when it reports the INTERNET capability, whether or not the system
            // has validated it.
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            Log.e(TAG, "isNetworkAvailable error", e);
            return false;
        }
    }

    /**
     * Same result as isNetworkAvailable, under the other spelling.
     */
    public static boolean isNetWorkAvailable(Context context) {
        return isNetworkAvailable(context);
    }

    /** Whether the app holds the permission to use the network at all. */
    public static boolean checkNetworkPermission(Context context) {
        return context != null
                && context.checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
    }

    public static void startWifiSettingsActivity(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ActivityJumpUtils.startActivitySafely(context, intent);
    }

    /** Asks the user to check the network, offering to open the network settings. */
    public static Dialog showNetworkErrorTip(Context context) {
        if (context == null) {
            return null;
        }
        // Only the positive button leads on to the Wi-Fi settings; dismissing the dialog does
        // nothing.
        return ConfirmDialog.show(context, context.getString(R.string.no_network),
                context.getString(R.string.no_network_please_check_setting),
                context.getString(R.string.network_setting), positive -> {
                    if (positive) {
                        startWifiSettingsActivity(context);
                    }
                });
    }

    /** listener.onNetworkChanged runs on the main thread whenever the default network changes. */
    public static void registerNetworkChanges(Context context, OnNetworkChangedListener listener) {
        if (context == null || listener == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        synchronized (sCallbacks) {
            if (sCallbacks.containsKey(listener)) {
                return;
            }
            // Both gaining and losing the default network produce the same argument-less
            // notification; listeners re-check isNetworkAvailable to learn which it was.
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // System network callbacks can arrive off the main thread, so the listener
                    // call is posted to the main handler.
                    sMainHandler.post(listener::onNetworkChanged);
                }

                @Override
                public void onLost(Network network) {
                    sMainHandler.post(listener::onNetworkChanged);
                }
            };
            try {
                cm.registerDefaultNetworkCallback(callback);
                // The listener is stored only after registration succeeds, so a failed register
                // leaves nothing to unregister.
                sCallbacks.put(listener, callback);
            } catch (Exception e) {
                Log.e(TAG, "registerNetworkChanges error", e);
            }
        }
    }

    public static void unRegisterNetworkChanges(Context context, OnNetworkChangedListener listener) {
        if (context == null || listener == null) {
            return;
        }
        ConnectivityManager.NetworkCallback callback;
        synchronized (sCallbacks) {
            // Removed under the lock, while the system call runs outside it; an unknown or already
            // removed listener yields null and nothing else happens.
            callback = sCallbacks.remove(listener);
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (callback != null && cm != null) {
            try {
                cm.unregisterNetworkCallback(callback);
            } catch (Exception e) {
                Log.e(TAG, "unRegisterNetworkChanges error", e);
            }
        }
    }
}
