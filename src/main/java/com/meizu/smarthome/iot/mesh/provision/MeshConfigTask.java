/*
 * Configures one BLE mesh node over a GATT link. It connects, provisions the node if it is not yet
 * provisioned, and then sends configuration messages through a message processor, reporting each
 * stage to a listener. run() arms a 60-second timeout, registers event-bus observers that cancel
 * or re-arm it, and connects. Device-service discovery leads to provisioning, and node-service
 * discovery after provisioning leads to sendMeshMessages. Final outcomes go through
 * onConfigResult, which sets the finish flag, gives the listener at most one final callback,
 * closes or keeps the link, and calls clear() to release the client, timer and observers.
 */
package com.meizu.smarthome.iot.mesh.provision;

import android.bluetooth.le.ScanResult;

import androidx.annotation.MainThread;
import androidx.lifecycle.Observer;

import com.espressif.blemesh.client.IMeshMessenger;
import com.espressif.blemesh.client.IMeshProvisioner;
import com.espressif.blemesh.client.MeshGattClient;
import com.espressif.blemesh.client.callback.MeshGattCallback;
import com.espressif.blemesh.client.callback.ProvisioningCallback;
import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Network;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.utils.MeshUtils;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.ble.callback.IConnectCallback;
import com.meizu.smarthome.ble.connect.BleConnectDevice;
import com.meizu.smarthome.iot.mesh.MeshNetworkManager;
import com.meizu.smarthome.iot.mesh.connect.parser.CusMessageDispatcher;
import com.meizu.smarthome.iot.mesh.provision.data.MeshNode;
import com.meizu.smarthome.iot.mesh.provision.event.ChooseGatewayEvent;
import com.meizu.smarthome.iot.mesh.provision.event.SearchGatewayResultEvent;
import com.meizu.smarthome.iot.mesh.provision.event.TimerResetEvent;
import com.meizu.smarthome.iot.mesh.provision.processor.core.MessageProcessor;
import com.meizu.smarthome.iot.mesh.provision.processor.core.MessageProcessorBuilder;
import com.meizu.smarthome.iot.mesh.provision.processor.core.ProcessorConfig;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscription;

public class MeshConfigTask {
    private static final String TAG = "IOT_MeshConfigTask";
    /**
     * Timeout in milliseconds (60 s); when it elapses before mFinish is set, the task ends with
     * onConfigResult(false, false).
     */
    private static final int MAX_CONFIG_TIME = 60 * 1000;

    /**
     * Set by create to the creation time in milliseconds; only written to the start log.
     */
    private long mTaskId = -1;
    private App mApp;
    private Network mNetwork;
    private MeshNode mCurNode;
    private ProcessorConfig mConfig;
    private String mWifiSsid, mWifiPwd, mUid;
    private boolean mKeepAlive;

    /**
     * The same dispatcher is handed to the GATT client in start() and to the message processor in
     * sendMeshMessages.
     */
    private CusMessageDispatcher mMessageParser = new CusMessageDispatcher();

    private IMeshProvisioner mProvisioner;
    /**
     * Filled on provisioning success; when still null at send time, checkAndGetMeshNode rebuilds a
     * Node from the stored device key.
     */
    private Node mNode;
    private IMeshMessenger mMessenger;
    private MessageProcessor mProcessor;

    /**
     * Set once the messenger is taken, so a repeated node-service discovery does not send the
     * messages twice.
     */
    private final AtomicBoolean mHasSendMessage = new AtomicBoolean();
    /**
     * Allows exactly one reconnect after an interrupted disconnect.
     */
    private final AtomicBoolean mRetryConnect = new AtomicBoolean();
    private final AtomicBoolean mFinish = new AtomicBoolean();
    /**
     * Both references hold the same client from start(); clear() empties and releases the first,
     * and disconnect() empties and disconnects the second, so each action runs at most once.
     */
    private final AtomicReference<MeshGattClient> mMeshGattClientRef = new AtomicReference<>();
    private final AtomicReference<MeshGattClient> mMeshGattConnectRef = new AtomicReference<>();
    private final AtomicReference<Subscription> mTimeoutTimerRef = new AtomicReference<>();
    /**
     * Terminal paths take the listener with getAndSet(null), so only the first of them reaches it.
     */
    private final AtomicReference<OnTaskStateChangeListener> mTaskStateChangeListenerRef = new AtomicReference<>();

