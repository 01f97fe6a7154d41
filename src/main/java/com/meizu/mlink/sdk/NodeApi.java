/*
 * Client-side API that sends node requests to a bound link service and relays the service's
 * callbacks to registered listeners. Each query builds a request Bundle with an ACTION_* value
 * under KEY_ACTION plus its parameters. It hands that Bundle and an empty response Bundle to
 * handleRequest once the future from waitForService() yields the service, then reads results back
 * from the response. Callbacks from the service arrive through the ReceiverCallback built in
 * onBindEmptyReceiver and fan out to the two listener sets. One shared instance is created and
 * bound by singleton(Context), must exist before singleton() is called, and is released by
 * clearSingleton(), which unbinds it and empties both listener sets.
 */
package com.meizu.mlink.sdk;

import static com.meizu.mlink.sdk.Requests.ACTION_DECODE_FROM_QR_CODE_STRING;
import static com.meizu.mlink.sdk.Requests.ACTION_ENCODE_FOR_QR_CODE_STRING;
import static com.meizu.mlink.sdk.Requests.ACTION_IS_AVAILABLE;
import static com.meizu.mlink.sdk.Requests.ACTION_QUERY_LOCAL_COMPANION;
import static com.meizu.mlink.sdk.Requests.ACTION_QUERY_REMOTE_COMPANIONS;
import static com.meizu.mlink.sdk.Requests.ACTION_REMOVE_REMOTE_COMPANION;
import static com.meizu.mlink.sdk.Requests.ACTION_SAVE_REMOTE_COMPANION;
import static com.meizu.mlink.sdk.Requests.ACTION_START_AS_CENTRAL;
import static com.meizu.mlink.sdk.Requests.KEY_ACTION;
import static com.meizu.mlink.sdk.Requests.KEY_APP_LINK;
import static com.meizu.mlink.sdk.Requests.KEY_DEVICE;
import static com.meizu.mlink.sdk.Requests.KEY_DEVICE_ID;
import static com.meizu.mlink.sdk.Requests.KEY_IS_AVAILABLE;
import static com.meizu.mlink.sdk.Requests.KEY_LOCAL_COMPANION;
import static com.meizu.mlink.sdk.Requests.KEY_REMOTE_COMPANION;
import static com.meizu.mlink.sdk.Requests.KEY_REMOTE_COMPANIONS;
import static com.meizu.mlink.sdk.Requests.KEY_TRANSPORT;
import static com.meizu.mlink.sdk.Requests.KEY_TRANSPORT_STATE;
import static com.meizu.mlink.sdk.Requests.KEY_TYPE;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.meizu.android.mlink.impl.MLinkServiceProxy;
import com.meizu.android.mlink.impl.ServiceCallbacks;
import com.meizu.mlink.exception.ApiException;
import com.meizu.mlink.exception.EmptyValueException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArraySet;

import timber.log.Timber;

/**
 * 节点API，相关节点任务通过此API进行实现。
 */
public final class NodeApi extends MLinkApiBase {

    /** ModuleName for logger */
    private static final String TAG = "NodeApi";
    /**
     * Guards creation, lookup and clearing of the shared instance, so concurrent callers all see
     * the same instance.
     */
    private static final Object SINGLETON_LOCK = new byte[0];
    /**
     * Static, so it is shared by every instance in the process: only one startCentral request is
     * in flight at a time, even when several connectNode futures run in parallel on the async
     * executor.
     */
    private static final Object START_CENTRAL_LOCK = new byte[0];
    private static NodeApi singleton;

    /**
     * Called from the callback built in onBindEmptyReceiver, with a fresh copy of the remote
     * device list each time a device-type message arrives.
     */
    public interface OnNodesChangedListener {
        /**
         * @param nodes 节点列表
         * @description 节点信息更新回调
         */
        void onNodesChanged(List<Node> nodes);
    }

    /**
     * Receives the raw transport state int; Requests defines 0 to 3 as idle, upstream, downstream
     * and streaming, and 0 is also the fallback when a message carries no state.
     */
    public interface OnTransportStateChangedListener {
        /**
         * @param state 传输状态
         * @description 节点传输状态回调
         */
        void onTransportStateChanged(int state);
    }

