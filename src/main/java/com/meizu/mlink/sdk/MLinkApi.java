/*
 * Wraps a bound remote service as one shared instance for sending bytes or Pdu messages to another
 * device and for passing connection-state updates to listeners. singleton(context) creates and
 * binds that instance, singleton() only returns it, and clearSingleton unbinds it and drops it.
 * Each request first waits on waitForService(), then passes the service a Bundle whose "action"
 * key selects the operation. State bundles that reach the receiver built by onBindEmptyReceiver
 * are sent to every registered OnConnectionChangedListener, and each listener filters them against
 * its own set of device ids.
 */
package com.meizu.mlink.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.meizu.android.mlink.impl.ServiceCallbacks;
import com.meizu.mlink.exception.ServiceNotAvailableException;
import com.meizu.mlink.internal.PduProtos;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

/**
 * MLinkApi主要用于跨设备数据交换
 * <p>
 * onConnectionChanged
 * 监听对端设备的连接变化
 *
 */
public final class MLinkApi extends MLinkApiBase {

    private static final String TAG = "MLinkApi";

    public static final String
            PATH_MLINK_TRANSPORT_STATE_CHANGED = "/mlink/transportStateChanged",
            PATH_MLINK_CONNECTION_STATE_CHANGED = "/mlink/connectionStateChanged",
            PATH_MLINK_DEVICE_CHANGED = "/mlink/deviceChanged";

    private static MLinkApi singleton;
    /**
     * Guards every read and write of singleton, so creating, looking up and clearing the instance
     * cannot interleave.
     */
    private static final Object SINGLETON_LOCK = new byte[0];

    /**
     * A concurrent key set lets listeners be added or removed on one thread while onReceive
     * iterates the set on another, without a ConcurrentModificationException.
     */
    public Set<OnConnectionChangedListener> connectionChangedListeners;

    public MLinkApi(Context context) {
        super(context);
        connectionChangedListeners = ConcurrentHashMap.newKeySet();
    }

    private boolean checkPermissions(String serviceId) {
        return true;
    }

    public static void clearSingleton() {
        synchronized (SINGLETON_LOCK) {
            if (singleton != null) {
                singleton.unbindService();
                singleton = null;
            }
        }
    }

    public static MLinkApi singleton() {
        synchronized (SINGLETON_LOCK) {
            if (singleton == null) {
                // Unlike singleton(Context), this never creates the instance, so one of the
                // creating calls must run first.
                throw new NullPointerException("Instance not initialized, call single(context) first");
            }
            return singleton;
        }
    }

    public static MLinkApi singleton(Context context) {
        synchronized (SINGLETON_LOCK) {
            if (singleton == null) {
                // Keeps the application context rather than the caller's, because the instance
                // lives until clearSingleton.
                singleton = new MLinkApi(context.getApplicationContext());
                singleton.bindService();
            }
            return singleton;
        }
    }

    @Override
    public void attachPduReceiver(PduReceiver receiver) {
        super.attachPduReceiver(receiver);
    }

    @Override
    public void bindService() {
        super.bindService();
        Timber.tag(TAG).d("bind service.%s", id());
    }

    @Override
    public void detachPduReceiver(PduReceiver receiver) {
        super.detachPduReceiver(receiver);
    }

