// Stand-in for com.meizu.android.mlink.MLinkLog, the log helper of the MLink library (partly present in
// the tree): writes to logcat at debug level.
package com.meizu.android.mlink;

import android.util.Log;

public class MLinkLog {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