    /**
     * 监听设备节点变更
     */
    public Set<OnNodesChangedListener> nodesChangedListeners = new CopyOnWriteArraySet<>();
    /**
     * 监听传输状态变更
     */
    public Set<OnTransportStateChangedListener> transportStateChangedListeners = new CopyOnWriteArraySet<>();

    /**
     * @description 节点API实现类
     */
    public NodeApi(Context context) {
        // Only the application context reaches the base class, so an Activity passed in is not
        // kept by this API.
        super(context.getApplicationContext());
    }

    public static void clearSingleton() {
        // After clearing, the next singleton(Context) call builds and binds a fresh instance; with
        // no instance present this does nothing.
        synchronized (SINGLETON_LOCK) {
            if (singleton != null) {
                // Unbinding also empties both listener sets, as unbindService below shows.
                singleton.unbindService();
                singleton = null;
            }
        }
    }

    /**
     * 获取Singleton单例对象
     * <p> 需先执行singleton(Context context)接口初始化单例对象。</p>
     * @return
     * @description 获取节点API单例
     */
    public static NodeApi singleton() {
        synchronized (SINGLETON_LOCK) {
            if (singleton == null) {
                // Reached when singleton(Context) has not run yet or clearSingleton() has reset
                // the instance.
                throw new NullPointerException("Instance not initialized, call single(context) first");
            }
            return singleton;
        }
    }

    /**
     * @param context Context
     * @return
     * @description 通过上下文初始化单例，并绑定与服务的连接。
     */
    public static NodeApi singleton(Context context) {
        synchronized (SINGLETON_LOCK) {
            // Binding happens only when the instance is first created, so later calls return the
            // same bound instance and ignore the context they pass.
            if (singleton == null) {
                singleton = new NodeApi(context.getApplicationContext());
                singleton.bindService();
            }
            return singleton;
        }
    }

    @Override
    public void bindService() {
        super.bindService();
        Timber.tag(TAG).d("bind service.%s", id());
    }

