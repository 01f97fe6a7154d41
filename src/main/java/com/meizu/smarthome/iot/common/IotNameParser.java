/*
 * Holds one process-wide resolver that maps hex pid and sku strings to a device name; until init
 * installs it, from logs a warning and returns an empty string.
 */
package com.meizu.smarthome.iot.common;

import com.meizu.smarthome.util.LogUtil;

public class IotNameParser {

    private static final String TAG = "IOT_IotNameParser";

    public interface CustomParser {
        String parse(String pid, String sku);
    }

    static CustomParser sCustomParser = null;

    /**
     * Only the first non-null registration sticks; later calls are ignored.
     */
    public static void init(CustomParser module) {
        if (sCustomParser == null) {
            sCustomParser = module;
        }
    }

    static public String from(String pid, String sku) {
        if (sCustomParser == null) {
            LogUtil.w(TAG, "IotNameParser init error.");
            return "";
        } else {
            return sCustomParser.parse(pid, sku);
        }
    }

}
