/*
 * Callback for offline service availability changes; the default ignores them.
 */
package com.meizu.iot.sdk.lighting;

import androidx.annotation.Keep;

@Keep
public interface OfflineServiceAvailabilityListener {

    default void onOfflineServiceAvailable(boolean available) {
    }
}