    /**
     * 可用于检查当前是否找到对应的Node
     *
     * @param deviceId node id
     * @return boolean
     */
    public CompletableFuture<Boolean> isAvailable(String deviceId) {
        // A RemoteException or NullPointerException from request is only printed, so the reply
        // keeps its default and the result is false; exceptionally also maps any failure earlier
        // in the chain to false, so this future completes normally.
        return waitForService().thenApply(api -> {
            Bundle bundle = new Bundle();
            Bundle reply = new Bundle();
            bundle.putString("action", "isAvailable");
            bundle.putString("deviceID", deviceId);
            try {
                api.request(bundle, reply);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return reply.getBoolean("isAvailable", false);
        }).exceptionally(throwable -> Boolean.FALSE);
    }

    @Override
    public ServiceCallbacks.ReceiverCallback onBindEmptyReceiver() {
        return new ServiceCallbacks.ReceiverCallback() {
            @Override
            public void onReceive(Bundle result) throws RemoteException {
                Timber.tag(TAG).d("received onBindEmptyReceiver %s", id());

                // The class loader must be set before the first getString, because that call
                // unmarshals the bundle, and any parcelable values in it need the SDK's classes.
                result.setClassLoader(MLinkApi.class.getClassLoader());
                final String dataflagStr = result.getString("type");
                if ("data".equals(dataflagStr)) {
                    // data payloads are not handled here
                } else if ("state".equals(dataflagStr)) {
                    Timber.tag(TAG).d("received onStateChanged %s", id());
                    // Events without a device id are dropped; a missing "state" defaults to 0,
                    // which equals STATE_DISCONNECTED.
                    final String deviceId = result.getString("deviceID", "");
                    if (!TextUtils.isEmpty(deviceId)) {
                        final int state = result.getInt("state", 0);
                        Timber.tag(TAG).d(
                                "dispatching onStateChanged to listeners / size "
                                        + connectionChangedListeners.size()
                                        + id()
                        );
                        // state为连接状态，0代表断开，2代表连接
                        connectionChangedListeners.forEach(
                                listener -> listener.notify(deviceId, state));
                    }
                } else if ("error".equals(dataflagStr)) {
                    // errors are ignored
                }
            }
        };
    }

    public void registerOnConnectionChangedListener(OnConnectionChangedListener listener) {
        Timber.tag(TAG).d("registerOnConnectionChangedListener " + listener.hashCode() + id());
        connectionChangedListeners.add(listener);
    }

    /**
     * @param pdu Mlink Pdu
     * @return CompletableFuture
     */
    public CompletableFuture<Void> syncPdu(PduProtos.Pdu pdu) {
        // Builds a copy of pdu with the query "_msync_" set to "*" and leaves the caller's pdu
        // unchanged, then sends the copy through write.
        CompletableFuture<Void> future = write(pdu.toBuilder().putQuery("_msync_", "*").build().toByteArray());
        cleaner.autoDispose(future);
        return future;
    }

    public static final int STATE_UNKNOWN = -1,
            STATE_DISCONNECTED = 0, STATE_CONNECTING = 1, STATE_CONNECTED = 2, STATE_DISCONNECTING = 3;

    /**
     * 解除服务，会清除所有注册在MLinkApi上的连接状态监听
     */
    @Override
    public void unbindService() {
        Timber.tag(TAG).d("unbindService, clear connectionChangedListeners %s", id());
        // All listeners are dropped before the base unbind, so callers must register again after
        // the service is bound anew.
        connectionChangedListeners.clear();
        super.unbindService();
    }

    public void unregisterOnConnectionChangedListener(OnConnectionChangedListener listener) {
        Timber.tag(TAG).d("unregisterOnConnectionChangedListener " + listener.hashCode() + id());
        connectionChangedListeners.remove(listener);
    }

    /**
     * 跨设备写数据。
     *
     * @param data 要写入的数据
     */
    public CompletableFuture<Void> write(byte[] data) {
        // A reply without "resultCode" counts as 0, which means success; a RemoteException sets a
        // non-zero code. Any non-zero code throws inside thenAccept, so the returned future
        // completes exceptionally. For example, a reply with resultCode 5 makes the future fail
        // with ServiceNotAvailableException.
        return waitForService().thenAccept(api -> {
            int resultCode = 0;
            Bundle bundle = new Bundle();
            bundle.putString("action", "WRITE");
            bundle.putByteArray("data", data);
            try {
                Bundle reply = new Bundle();
                api.request(bundle, reply);
                resultCode = reply.getInt("resultCode", 0);
            } catch (RemoteException e) {
                e.printStackTrace();
                resultCode = -20008;
            }
            if (resultCode != 0) {
                throw new ServiceNotAvailableException();
            }
        });
    }

    public CompletableFuture<Void> writePdu(PduProtos.Pdu pdu) {
        // Sends the pdu exactly as serialized, without the sync query that syncPdu adds.
        CompletableFuture<Void> future = write(pdu.toByteArray());
        cleaner.autoDispose(future);
        return future;
    }

    //===================================================================================================
    public abstract static class OnConnectionChangedListener {
        /**
         * Holds the device ids whose changes reach onConnectionChanged; the entry "*" accepts
         * every id.
         */
        public Set<String> remoteNodeIds;

        {
            remoteNodeIds = ConcurrentHashMap.newKeySet();
        }

        public void add(String deviceId) {
            remoteNodeIds.add(deviceId);
        }

        public void clear() {
            remoteNodeIds.clear();
        }

        /**
         * With remoteNodeIds {"*"}, notify("A", 2) calls onConnectionChanged("A", 2); with only
         * {"B"}, the same call is ignored.
         */
        public void notify(String remoteNodeId, int state) {
            Timber.tag(TAG).d("notify state changed (" + remoteNodeId + "," + state + ")");
            // "*"表示监听任意remoteNodeId
            if (remoteNodeIds.contains(remoteNodeId) || remoteNodeIds.contains("*"))
                onConnectionChanged(remoteNodeId, state);
        }

        public abstract void onConnectionChanged(String remoteNodeId, int newState);

        public void remove(String deviceId) {
            remoteNodeIds.remove(deviceId);
        }

    }

}
