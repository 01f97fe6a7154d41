// Stand-in for com.meizu.android.mlink.impl.ServiceCallbacks of the MLink library (partly present in the
// tree): the callback the MLink service sends Bundles to. In-process binder only: a callback passed within
// the app's process is called directly.
package com.meizu.android.mlink.impl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ServiceCallbacks extends IInterface {

    /** Receives one message from the service: "type" is data, state or error. */
    void onReceive(Bundle result) throws RemoteException;

    /** The service's name for delivering a message. */
    default void onMessage(Bundle message) throws RemoteException {
        onReceive(message);
    }

    abstract class Stub extends Binder implements ServiceCallbacks {
        private static final String DESCRIPTOR = "com.meizu.android.mlink.impl.ServiceCallbacks";

        @SuppressWarnings("this-escape")
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ServiceCallbacks asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ServiceCallbacks ? (ServiceCallbacks) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** A callback bound to a receiver registered with the service. */
    abstract class ReceiverCallback extends Stub {
    }
}
