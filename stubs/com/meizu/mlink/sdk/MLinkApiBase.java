// Stand-in for com.meizu.mlink.sdk.MLinkApiBase of the MLink library (partly present in the tree): the base
// of MLinkApi, NodeApi and CacheApi. It binds the in-app MLinkService, hands the service proxy out through
// waitForService(), registers the subclass's push callback (onBindEmptyReceiver) and PduReceivers with the
// service, and cancels the futures given to cleaner when the service is unbound.
package com.meizu.mlink.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.meizu.android.mlink.impl.MLinkServiceProxy;
import com.meizu.android.mlink.impl.ServiceCallbacks;
import com.meizu.mlink.exception.ServiceNotAvailableException;
import com.meizu.mlink.internal.PduProtos;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

public abstract class MLinkApiBase {
    private static final String TAG = "MLinkApiBase";
    private static final String SERVICE_MLINK_INSIDE = "com.meizu.android.mlink.impl.MLinkService";

    protected final Context context;
    /** Futures handed to autoDispose are cancelled on unbindService if still pending. */
    protected final Cleaner cleaner = new Cleaner();

    private final Object lock = new Object();
    private CompletableFuture<MLinkServiceProxy> serviceFuture = new CompletableFuture<>();
    private final Map<PduReceiver, ServiceCallbacks> pduReceivers = new ConcurrentHashMap<>();
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            MLinkServiceProxy service = MLinkServiceProxy.ServiceBinderStub.asInterface(binder);
            if (service == null) {
                Timber.tag(TAG).e("no service proxy from %s %s", name, id());
                return;
            }
            try {
                ServiceCallbacks.ReceiverCallback callback = onBindEmptyReceiver();
                if (callback != null) {
                    service.registerCallback(clientId(), callback);
                }
                for (Map.Entry<PduReceiver, ServiceCallbacks> entry : pduReceivers.entrySet()) {
                    service.registerReceiver(receiverId(entry.getKey()), entry.getKey().computeIntentFilter(), entry.getValue());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            CompletableFuture<MLinkServiceProxy> future;
            synchronized (lock) {
                if (serviceFuture.isDone()) {
                    serviceFuture = new CompletableFuture<>();
                }
                future = serviceFuture;
            }
            future.complete(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Timber.tag(TAG).d("service disconnected %s", id());
            synchronized (lock) {
                if (serviceFuture.isDone()) {
                    serviceFuture = new CompletableFuture<>();
                }
            }
        }
    };

    public MLinkApiBase(Context context) {
        this.context = context;
    }

    /** Short identity of this api object, used in logs. */
    public String id() {
        return "@" + Integer.toHexString(System.identityHashCode(this));
    }

    private int clientId() {
        return System.identityHashCode(this);
    }

    private static int receiverId(PduReceiver receiver) {
        return System.identityHashCode(receiver);
    }

    public void bindService() {
        synchronized (lock) {
            if (bound) {
                return;
            }
            if (serviceFuture.isDone()) {
                serviceFuture = new CompletableFuture<>();
            }
            Intent intent = new Intent(SERVICE_MLINK_INSIDE).setClassName(context.getPackageName(), SERVICE_MLINK_INSIDE);
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                // Nothing will connect: waiting callers get the failure instead of waiting forever.
                Timber.tag(TAG).e("bind service failed %s", id());
                serviceFuture.completeExceptionally(new ServiceNotAvailableException());
            }
        }
    }

    public void unbindService() {
        CompletableFuture<MLinkServiceProxy> future;
        synchronized (lock) {
            if (!bound) {
                return;
            }
            bound = false;
            future = serviceFuture;
            serviceFuture = new CompletableFuture<>();
        }
        MLinkServiceProxy service = future.getNow(null);
        if (service != null) {
            for (PduReceiver receiver : pduReceivers.keySet()) {
                try {
                    service.unregisterReceiver(receiverId(receiver));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        future.cancel(false);
        cleaner.dispose();
        context.unbindService(connection);
    }

    /** Completes with the service proxy once the service is bound (at once when it already is). */
    public CompletableFuture<MLinkServiceProxy> waitForService() {
        synchronized (lock) {
            return serviceFuture;
        }
    }

    /** The subclass's receiver of the service's state pushes; null for none. */
    public ServiceCallbacks.ReceiverCallback onBindEmptyReceiver() {
        return null;
    }

    /** PDUs whose path the receiver registered are delivered to it while the service is bound. */
    public void attachPduReceiver(PduReceiver receiver) {
        ServiceCallbacks callback = new ServiceCallbacks.ReceiverCallback() {
            @Override
            public void onReceive(Bundle result) {
                byte[] data = result.getByteArray("data");
                if (!"data".equals(result.getString("type")) || data == null) {
                    return;
                }
                try {
                    receiver.onPduReceived(context, PduProtos.Pdu.parseFrom(data));
                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "bad pdu for %s", receiver);
                }
            }
        };
        pduReceivers.put(receiver, callback);
        waitForService().thenAccept(service -> {
            try {
                service.registerReceiver(receiverId(receiver), receiver.computeIntentFilter(), callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        });
    }

    public void detachPduReceiver(PduReceiver receiver) {
        if (pduReceivers.remove(receiver) == null) {
            return;
        }
        MLinkServiceProxy service = waitForService().getNow(null);
        if (service != null) {
            try {
                service.unregisterReceiver(receiverId(receiver));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /** Keeps pending futures so they can be cancelled together. */
    public static final class Cleaner {
        private final Set<CompletableFuture<?>> pending = ConcurrentHashMap.newKeySet();

        public void autoDispose(CompletableFuture<?> future) {
            pending.add(future);
            future.whenComplete((r, t) -> pending.remove(future));
        }

        public void dispose() {
            for (CompletableFuture<?> future : pending) {
                future.cancel(false);
            }
            pending.clear();
        }
    }
}
