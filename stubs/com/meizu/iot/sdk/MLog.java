// Stand-in for com.meizu.iot.sdk.MLog, the logger of the embedded IoT SDK that the tree holds only
// in part. Written from the callers: d/i/w/e/dev with an optional tag (the default tag otherwise),
// DBG/DEV switches, a call-stack dump and masking of secret text in logs.
package com.meizu.iot.sdk;

import android.util.Log;

public final class MLog {
    private static final String DEFAULT_TAG = "IotSdk";

    /** Debug logging (d) is on in debuggable runs. */
    public static final boolean DBG = Log.isLoggable(DEFAULT_TAG, Log.DEBUG);
    /** Developer tracing (dev, call stacks) is on only when its tag is set to VERBOSE. */
    public static final boolean DEV = Log.isLoggable(DEFAULT_TAG, Log.VERBOSE);

    private MLog() {
    }

    private static String join(String... msgs) {
        if (msgs == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (String m : msgs) {
            sb.append(m);
        }
        return sb.toString();
    }

    public static void d(String msg) {
        Log.d(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void d(String tag, String... msgs) {
        Log.d(tag, join(msgs));
    }

    public static void i(String msg) {
        Log.i(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void i(String tag, String... msgs) {
        Log.i(tag, join(msgs));
    }

    public static void w(String msg) {
        Log.w(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void w(String tag, String... msgs) {
        Log.w(tag, join(msgs));
    }

    public static void e(String msg) {
        Log.e(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void e(String tag, String... msgs) {
        Log.e(tag, join(msgs));
    }

    /** Developer trace, written only when DEV is on. */
    public static void dev(String msg) {
        if (DEV) {
            Log.v(DEFAULT_TAG, String.valueOf(msg));
        }
    }

    public static void dev(String tag, String... msgs) {
        if (DEV) {
            Log.v(tag, join(msgs));
        }
    }

    /** Logs msg with the stack of the calling thread. */
    public static void printCallStack(String tag, String msg) {
        Log.d(tag, msg, new Throwable("call stack"));
    }

    /**
     * Masks a secret for logging: only the first and last character stay, for example
     * "password" gives "p******d". Text of two characters or less is fully masked.
     */
    public static String getSecurityText(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        int len = text.length();
        if (len <= 2) {
            return "**".substring(0, len);
        }
        StringBuilder sb = new StringBuilder(len);
        sb.append(text.charAt(0));
        for (int i = 1; i < len - 1; i++) {
            sb.append('*');
        }
        sb.append(text.charAt(len - 1));
        return sb.toString();
    }
}
