/*
 * Formats a second count as zero-padded "mm:ss", or as "hh:mm:ss" once there is at least one hour,
 * reusing one lazily created DecimalFormat.
 */
package com.meizu.smarthome.util;

import android.icu.text.DecimalFormat;

public class TimeUtil {

    private static DecimalFormat sDecimalFormat;

    public static String formatTime(int seconds) {
        if (sDecimalFormat == null){
            sDecimalFormat = new DecimalFormat("00");
        }
        String h = sDecimalFormat.format(seconds / 3600);
        String m = sDecimalFormat.format(seconds % 3600 / 60);
        String s = sDecimalFormat.format(seconds % 60);
        // Hours are dropped only when they format to "00": 125 gives "02:05", while 3725 gives
        // "01:02:05".
        if("00".equals(h)){
            return m+":"+s;
        }
        return h+":"+m+":"+s;
    }
}