    /**
     * 根据设备ID连接某个设备
     * @param deviceId 设备ID
     * @return
     */
    public CompletableFuture<Void> connectNode(String deviceId) {
        // Uses the async variant, so the blocking handleRequest call runs while holding
        // START_CENTRAL_LOCK off the thread that completes waitForService(). The response is never
        // read; on success the future completes with null.
        return waitForService()
                .thenApplyAsync(mlinkService -> {
                    Bundle request = new Bundle();
                    Bundle response = new Bundle();
                    request.putString(KEY_ACTION, ACTION_START_AS_CENTRAL);
                    request.putString(KEY_DEVICE_ID, deviceId);
                    try {
                        synchronized (START_CENTRAL_LOCK) {
                            mlinkService.handleRequest(request, response);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // Wrapping in CompletionException makes the future complete exceptionally
                        // with the RemoteException as its cause.
                        throw new CompletionException(e);
                    }
                    return null;
                });
    }

    /**
     * 解析二维码(APP LINK)扫到的字符串，拿到表示设备的名字和DeviceId
     * @param appLink AppLink
     * @return
     */
    public CompletableFuture<MLinkDevice> decodeQrCodeAppLink(String appLink) {
        return waitForService().thenApply(mlinkService -> {
            Bundle request = new Bundle();
            Bundle response = new Bundle();
            request.putString(KEY_ACTION, ACTION_DECODE_FROM_QR_CODE_STRING);
            request.putString(KEY_APP_LINK, appLink);
            try {
                mlinkService.handleRequest(request, response);
                // The response must use this SDK's class loader before getParcelable, or the
                // parcelled MLinkDevice cannot be unmarshalled; a reply without KEY_DEVICE yields
                // a null device.
                response.setClassLoader(getClass().getClassLoader());
                return response.getParcelable(KEY_DEVICE);
            } catch (RemoteException e) {
                // Turns the remote failure into an exceptional completion that carries this
                // message and the RemoteException.
                throw new ApiException("decode qr code error", e);
            }
        });
    }

    /**
     * 获取可以展示到二维码的字符串
     * @param appLink AppLink 需要配的qr码参数
     * @return
     */
    public CompletableFuture<String> encodeQrCodeAppLink(String appLink) {
        return waitForService().thenApply(mlinkService -> {
            Bundle request = new Bundle();
            Bundle response = new Bundle();
            request.putString(KEY_ACTION, ACTION_ENCODE_FOR_QR_CODE_STRING);
            request.putString(KEY_APP_LINK, appLink);
            try {
                mlinkService.handleRequest(request, response);
                // The service writes the encoded string back under the same KEY_APP_LINK key used
                // for the input; the result is null if that key is absent.
                return response.getString(KEY_APP_LINK);
            } catch (RemoteException e) {
                throw new ApiException("encode qr code error", e);
            }
        });
    }

    /**
     * 获取本地设备
     * @return
     */
    public CompletableFuture<MLinkDevice> getLocalDevice() {
        return waitForService().thenApply(mlinkService -> {
            MLinkDevice device = null;
            try {
                Bundle request = new Bundle();
                Bundle response = new Bundle();
                request.putString(KEY_ACTION, ACTION_QUERY_LOCAL_COMPANION);
                mlinkService.handleRequest(request, response);
                response.setClassLoader(getClass().getClassLoader());
                device = response.getParcelable(KEY_LOCAL_COMPANION);
            } catch (RemoteException e) {
                // A RemoteException is only printed, so device stays null. The check below then
                // turns both a failed call and an empty reply into EmptyValueException.
                e.printStackTrace();
            }
            if (device == null)
                throw new EmptyValueException("can't get local device.");
            return device;
        });
    }

    /**
     * 获取本地节点
     * @return
     */
    public CompletableFuture<Node> getLocalNode() {
        // The identity mapping only widens the MLinkDevice result to Node; failures from
        // getLocalDevice pass through unchanged.
        return getLocalDevice().thenApply(device -> device);
    }

    /**
     * 获取已保存的对端设备
     * @return
     */
    public CompletableFuture<List<MLinkDevice>> getRemoteDevices() {
        return waitForService().thenApply(mlinkService -> {
            List<MLinkDevice> devices = null;
            Bundle request = new Bundle();
            Bundle response = new Bundle();
            request.putString(KEY_ACTION, ACTION_QUERY_REMOTE_COMPANIONS);
            try {
                mlinkService.handleRequest(request, response);
                response.setClassLoader(getClass().getClassLoader());
                devices = response.getParcelableArrayList(KEY_REMOTE_COMPANIONS);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Callers never get an empty list: no reply, a RemoteException or zero devices all
            // complete the future exceptionally with EmptyValueException.
            if (devices == null || devices.size() < 1) {
                throw new EmptyValueException("Couldn't find remote devices");
            }
            return devices;
        });
    }

    /**
     * 获取远端节点
     * @return
     */
    public CompletableFuture<List<Node>> getRemoteNodes() {
        return getRemoteDevices().thenApply(devices -> {
            List<Node> result = new ArrayList<>();
            // Each device is handed to a NodeConverter built with this API and the result list,
            // and the returned list holds what those calls add. When getRemoteDevices fails, this
            // step is skipped and its exception propagates.
            devices.forEach(new NodeConverter(this, result));
            return result;
        });
    }

    /**
     * 获取连接状态
     * @param deviceId 设备id
     * @return
     */
    public CompletableFuture<Boolean> isAvailable(String deviceId) {
        return waitForService().thenApply(mlinkService -> {
            Bundle request = new Bundle();
            Bundle response = new Bundle();
            request.putString(KEY_ACTION, ACTION_IS_AVAILABLE);
            request.putString(KEY_DEVICE_ID, deviceId);
            try {
                mlinkService.handleRequest(request, response);
            } catch (RemoteException | NullPointerException e) {
                e.printStackTrace();
            }
            // A reply that lacks KEY_IS_AVAILABLE also gives false.
            return response.getBoolean(KEY_IS_AVAILABLE, false);
        });
    }

    /**
     * @return ReceiverCallback 用于监听远端设备列表或者传输状态变更
     * @description 监听回调处理
     */
    @Override
    public ServiceCallbacks.ReceiverCallback onBindEmptyReceiver() {
        // Dispatches on KEY_TYPE. KEY_DEVICE delivers the remote device list, KEY_TRANSPORT
        // delivers a transport state int, and any other type is ignored.
        return new ServiceCallbacks.ReceiverCallback() {
            @Override
            public void onReceive(Bundle response) throws RemoteException {
                // Uses the class loader of this callback class, so the parcelled MLinkDevice
                // entries can be read.
                response.setClassLoader(getClass().getClassLoader());
                String value = response.getString(KEY_TYPE);
                if (KEY_DEVICE.equals(value)) {
                    Timber.tag(TAG).d("receive device changed");
                    List<MLinkDevice> remoteDevices = response.getParcelableArrayList(KEY_REMOTE_COMPANIONS);
                    if (remoteDevices != null) {
                        // One snapshot copy is shared by all listeners, and the raw List cast
                        // passes it as List<Node>. A message without the list calls no listener.
                        List<MLinkDevice> copy = new ArrayList<>(remoteDevices);
                        // The copy-on-write set is iterated over a snapshot, so a listener may
                        // register or unregister during dispatch without breaking the loop.
                        for (OnNodesChangedListener listener : nodesChangedListeners) {
                            listener.onNodesChanged((List) copy);
                        }
                    }
                } else if (KEY_TRANSPORT.equals(value)) {
                    Timber.tag(TAG).d("receive transport state changed");
                    // A missing state reads as 0, which equals TRANSPORT_STATE_IDLE.
                    int state = response.getInt(KEY_TRANSPORT_STATE, 0);
                    for (OnTransportStateChangedListener listener : transportStateChangedListeners) {
                        listener.onTransportStateChanged(state);
                    }
                }
            }
        };
    }

    /**
     * @param listener listener
     * @description 注册设备状态变更监听
     */
    public void registerOnNodesChangedListener(OnNodesChangedListener listener) {
        // The set ignores duplicates, so registering the same listener twice still gives one
        // callback per event.
        nodesChangedListeners.add(listener);
    }

    /**
     * @param listener listener
     * @description 注册传输状态变更监听
     */
    public void registerOnTransportStateChangedListener(OnTransportStateChangedListener listener) {
        transportStateChangedListeners.add(listener);
    }

    /**
     * @param deviceId deviceId
     * @description 删除特定设备连接
     */
    public CompletableFuture<Void> removeRemoteDevice(String deviceId) {
        // Runs asynchronously like connectNode. A RemoteException or NullPointerException
        // completes the future exceptionally with that cause; otherwise it completes with null.
        return waitForService().thenApplyAsync(mlinkService -> {
            Bundle request = new Bundle();
            Bundle response = new Bundle();

            request.putString(KEY_ACTION, ACTION_REMOVE_REMOTE_COMPANION);
            request.putString(KEY_DEVICE_ID, deviceId);

            try {
                mlinkService.handleRequest(request, response);
            } catch (RemoteException | NullPointerException e) {
                e.printStackTrace();
                throw new CompletionException(e);
            }
            return null;
        });
    }

    /**
     * @param device device
     * @description 保存远端设备
     */
    public CompletableFuture<Void> saveRemoteDevice(MLinkDevice device) {
        // Runs without the async hop, on the thread that completes waitForService(). The device is
        // sent parcelled under KEY_REMOTE_COMPANION, and the response is ignored.
        return waitForService().thenApply(mlinkService -> {
            Bundle request = new Bundle();
            Bundle response = new Bundle();

            request.putString(KEY_ACTION, ACTION_SAVE_REMOTE_COMPANION);
            request.putParcelable(KEY_REMOTE_COMPANION, device);

            try {
                mlinkService.handleRequest(request, response);
                return null;
            } catch (RemoteException e) {
                e.printStackTrace();
                throw new CompletionException(e);
            }
        });
    }

    @Override
    public void unbindService() {
        // Listeners are cleared before the base unbind, so callbacks arriving afterwards reach no
        // listener, and listeners must be registered again after rebinding.
        nodesChangedListeners.clear();
        transportStateChangedListeners.clear();
        super.unbindService();
        Timber.tag(TAG).d("unbind service, clear nodeChangedListeners");
    }

    /**
     * @param listener listener
     * @description 取消注册设备状态变更监听
     */
    public void unregisterOnNodesChangedListener(OnNodesChangedListener listener) {
        // Removing a listener that was never registered does nothing.
        nodesChangedListeners.remove(listener);
    }

    /**
     * @param listener listener
     * @description 取消注册传输状态变更监听
     */
    public void unregisterOnTransportStateChangedListener(OnTransportStateChangedListener listener) {
        transportStateChangedListeners.remove(listener);
    }
}
