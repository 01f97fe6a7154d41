// Stand-in for the Flyme app-update SDK (com.meizu.update), a vendor library that no registry serves.
// Usage statistics are not rebuilt: actions go to the debug log only.
package com.meizu.update.usage;

import android.content.Context;
import android.util.Log;

public class UpdateUsageCollector {

    public enum UpdateAction {
        Download_Del
    }

    private static final String TAG = "UpdateUsageCollector";
    private static UpdateUsageCollector sInstance;

    private UpdateUsageCollector() {
    }

    public static synchronized UpdateUsageCollector getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UpdateUsageCollector();
        }
        return sInstance;
    }

    public void onLog(UpdateAction action, String versionName) {
        Log.d(TAG, action + " " + versionName);
    }
}
