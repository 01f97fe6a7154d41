package com.meizu.smarthome.iot.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.meizu.iot.sdk.SDKContext;
import com.meizu.smarthome.iot.wifi.pick.NetPickerActivity;
import com.meizu.smarthome.iot.wifi.util.DefaultSharedPrefs;

/**
 * Entry point of the Wi-Fi picking module: init once with a context, open the network picker
 * for a result ("name" and "key" extras), and remember the key of each network that a device
 * joined successfully, so the picker can offer it again.
 */
public class WifiPickHelper {
    private static final String KEY_PREFIX = "wifi_key_";

    public static void init(Context context) {
        SDKContext.setContext(context.getApplicationContext());
    }

    /** Opens the network picker; the pick comes back to the activity's onActivityResult. */
    public static void startPick(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, NetPickerActivity.class), requestCode);
    }

    /** Remembers the key of a network that a device has joined with it. */
    public static void saveWifiInfo(String ssid, String pwd) {
        if (TextUtils.isEmpty(ssid)) {
            return;
        }
        DefaultSharedPrefs.putString(KEY_PREFIX + ssid, pwd);
    }

    /** The remembered key of a network, or null. */
    public static String getWifiKey(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return null;
        }
        return DefaultSharedPrefs.getString(KEY_PREFIX + ssid, null);
    }
}
