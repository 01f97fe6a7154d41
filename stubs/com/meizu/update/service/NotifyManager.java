// Stand-in for the Flyme app-update SDK (com.meizu.update), a vendor library that no registry serves:
// the title of an update, the app's name and the new version.
package com.meizu.update.service;

import android.content.Context;

import com.meizu.update.UpdateInfo;

public class NotifyManager {

    private NotifyManager() {
    }

    public static String getUpdateTitle(UpdateInfo info, Context context) {
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        return info == null || info.mVersionName == null ? appName : appName + " " + info.mVersionName;
    }
}