    /**
     * App and network are read from MeshNetworkManager here, at creation, not when run() is
     * called.
     */
    public static MeshConfigTask create(MeshNode node, String ssid, String pwd, String uid, ProcessorConfig config, boolean shouldKeepAlive) {
        MeshConfigTask task = new MeshConfigTask();
        task.mApp = MeshNetworkManager.getApp();
        task.mNetwork = MeshNetworkManager.getNetwork();
        task.mCurNode = node;
        task.mWifiSsid = ssid;
        task.mWifiPwd = pwd;
        task.mUid = uid;
        task.mConfig = config;
        task.mKeepAlive = shouldKeepAlive;
        task.mTaskId = System.currentTimeMillis();
        return task;
    }

    /**
     * A search result or a timer reset cancels the timeout, while choosing a gateway arms a fresh
     * 60-second one.
     */
    private final Observer<SearchGatewayResultEvent> mSearchGatewayResultObserver = event -> cancelTimer();
    private final Observer<ChooseGatewayEvent> mChooseGatewayObserver = event -> initTimer();
    private final Observer<TimerResetEvent> mTimerResetObserver = event -> cancelTimer();

    private void initEvent() {
        LiveEventBus.get("search_gateway_result", SearchGatewayResultEvent.class).observeForever(mSearchGatewayResultObserver);
        LiveEventBus.get("choose_gateway", ChooseGatewayEvent.class).observeForever(mChooseGatewayObserver);
        LiveEventBus.get("net_config_timer_reset", TimerResetEvent.class).observeForever(mTimerResetObserver);
    }

    private void removeEvent() {
        LiveEventBus.get("search_gateway_result", SearchGatewayResultEvent.class).removeObserver(mSearchGatewayResultObserver);
        LiveEventBus.get("choose_gateway", ChooseGatewayEvent.class).removeObserver(mChooseGatewayObserver);
        LiveEventBus.get("net_config_timer_reset", TimerResetEvent.class).removeObserver(mTimerResetObserver);
    }

    private void initTimer() {
        // Runs on the single worker scheduler, so the timeout can call onConfigResult off the main
        // thread.
        Subscription subscription = Observable.timer(MAX_CONFIG_TIME, TimeUnit.MILLISECONDS, WorkerScheduler.Single.GET)
                .subscribe(v -> {
                    // Skips the timeout if a result was already reported.
                    if (!mFinish.get()) {
                        log("mesh node config timeout!");
                        onConfigResult(false, false);
                    }
                }, th -> {
                    th.printStackTrace();
                    log(th.getMessage());
                });
        // Swapping in the new subscription and unsubscribing the old one keeps at most one pending
        // timeout when the timer is re-armed.
        Subscription old = mTimeoutTimerRef.getAndSet(subscription);
        if (old != null) {
            old.unsubscribe();
        }
    }

