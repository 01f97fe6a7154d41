// Stand-in for com.meizu.android.mlink.impl.MLinkServiceProxy of the MLink library (partly present in the
// tree): the MLink service's binder interface. The service implements ServiceBinderStub; clients get it with
// asInterface. In-process binder only (the service runs in the app's process): asInterface returns the
// service's own object, and a binder from another process gives null.
package com.meizu.android.mlink.impl;

import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.meizu.mlink.sdk.IDeviceScanCallback;

public interface MLinkServiceProxy extends IInterface {

    void addCallback(int pid, ServiceCallbacks callbacks) throws RemoteException;

    void registerReceiver(int receiverPid, IntentFilter filter, ServiceCallbacks callbacks) throws RemoteException;

    void unregisterReceiver(int receiverPid) throws RemoteException;

    /** Handles the request in args ("action" and its values) and writes the answer into callbackData. */
    void sendRequest(Bundle args, Bundle callbackData) throws RemoteException;

    void addScanCallback(int pid, IDeviceScanCallback callbacks) throws RemoteException;

    // The client-side names of the same calls.

    default void registerCallback(int pid, ServiceCallbacks callbacks) throws RemoteException {
        addCallback(pid, callbacks);
    }

    default void registerScanCallback(int pid, IDeviceScanCallback callbacks) throws RemoteException {
        addScanCallback(pid, callbacks);
    }

    default void request(Bundle args, Bundle result) throws RemoteException {
        sendRequest(args, result);
    }

    default void call(Bundle args, Bundle result) throws RemoteException {
        sendRequest(args, result);
    }

    default void handleRequest(Bundle args, Bundle result) throws RemoteException {
        sendRequest(args, result);
    }

    abstract class ServiceBinderStub extends Binder implements MLinkServiceProxy {
        private static final String DESCRIPTOR = "com.meizu.android.mlink.impl.MLinkServiceProxy";

        @SuppressWarnings("this-escape")
        public ServiceBinderStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static MLinkServiceProxy asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof MLinkServiceProxy ? (MLinkServiceProxy) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
