// Stand-in for the Flyme open-id SDK (com.meizu.flyme.openidsdk.OpenIdHelper), a vendor library that no
// registry serves. No advertising-id service exists on this host, so no OAID is ever available.
package com.meizu.flyme.openidsdk;

import android.content.Context;

public class OpenIdHelper {

    private OpenIdHelper() {
    }

    /** The device's OAID, or null when no id service answers (always, here). */
    public static String getOAID(Context context) {
        return null;
    }
}
