/*
 * Creates a platform Control.StatelessBuilder from a control id and a pending intent, passing both
 * through unchanged.
 */
package com.meizu.smarthome;

import android.app.PendingIntent;
import android.service.controls.Control;

public final class StatelessControlFactory {

    public static Control.StatelessBuilder newStatelessBuilder(String controlId, PendingIntent pendingIntent) {
        return new Control.StatelessBuilder(controlId, pendingIntent);
    }
}
