// Stand-in for the Flyme date helper (com.meizu.common.util.DateTimeUtils), a vendor library that no
// registry serves: formats a time stamp with the platform DateUtils and the given format flags.
package com.meizu.common.util;

import android.content.Context;
import android.text.format.DateUtils;

public class DateTimeUtils {

    private DateTimeUtils() {
    }

    /** flags are DateUtils.FORMAT_* bits (FORMAT_SHOW_TIME = 1 shows the time of day). */
    public static String formatTimeStampString(Context context, long timeMillis, int flags) {
        return DateUtils.formatDateTime(context, timeMillis, flags);
    }
}
