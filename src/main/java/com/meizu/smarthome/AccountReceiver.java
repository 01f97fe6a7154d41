/*
 * Listens on the app-local broadcast channel for login and logout actions and, on logout, drops
 * the cached device and room data; a login action is received but does nothing.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.RoomManager;

@SuppressLint("LogNotTimber")
public class AccountReceiver extends BroadcastReceiver{
    private static final String TAG = "SM_AccountReceiver";

    /**
     * Set on the first registration so repeated calls do not register a second receiver for the
     * same actions.
     */
    private static boolean sRegistered;
    public static void registerAccountEvent(Application app) {
        if (sRegistered) return;
        sRegistered = true;
        AccountReceiver rcv = new AccountReceiver();
        IntentFilter filter = new IntentFilter("com.meizu.smarthome.action.ON_LOGOUT");
        filter.addAction("com.meizu.smarthome.action.ON_LOGIN");
        LocalBroadcastManager.getInstance(app).registerReceiver(rcv, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent yields a null action, which matches neither branch.
        final String action = intent != null ? intent.getAction() : null;
        Log.i(TAG, "onReceive: " + intent);
        if ("com.meizu.smarthome.action.ON_LOGOUT".equals(action)) {
            DeviceManager.clearCache(TAG);
            RoomManager.clearCache(TAG);
        } else if ("com.meizu.smarthome.action.ON_LOGIN".equals(action)) {
        }
    }
}
