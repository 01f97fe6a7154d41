/*
 * Creates a platform Control.StatefulBuilder from a control id and a pending intent, passing both
 * through unchanged.
 */
package com.meizu.smarthome;

import android.app.PendingIntent;
import android.service.controls.Control;

public final class StatefulControlFactory {

    public static Control.StatefulBuilder newStatefulBuilder(String controlId, PendingIntent pendingIntent) {
        return new Control.StatefulBuilder(controlId, pendingIntent);
    }

}
