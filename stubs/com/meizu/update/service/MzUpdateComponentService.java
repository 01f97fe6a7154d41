// Stand-in for the Flyme app-update SDK (com.meizu.update), a vendor library that no registry serves.
// The update component's download service is not rebuilt: requests are kept (the pending update and
// whether it is paused) but no download runs, so no state or progress is ever reported.
package com.meizu.update.service;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.meizu.update.UpdateInfo;

public class MzUpdateComponentService {

    private static final String TAG = "MzUpdateComponentService";
    private static UpdateInfo sPending;
    private static boolean sPaused;

    private MzUpdateComponentService() {
    }

    public static synchronized void requestDownload(Context context, UpdateInfo info, Bundle extras) {
        sPending = info;
        sPaused = false;
        Log.w(TAG, "requestDownload " + info + ": no download service in this build");
    }

    public static synchronized void requestPauseDownload(Context context) {
        sPaused = sPending != null;
    }

    public static synchronized void requestCancelDownload(Context context) {
        sPending = null;
        sPaused = false;
    }
}
