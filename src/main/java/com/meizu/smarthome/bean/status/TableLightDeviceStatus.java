/*
 * Reads an alarm timer out of a JSON array string. Every getter calls findTimerProp with one field
 * name, which scans the array for objects whose evt is "alarm" and returns that field as text. The
 * getter then converts the text: state to a TimerState, timeE and timeP to longs and gear to an
 * int. Each falls back to FREED or 0.
 */
package com.meizu.smarthome.bean.status;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Objects;

public class TableLightDeviceStatus {

    /**
     * If several entries are alarms, the last one wins. Any exception, such as malformed JSON, a
     * missing evt or a missing field, stops the scan and returns what was found so far, or an
     * empty string, so the result is never null. For example,
     * [{"evt":"alarm","state":"paused","gear":"2"}] with "gear" gives "2".
     */
    private static String findTimerProp(String propName, String timerJson) {
        String propVal = "";
        try {
            if (!TextUtils.isEmpty(timerJson)) {
                JsonArray arrayElements = JsonParser.parseString(timerJson).getAsJsonArray();
                for (JsonElement element : arrayElements) {
                    String evt = element.getAsJsonObject().get("evt").getAsString();
                    if (Objects.equals(evt, "alarm")) {
                        propVal = element.getAsJsonObject().get(propName).getAsString();
                    }
                }
            }
        } catch (Exception e) {
        }
        return propVal;
    }

    public static TimerState getTimerState(String appointTimerRpop) {
        TimerState obj = TimerState.FREED;
        if (!TextUtils.isEmpty(appointTimerRpop)) {
            String timerState = findTimerProp("state", appointTimerRpop);
            // Empty input and unrecognised states both keep FREED. The switch cannot receive null,
            // because findTimerProp never returns it.
            switch (timerState) {
                case "started":
                    obj = TimerState.STARTED;
                    break;
                case "paused":
                    obj = TimerState.PAUSED;
                    break;
                case "ended":
                    obj = TimerState.ENDED;
                    break;
                case "freed":
                    obj = TimerState.FREED;
                    break;
            }
        }
        return obj;
    }

    public static long getTimerEndStamp(String appointTimerRpop) {
        String timeE = findTimerProp("timeE", appointTimerRpop);
        if (!TextUtils.isEmpty(timeE)) {
            try {
                // A missing or non-numeric timeE gives 0; getTimerGear and getTimerPauseStamp fall
                // back to 0 the same way.
                return Long.parseLong(timeE);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public static int getTimerGear(String appointTimerRpop) {
        String gear = findTimerProp("gear", appointTimerRpop);
        if (!TextUtils.isEmpty(gear)) {
            try {
                return Integer.parseInt(gear);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public static long getTimerPauseStamp(String appointTimerRpop) {
        String timeP = findTimerProp("timeP", appointTimerRpop);
        if (!TextUtils.isEmpty(timeP)) {
            try {
                return Long.parseLong(timeP);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
}