    private void cancelTimer() {
        // getAndSet(null) makes repeated cancels harmless.
        Subscription subscription = mTimeoutTimerRef.getAndSet(null);
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    private void start() {
        LogUtil.i(TAG, "start config mesh node : " + mCurNode.getBleMac() + ", id = " + mTaskId);
        ScanResult scanResult = mCurNode.getDevice().getMeshScanResult();
        final String bleMac = mCurNode.getBleMac();
        final MeshGattClient gattClient = new MeshGattClient(mMessageParser);
        mMeshGattClientRef.set(gattClient);
        mMeshGattConnectRef.set(gattClient);
        gattClient.setDevice(scanResult.getDevice());
        gattClient.setAppAddr(1L);
        gattClient.setDeviceAddress(mCurNode.getNodeAddress());
        // The provisioning UUID is derived from the raw scan record bytes of the advertisement.
        gattClient.setDeviceUUID(MeshUtils.getProvisioningUUID(scanResult.getScanRecord().getBytes()));
        gattClient.setMeshCallback(mMeshGattCallback);
        // The current provisioned flag is passed to connect, and the same callback object is
        // reused for the reconnect.
        gattClient.connect(mCurNode.hasProvisioned.get(), new IConnectCallback() {
            @Override
            public void onConnectSuccess(BleConnectDevice device) {
                OnTaskStateChangeListener listener = mTaskStateChangeListenerRef.get();
                // Uses get() rather than getAndSet, so the listener stays available; only an
                // unprovisioned node reports onDeviceConnected.
                if (listener != null && !mCurNode.hasProvisioned.get()) {
                    listener.onDeviceConnected();
                }
            }

            @Override
            public void onConnectFailure(String error) {
                OnTaskStateChangeListener listener = mTaskStateChangeListenerRef.getAndSet(null);
                if (listener != null) {
                    listener.onDeviceConnectFailed(bleMac);
                }
            }

            @Override
            public void onDisconnect(boolean isInterrupt) {
                log("call onDisconnect, is interrupt ?" + isInterrupt);
                // The first interrupted disconnect flips mRetryConnect and reconnects; a second
                // interrupt, or any normal disconnect, reports onMeshConfigFailed once.
                if (isInterrupt && !mRetryConnect.getAndSet(true)) {
                    log("start connect again.");
                    gattClient.connect(mCurNode.hasProvisioned.get(), this);
                } else {
                    OnTaskStateChangeListener listener = mTaskStateChangeListenerRef.getAndSet(null);
                    if (listener != null) {
                        listener.onMeshConfigFailed(mCurNode);
                    }
                }
            }
        });
    }

    private final ProvisioningCallback sProvisioningCallback = new ProvisioningCallback() {
        @Override
        public void onProvisioningFailed(int i) {
            log("onProvisioningFailed: ", i);
            mCurNode.hasProvisioned.set(false);
            // retry=true makes onConfigResult disconnect and call onMeshConfigRetry instead of
            // onMeshConfigFailed.
            onConfigResult(false, true);
        }

        @Override
        public void onProvisioningSuccess(int i, Node node) {
            log("Provisioning success, cur thread: " + Thread.currentThread().getName());
            mNode = node;
            // The device key is stored under the node's MAC, where checkAndGetMeshNode reads it
            // back with decodeBytes when mNode is null.
            KvUtil.encode(node.getMac(), node.getDeviceKey());

            mCurNode.hasProvisioned.set(true);

            // The provisioner is released and dropped once provisioning has succeeded.
            mProvisioner.release();
            mProvisioner = null;

            MeshGattClient gattClient = mMeshGattClientRef.get();
            if (gattClient != null) {
                // Refreshes the GATT services on the same connection after provisioning; sending
                // starts from the node-service branch below.
                gattClient.refreshGattServices();
            }

            OnTaskStateChangeListener listener = mTaskStateChangeListenerRef.get();
            if (listener != null) {
                listener.onDeviceProvisioned();
            }
        }
    };

    private final MeshGattCallback mMeshGattCallback = new MeshGattCallback() {
        @Override
        public void onDiscoverDeviceServiceResult(int status, IMeshProvisioner provisioner) {
            log("onDiscoverDeviceServiceResult ", status);
            // A nonzero status reports nothing here; the task then ends through the timeout or a
            // disconnect.
            if (status == 0) {
                if (!mCurNode.hasProvisioned.get()) {
                    startProvisioning(provisioner);
                } else {
                    log("has provisioned");
                }
            }
        }

        @Override
        public void onDiscoverNodeServiceResult(int status, IMeshMessenger messenger) {
            log("onDiscoverNodeServiceResult ", status);
            if (status == 0) {
                if (mCurNode.hasProvisioned.get()) {
                    // getAndSet makes the first successful discovery of a provisioned node the
                    // only one that sends.
                    if (!mHasSendMessage.getAndSet(true)) {
                        LogUtil.i(TAG, "proxy message send");
                        mMessenger = messenger;
                        mMessenger.setNetwork(mNetwork);
                        sendMeshMessages();
                    } else {
                        LogUtil.i(TAG, "message has send");
                    }
                } else {
                    log("node service found before device service, wait for provision success");
                }
            } else {
                // A failed node-service discovery ends the task with a retry only once the node is
                // provisioned; before that it is ignored.
                if (mCurNode.hasProvisioned.get()) {
                    log("Discover node service failed! status: " + status);
                    onConfigResult(false, true);
                }
            }
        }

        private void startProvisioning(IMeshProvisioner provisioner) {
            log("provisioning");
            mProvisioner = provisioner;
            mProvisioner.setProvisioningCallback(sProvisioningCallback);
            String mac = mCurNode.getBleMac();
            mProvisioner.provisioning(mac, mNetwork);
        }
    };

    /**
     * Example: a node provisioned in an earlier task has mNode null, so a Node is built with MAC
     * as name, the stored unicast address, one element, and the key decoded from KvUtil under that
     * MAC.
     */
    private Node checkAndGetMeshNode() {
        Node node;
        if (mNode != null) {
            node = mNode;
        } else {
            String mac = mCurNode.getBleMac();
            node = new Node();
            node.setMac(mac);
            node.setName(mac);
            node.setUnicastAddress(mCurNode.getNodeAddress());
            node.setElementCount(1);
            byte[] bytes = KvUtil.decodeBytes(mac);
            node.setDeviceKey(bytes);
        }
        return node;
    }

    private void onSendMessageDone(boolean success) {
        log("onSendMessageDone: " + success);
        onConfigResult(success, false);
    }

    private void sendMeshMessages() {
        log("sendMeshMessages");
        try {
            mNode = checkAndGetMeshNode();
            // The processor reports through onSendMessageDone, which maps its success flag to
            // onConfigResult with retry=false.
            mProcessor = MessageProcessorBuilder.build(mCurNode, mApp, mNode, mConfig, mWifiSsid, mWifiPwd,
                    mUid, mMessenger, mMessageParser, success -> onSendMessageDone(success));
            mProcessor.execute();
        } catch (Exception e) {
            LogUtil.e(TAG, "sendMeshMessages error: " + e.getMessage());
            onConfigResult(false, false);
        }
    }

    /**
     * If the listener was already taken by an earlier terminal path, no disconnect happens here,
     * but clear() still runs.
     */
    private void onConfigResult(boolean success, boolean retry) {
        mFinish.set(true);
        OnTaskStateChangeListener listener = mTaskStateChangeListenerRef.getAndSet(null);
        if (listener != null) {
            if (success) {
                listener.onMeshConfigSucceed(mCurNode);
                // Example: keep-alive on, Wi-Fi enabled and not configured by mesh releases the
                // notifications and keeps the link; any other combination disconnects.
                boolean isReleaseNow = mCurNode.isWifiEnable() && !mCurNode.isNetConfigByMesh();
                if (mKeepAlive && isReleaseNow) {
                    releaseNotify();
                } else {
                    disconnect();
                }
            } else {
                // Both failure branches disconnect before the listener is told.
                if (retry) {
                    disconnect();
                    listener.onMeshConfigRetry(mCurNode);
                } else {
                    disconnect();
                    listener.onMeshConfigFailed(mCurNode);
                }
            }
        }
        // Runs in every case, so the timer and observers are removed even when the listener was
        // already gone.
        clear();
    }

    protected void disconnect() {
        log("disconnect");
        MeshGattClient gattClient = mMeshGattConnectRef.getAndSet(null);
        if (gattClient != null) {
            gattClient.disconnect();
        }
    }

    private void releaseNotify() {
        log("releaseNotify");
        MeshGattClient gattClient = mMeshGattConnectRef.get();
        if (gattClient != null) {
            gattClient.releaseNotify();
        }
    }

    public void setOnTaskStateChangeListener(OnTaskStateChangeListener l) {
        mTaskStateChangeListenerRef.set(l);
    }

    /**
     * Drops the listener, clears the processor, and releases the client held for cleanup;
     * mMeshGattConnectRef is left to disconnect().
     */
    @MainThread
    public void clear() {
        log("clear");
        mTaskStateChangeListenerRef.set(null);
        if (mProcessor != null) {
            mProcessor.clear();
        }
        MeshGattClient meshGattClient = mMeshGattClientRef.getAndSet(null);
        if (meshGattClient != null) {
            meshGattClient.release();
        }
        cancelTimer();
        removeEvent();
    }

    /**
     * The timeout is armed before connecting so that a connection that never completes still ends
     * the task; observers are registered before start() so their events can move the timer.
     */
    public void run() {
        initTimer();
        initEvent();
        start();
    }

    private void log(final String status) {
        LogUtil.i(TAG, "node: " + mCurNode.getBleMac() + " -status : " + status);
    }

    private void log(final String status, final int code) {
        // A code of 0 is logged as success, and any other code is appended to the message.
        if (code == 0) {
            LogUtil.i(TAG, "node: " + mCurNode.getBleMac() + " -status : " + status + " success" );
        } else {
            LogUtil.i(TAG, "node: " + mCurNode.getBleMac() + " -status : " + status + ", code:" + code);
        }
    }

    /**
     * Callbacks for connection, provisioning and the final outcome; the last three are delivered
     * at most once per listener.
     */
    public interface OnTaskStateChangeListener {
        void onDeviceConnectFailed(String mac);
        void onDeviceConnected();
        void onDeviceProvisioned();
        void onMeshConfigSucceed(MeshNode node);
        void onMeshConfigFailed(MeshNode node);
        void onMeshConfigRetry(MeshNode node);
    }
}
