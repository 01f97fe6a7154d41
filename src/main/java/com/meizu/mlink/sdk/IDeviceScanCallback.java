/*
 * Defines the callback a scan uses to report found devices, completion, timeouts and errors, in
 * binder form so caller and callee may live in different processes. Stub is the receiving side:
 * onTransact checks the interface token, unpacks arguments from the Parcel by transaction code and
 * calls the implementation. Proxy is the sending side: it packs the same arguments in the same
 * order, performs a blocking transact, then rethrows any exception the remote reported.
 * asInterface picks between the two, and a process-wide default implementation, set once, receives
 * calls a remote does not recognise.
 */
package com.meizu.mlink.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * 扫描设备回调
 */
public interface IDeviceScanCallback extends IInterface {
    /**
     * No-op implementation; since asBinder returns null it cannot be sent over binder, but it
     * works as an in-process base or as the default implementation.
     */
    class Default implements IDeviceScanCallback {
        @Override
        public void onDeviceFound(MLinkDevice device) {
        }

        @Override
        public void onTimeout() {
        }

        @Override
        public void onError() {
        }

        @Override
        public void onScanComplete(List<MLinkDevice> deviceList) {
        }

        @Override
        public void onGetError(int errorCode, String message) {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IDeviceScanCallback {
        /** Construct the stub at attach it to the interface. */
        @SuppressWarnings("this-escape")
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // asInterface returns it directly within the same process instead of wrapping it in a
            // Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.meizu.mlink.sdk.IDeviceScanCallback
         * interface, generating a proxy if needed.
         */
        public static IDeviceScanCallback asInterface(IBinder obj) {
            // A null binder maps to a null callback.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDeviceScanCallback))) {
                return ((IDeviceScanCallback) iin);
            }
            // No local object under DESCRIPTOR means the binder lives elsewhere, so calls go
            // through a Proxy.
            return new IDeviceScanCallback.Stub.Proxy(obj);
        }

        public static IDeviceScanCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Only the first non-null impl is kept: null returns false and leaves the slot empty,
         * while any call after one has been set throws IllegalStateException, even with null.
         */
        public static boolean setDefaultImpl(IDeviceScanCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Written first by every proxy call and checked by enforceInterface in onTransact; a
         * mismatch fails the call with SecurityException, so both sides must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.meizu.mlink.sdk.IDeviceScanCallback";

        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, e.g. onScanComplete is
         * FIRST_CALL_TRANSACTION + 1; both ends must agree, so renumbering or reordering breaks a
         * peer built with the old values.
         */
        public static final int TRANSACTION_onDeviceFound = (IBinder.FIRST_CALL_TRANSACTION + 0);
        public static final int TRANSACTION_onScanComplete = (IBinder.FIRST_CALL_TRANSACTION + 1);
        public static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 2);
        public static final int TRANSACTION_onTimeout = (IBinder.FIRST_CALL_TRANSACTION + 3);
        public static final int TRANSACTION_onGetError = (IBinder.FIRST_CALL_TRANSACTION + 4);

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the framework's descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onDeviceFound: {
                    data.enforceInterface(descriptor);
                    com.meizu.mlink.sdk.MLinkDevice _arg0;
                    // A leading int flags presence: 0 means the proxy sent null, anything else
                    // means an MLinkDevice follows, matching the writes in Proxy.onDeviceFound.
                    if ((0 != data.readInt())) {
                        _arg0 = com.meizu.mlink.sdk.MLinkDevice.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onDeviceFound(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onScanComplete: {
                    data.enforceInterface(descriptor);
                    java.util.List<com.meizu.mlink.sdk.MLinkDevice> _arg0;
                    // deviceList travels as an out parameter: nothing is read from data, the
                    // implementation fills this empty list, and it is written after
                    // writeNoException so the reply holds the exception header first and the list
                    // second, the order the proxy reads them.
                    _arg0 = new java.util.ArrayList<>();
                    this.onScanComplete(_arg0);
                    reply.writeNoException();
                    reply.writeTypedList(_arg0);
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(descriptor);
                    this.onError();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onTimeout: {
                    data.enforceInterface(descriptor);
                    this.onTimeout();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onGetError: {
                    data.enforceInterface(descriptor);
                    // Reads the int before the string, the order Proxy.onGetError writes them.
                    this.onGetError(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder, which handles its built-in codes and returns
                    // false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Sends each callback to a remote binder; every method blocks until the remote's
         * onTransact returns.
         */
        public static class Proxy implements IDeviceScanCallback {
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Called when a device is found.
             */
            @Override public void onDeviceFound(com.meizu.mlink.sdk.MLinkDevice device) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((device != null)) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call that waits for the reply. transact returns
                    // false when the remote does not handle the code; then the default
                    // implementation, if set, gets the call instead and the reply is not read.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onDeviceFound, _data, _reply, 0);
                    if (!_status && IDeviceScanCallback.Stub.getDefaultImpl() != null) {
                        IDeviceScanCallback.Stub.getDefaultImpl().onDeviceFound(device);
                        return;
                    }
                    // Rethrows an exception the remote reported through writeException, before any
                    // result is read.
                    _reply.readException();
                } finally {
                    // Parcels come from a shared pool and are returned in finally, even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void onTimeout() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onTimeout, _data, _reply, 0);
                    if (!_status && IDeviceScanCallback.Stub.getDefaultImpl() != null) {
                        IDeviceScanCallback.Stub.getDefaultImpl().onTimeout();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void onError() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onError, _data, _reply, 0);
                    if (!_status && IDeviceScanCallback.Stub.getDefaultImpl() != null) {
                        IDeviceScanCallback.Stub.getDefaultImpl().onError();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void onScanComplete(java.util.List<com.meizu.mlink.sdk.MLinkDevice> deviceList) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The list contents are not sent; the remote starts from an empty list and
                    // returns what it filled.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onScanComplete, _data, _reply, 0);
                    if (!_status && IDeviceScanCallback.Stub.getDefaultImpl() != null) {
                        IDeviceScanCallback.Stub.getDefaultImpl().onScanComplete(deviceList);
                        return;
                    }
                    _reply.readException();
                    // readTypedList overwrites the caller's list to match the reply, setting,
                    // appending or removing elements, so deviceList must be a non-null mutable
                    // list; e.g. a 3-element list with 2 returned devices ends with 2.
                    _reply.readTypedList(deviceList, com.meizu.mlink.sdk.MLinkDevice.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onGetError(int errorCode, String message) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(errorCode);
                    _data.writeString(message);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onGetError, _data, _reply, 0);
                    if (!_status && IDeviceScanCallback.Stub.getDefaultImpl() != null) {
                        IDeviceScanCallback.Stub.getDefaultImpl().onGetError(errorCode, message);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Shared by every Proxy and read through Stub.getDefaultImpl; null until
             * setDefaultImpl stores one.
             */
            public static IDeviceScanCallback sDefaultImpl;
        }
    }

    /**
     * Called when a device is found.
     */
    public void onDeviceFound(com.meizu.mlink.sdk.MLinkDevice device) throws android.os.RemoteException;

    public void onTimeout() throws android.os.RemoteException;

    public void onError() throws android.os.RemoteException;

    public void onScanComplete(java.util.List<com.meizu.mlink.sdk.MLinkDevice> deviceList) throws android.os.RemoteException;

    public void onGetError(int errorCode, String message) throws RemoteException;
}
