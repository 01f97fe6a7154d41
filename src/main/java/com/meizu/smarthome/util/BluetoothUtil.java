/*
 * Opens a settings screen with fallbacks: first the standard Bluetooth settings action, then a
 * Flyme connectivity-settings action, then the general settings screen. It logs which one started
 * or, if all fail, the last error.
 */
package com.meizu.smarthome.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class BluetoothUtil {
    private static final String TAG = "SM_BluetoothUtil";

    public static void startBluetoothSettingsActivity(Context context) {
        int flag = 0;
        // A non-Activity context cannot launch into an existing task, so FLAG_ACTIVITY_NEW_TASK is
        // added. For an Activity the flag stays 0 and addFlags leaves the intent unchanged.
        if (!(context instanceof Activity)) {
            flag = Intent.FLAG_ACTIVITY_NEW_TASK;
        }
        try {
            // Any exception, such as no activity handling the action, moves on to the next
            // fallback.
            context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(flag));
            LogUtil.i(TAG, "startBluetoothSettingsActivity FOUND: Settings.ACTION_BLUETOOTH_SETTINGS");
        } catch (Exception e) {
            try {
                final String ACTION_BLUETOOTH_SETTINGS_FLYME = "com.meizu.connectivitysettings.Settings";
                context.startActivity(new Intent(ACTION_BLUETOOTH_SETTINGS_FLYME).addFlags(flag));
                LogUtil.i(TAG, "startBluetoothSettingsActivity FOUND: " + ACTION_BLUETOOTH_SETTINGS_FLYME);
            } catch (Exception ee) {
                try {
                    context.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(flag));
                    LogUtil.i(TAG, "startBluetoothSettingsActivity FOUND: android.settings.SETTINGS");
                } catch (Exception ex) {
                    // Only the final failure is logged, and the earlier two exceptions are
                    // dropped.
                    LogUtil.e(TAG, "startSettingsActivity: " + ex.getMessage());
                }
            }
        }
    }
}
