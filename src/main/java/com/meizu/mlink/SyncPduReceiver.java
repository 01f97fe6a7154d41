/*
 * Base receiver that widens the inherited intent filter, so subclasses also get broadcasts for the
 * PDU sync action.
 */
package com.meizu.mlink;

import android.content.IntentFilter;

import com.meizu.mlink.sdk.PduReceiver;

public abstract class SyncPduReceiver extends PduReceiver {
    @Override
    public IntentFilter computeIntentFilter() {
        // Adds to the superclass filter rather than replacing it, so the inherited actions still
        // match.
        IntentFilter filter = super.computeIntentFilter();
        filter.addAction("com.meizu.mlink.PDU_SYNC");
        return filter;
    }
}
