package com.meizu.smarthome.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;

/**
 * Builds a context whose display settings do not follow the system's user scaling, for pages
 * whose layouts are drawn to fixed sizes.
 */
public class DisplayUtil {

    /**
     * @param fixFontScale   font scale back to 1.0 (text ignores the system font size)
     * @param fixDisplaySize density back to the device's stable density (ignores "display size")
     */
    public static Context BuildContext(Context context, boolean fixFontScale, boolean fixDisplaySize) {
        if (context == null) {
            return null;
        }
        Configuration current = context.getResources().getConfiguration();
        Configuration config = new Configuration(current);
        boolean changed = false;
        if (fixFontScale && config.fontScale != 1.0f) {
            config.fontScale = 1.0f;
            changed = true;
        }
        if (fixDisplaySize) {
            int stable = DisplayMetrics.DENSITY_DEVICE_STABLE;
            if (stable > 0 && config.densityDpi != stable) {
                config.densityDpi = stable;
                changed = true;
            }
        }
        if (!changed) {
            return context;
        }
        // keeps the caller as base (services, window token) and its theme; only resources change
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, context.getTheme());
        wrapper.applyOverrideConfiguration(config);
        return wrapper;
    }
}
