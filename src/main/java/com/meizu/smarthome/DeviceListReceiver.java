/*
 * Registers one instance of this receiver with the app's LocalBroadcastManager for the
 * DEVICE_LIST_DELETED action, so only broadcasts sent through that local manager reach it.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@SuppressLint("LogNotTimber")
public class DeviceListReceiver extends BroadcastReceiver {
    private static final String TAG = "SM_DeviceListReceiver";

    private static boolean sRegistered;

    public static void registerAccountEvent(Application context) {
        // Repeat calls return early, so at most one receiver is registered per process.
        if (sRegistered) {
            return;
        }
        sRegistered = true;
        DeviceListReceiver receiver = new DeviceListReceiver();
        IntentFilter filter = new IntentFilter("com.meizu.smarthome.action.DEVICE_LIST_DELETED");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
