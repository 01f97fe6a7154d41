/*
 * Receives the broadcast sent after a pinned shortcut request and logs the device id carried in
 * the intent's data URI. It shows a success toast only when a shortcut_info extra is present.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.net.Uri;
import android.util.Log;

import com.meizu.smarthome.util.ToastUtils;

import java.util.List;

@SuppressLint("LogNotTimber")
public class ShortcutResultReceiver extends BroadcastReceiver {

    private static final String TAG = "SM_ShortcutResultReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.i(TAG, "onReceive: null");
            return;
        }

        ShortcutInfo shortcutInfo = intent.getParcelableExtra("shortcut_info");
        Uri data = intent.getData();
        // The device id is taken only from a URI with exactly one path segment: a path of /abc
        // gives abc, while /a/b or missing data gives null. deviceId is only logged.
        List<String> uriPathArr = data == null ? null : data.getPathSegments();
        String deviceId = null;
        if (uriPathArr != null && uriPathArr.size() == 1) {
            deviceId = uriPathArr.get(0);
        }
        Log.i(TAG, "onReceive: deviceId=" + deviceId + ", intent=" + intent + ", shortcutInfo: " + shortcutInfo);

        if (shortcutInfo != null) {
            ToastUtils.showCompleteTip2(context, context.getString(R.string.add_success));
        }
    }
}
