// Stand-in for com.espressif.blemesh.client.MeshSeqSyncer of the Espressif BLE-mesh library: the app
// registers a delegate that fetches the network's sequence number; the library asks it through requestSync.
package com.espressif.blemesh.client;

public class MeshSeqSyncer {

    public interface SyncListener {
        void onSyncResult(boolean success);
    }

    public interface Delegate {
        void requestSync(SyncListener listener);
    }

    private static volatile Delegate sDelegate;

    public static void initDelegate(Delegate delegate) {
        sDelegate = delegate;
    }

    /** Asks the delegate to sync; without one the listener hears failure at once. */
    public static void requestSync(SyncListener listener) {
        Delegate delegate = sDelegate;
        if (delegate != null) {
            delegate.requestSync(listener);
        } else if (listener != null) {
            listener.onSyncResult(false);
        }
    }
}
