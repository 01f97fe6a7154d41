package com.meizu.smarthome.iot.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meizu.iot.sdk.SDKContext;
import com.meizu.smarthome.iot.wifi.pick.NetPickerActivity;
import com.meizu.smarthome.iot.wifi.util.DefaultSharedPrefs;

/**
 * Entry of the Wi-Fi picker: opens the picker page, and keeps the password last used for each
 * network so that the picker can fill it in next time.
 */
public class WifiPickHelper {

    private static final String PREFS_WIFI = "wifi_pick_info";

    public static void init(Context context) {
        SDKContext.setContext(context.getApplicationContext());
    }

    /**
     * Opens the picker; the result Intent carries the network as "name" and its password as "key".
     */
    public static void startPick(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, NetPickerActivity.class), requestCode);
    }

    public static void saveWifiInfo(String ssid, String pwd) {
        if (TextUtils.isEmpty(ssid)) {
            return;
        }
        prefs().edit().putString(ssid, pwd).apply();
    }

    /**
     * The saved password of the network, or null.
     */
    public static String getWifiPwd(String ssid) {
        if (TextUtils.isEmpty(ssid) || SDKContext.getContext() == null) {
            return null;
        }
        return prefs().getString(ssid, null);
    }

    private static SharedPreferences prefs() {
        return DefaultSharedPrefs.getSharedPreferences(PREFS_WIFI, Context.MODE_PRIVATE);
    }
}
