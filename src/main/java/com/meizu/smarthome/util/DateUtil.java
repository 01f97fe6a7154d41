package com.meizu.smarthome.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Time-of-day texts for the timing pages. Times travel as "H:mm" strings (see
 * TimingTaskManager.getOpenTime); date arithmetic lives in DateUtils.
 */
public class DateUtil {

    /**
     * Parses "H:mm" into {hour, minute}. A part that is missing or not a number is -1, so callers
     * can fall back to the current time.
     */
    public static int[] getTimeOfDay(String time) {
        int[] result = {-1, -1};
        if (time == null) {
            return result;
        }
        String[] parts = time.trim().split(":");
        for (int i = 0; i < 2 && i < parts.length; i++) {
            try {
                result[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    /** Formats an "H:mm" time in the user's 12/24-hour setting. Unparsable input is returned as is. */
    public static String getTimeString(Context context, String time) {
        int[] hm = getTimeOfDay(time);
        if (hm[0] < 0 || hm[1] < 0) {
            return time;
        }
        return getTimeString(context, hm[0], hm[1]);
    }

    public static String getTimeString(Context context, int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        String pattern = DateFormat.is24HourFormat(context) ? "H:mm" : "h:mm a";
        return DateFormat.format(pattern, c).toString();
    }

    public static boolean isSameDay(long timeA, long timeB) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(timeA);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(timeB);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
