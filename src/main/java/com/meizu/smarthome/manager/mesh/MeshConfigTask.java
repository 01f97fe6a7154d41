/*
 * Drives one mesh node from a BLE advert to a configured state and reports a single outcome. run()
 * opens a GATT link and arms a 60-second timer. A device-service result starts provisioning, and
 * provisioning success triggers a second service discovery. The node-service result then runs a
 * chain of message processors, whose result is recorded before the link is dropped. Each ending
 * (chain finished, provisioning failure, link loss, timeout) goes through the timer or the
 * connection callback, and each of these takes the listener with getAndSet(null), so at most one
 * of onSuccess, onRetry or onFailed fires per task.
 */
package com.meizu.smarthome.manager.mesh;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.espressif.blemesh.bean.MeshScanResult;
import com.espressif.blemesh.client.IMeshMessenger;
import com.espressif.blemesh.client.IMeshProvisioner;
import com.espressif.blemesh.client.MeshGattClient;
import com.espressif.blemesh.client.MeshGattProvisioner;
import com.espressif.blemesh.client.callback.MeshGattCallback;
import com.espressif.blemesh.client.callback.ProvisioningCallback;
import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Network;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.welnonex.WelnoNexNetConfigMessage;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.bean.MeshNode;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.manager.mesh.processor.AppKeyProcessor;
import com.meizu.smarthome.manager.mesh.processor.CompositionDataProcessor;
import com.meizu.smarthome.manager.mesh.processor.GroupAddressProcessor;
import com.meizu.smarthome.manager.mesh.processor.GroupRootNodeProcessor;
import com.meizu.smarthome.manager.mesh.processor.NetConfigProcessor;
import com.meizu.smarthome.manager.mesh.processor.SearchAndSetGatewayProcessor;
import com.meizu.smarthome.manager.mesh.processor.core.MessageProcessor;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscription;

@SuppressLint("LogNotTimber")
public class MeshConfigTask {
    private static final String TAG = "SM_MeshConfig";
    /**
     * Milliseconds. The timer in initTimer fires once after this span and fails the task unless
     * reset has set mFinish first.
     */
    private static final int MAX_CONFIG_TIME = 60 * 1000;

    private int mGroupAddress;
    private Context mContext;

    private MeshNode mCurrentNode;
    private App mApp;
    private Network mNetwork;

    private IMeshProvisioner mProvisioner;
    private IMeshMessenger mMessager;
    private Node mNode;
    private MessageProcessor mProcessor;
    private String mWifiSsid;
    private String mWifiPwd;

    private static final int CODE_SUCCESS = 0;

    /**
     * Set true on provisioning success. It lets the node-service path go ahead and makes later
     * device-service failures ignorable.
     */
    private final AtomicBoolean mProvResult = new AtomicBoolean();
    /**
     * Result of the processor chain. It is read when the link drops to choose onSuccess over
     * onRetry.
     */
    private final AtomicBoolean mMeshConfigResult = new AtomicBoolean();

    /**
     * Set only by the timer, so the disconnect that the timer causes is not reported a second time
     * as a retry.
     */
    private final AtomicBoolean mTimeout = new AtomicBoolean();
    /**
     * Set by reset; once it is set, the timer callback does nothing.
     */
    private final AtomicBoolean mFinish = new AtomicBoolean();

    /**
     * Holds the same client as mMeshGattConnectRef but keeps it until reset, so it can still be
     * closed and used for service rediscovery after disconnect has cleared the other reference.
     */
    @SuppressWarnings("unchecked")
    private final AtomicReference<MeshGattClient> mMeshGattClientRef =
            new AtomicReference<>();

    /**
     * Cleared by disconnect with getAndSet, so the client is asked to disconnect at most once
     * however many paths request it.
     */
    @SuppressWarnings("unchecked")
    private final AtomicReference<MeshGattClient> mMeshGattConnectRef =
            new AtomicReference<>();

    @SuppressWarnings("unchecked")
    private final AtomicReference<Subscription> mTimeoutTimerRef =
            new AtomicReference<>();

    @SuppressWarnings("unchecked")
    private final AtomicReference<Subscription> mDelayProvisionSubRef =
            new AtomicReference<>();

    /**
     * Each reporting path takes the listener with getAndSet(null), which makes the first reporter
     * the only one.
     */
    private final AtomicReference<OnTaskStateChangeListener> mTaskStateChangeListenerRef =
            new AtomicReference<>();

    public MeshConfigTask(Context context, App app,Network network, int groupAddress,
                                       MeshNode node,
                                       String wifiSsid, String wifiPwd) {
        this.mContext = context;
        this.mGroupAddress = groupAddress;
        this.mCurrentNode = node;
        this.mApp = app;
        this.mNetwork = network;
        this.mWifiSsid = wifiSsid;
        this.mWifiPwd = wifiPwd;
    }

    /**
     * Does nothing once the connect reference is cleared. The teardown and the listener call
     * happen later, in onConnectionStateChange, when the link reports disconnected.
     */
    private void disconnect() {
        log("disconnect");
        MeshGattClient meshGattClient = mMeshGattConnectRef.getAndSet(null);
        if (meshGattClient != null) {
            meshGattClient.disconnect();
        }
    }

    /**
     * Runs on the single worker scheduler. On expiry it disconnects and reports onFailed, and
     * mTimeout keeps the disconnect callback that follows from reporting again.
     */
    private void initTimer() {
        Subscription timeOutSubscription = Observable.timer(MAX_CONFIG_TIME,
                        TimeUnit.MILLISECONDS, WorkerScheduler.Single.GET)
                .subscribe(
                        aLong -> {
                            if (!mFinish.get()) {
                                log("mesh node config timeout!");
                                mTimeout.set(true);
                                disconnect();
                                final OnTaskStateChangeListener listener =
                                        mTaskStateChangeListenerRef.getAndSet(null);
                                if (listener != null) {
                                    listener.onFailed(mCurrentNode);
                                }
                            }
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            log(throwable.getMessage());
                        }
                );
        mTimeoutTimerRef.set(timeOutSubscription);
    }

    private void log(String msg) {
        Log.i(TAG, "node: " + mCurrentNode.sn + " -status : " + msg);
    }

    /**
     * Each resource is taken with getAndSet(null) before release, so repeated calls release
     * nothing twice. The connection callback passes false because the link has already dropped.
     */
    private void reset(boolean disconnect) {
        mFinish.set(true);
        if (disconnect) {
            disconnect();
        }
        // This is the only place the client is closed, after any requested disconnect.
        MeshGattClient meshGattClient = mMeshGattClientRef.getAndSet(null);
        if (meshGattClient != null) {
            log("Gatt close");
            meshGattClient.close();
        }

        Subscription delayProvisionSub = mDelayProvisionSubRef.getAndSet(null);
        if (delayProvisionSub != null) {
            delayProvisionSub.unsubscribe();
        }

        // Cancelling the timer here keeps a finished task from firing onFailed later.
        Subscription timerSubscription = mTimeoutTimerRef.getAndSet(null);
        if (timerSubscription != null) {
            timerSubscription.unsubscribe();
        }
    }

    /**
     * AppKeyProcessor and CompositionDataProcessor are always added first, then the optional steps
     * chosen by the node's flags in the order shown. When the chain ends, its result is stored and
     * the link is dropped, and the disconnect callback reports success or retry from that stored
     * result. mNode and mMessager must already be set.
     */
    private void sendMeshMessages() {
        MessageProcessor.Builder builder = new MessageProcessor.Builder()
                .addProcessor(new AppKeyProcessor())
                .addProcessor(new CompositionDataProcessor())
                .addApp(mApp)
                .addNode(mNode)
                .addMessenger(mMessager)
                .addProcessCallback(success -> {
                    mMeshConfigResult.set(success);
                    disconnect();
                });

            if (mCurrentNode.isSupportGroup) {
                builder.addProcessor(new GroupAddressProcessor(mGroupAddress));
            }
            if (mCurrentNode.isSearchAndSetGateway) {
                // The gateway target is the group address for group-capable nodes, otherwise the
                // node's own unicast address; for example, isSupportGroup false gives
                // mNode.getUnicastAddress().
                long address = mCurrentNode.isSupportGroup
                        ? mGroupAddress : mNode.getUnicastAddress();
                builder.addProcessor(new SearchAndSetGatewayProcessor(address));
            }
            if (mCurrentNode.isSetGroupRoot) {
                builder.addProcessor(new GroupRootNodeProcessor(mCurrentNode.getRelayNodes()));
            }
            if (mCurrentNode.isNetConfigByMesh) {
                String uid = FlymeAccountManager.getUid();
                // Uses the Ethernet type when the scan advert reports a wired link, otherwise
                // Wi-Fi with the stored SSID and password.
                int type = mCurrentNode.scanResult.isEtherConnected() ? WelnoNexNetConfigMessage.TYPE_ETHERNET
                        : WelnoNexNetConfigMessage.TYPE_WIFI;
                builder.addProcessor(new NetConfigProcessor(mWifiSsid, mWifiPwd, uid, type));
            }

        mProcessor = builder.build();
        mProcessor.execute();
    }

    /**
     * The listener is cleared before reset, so the disconnect that reset triggers reports nothing;
     * the processor is cleared last.
     */
    public void onDestroy() {
        mContext = null;
        mTaskStateChangeListenerRef.set(null);
        reset(true);
        if (mProcessor != null) {
            mProcessor.clear();
        }
    }

    /**
     * Connects first, then arms the timeout, so the 60 seconds count from here and cover
     * connection, provisioning and messaging.
     */
    public void run() {
        Log.i(TAG, "start config mesh node : " + mCurrentNode.sn);
        start();
        initTimer();
    }

    public void setOnTaskStateChangeListener(OnTaskStateChangeListener listener) {
        mTaskStateChangeListenerRef.set(listener);
    }

    /**
     * Both references point at the new client: disconnect clears the connect reference, and reset
     * closes the other. The device UUID is taken from the raw advert bytes of the scan result.
     */
    @SuppressLint("MissingPermission")
    public void start() {
        MeshScanResult scanResult = mCurrentNode.scanResult;
        MeshGattClient meshGattClient = new MeshGattClient(scanResult.getDevice());
        mMeshGattClientRef.set(meshGattClient);
        mMeshGattConnectRef.set(meshGattClient);
        meshGattClient.setAppAddr(1L);
        meshGattClient.setDeviceAddress(mCurrentNode.info.address);
        meshGattClient.setDeviceUUID(
                MeshUtils.getProvisioningUUID(scanResult.getScanRecord().getBytes()));
        meshGattClient.setGattCallback(mBluetoothGattCallback);

        meshGattClient.setMeshCallback(mMeshGattCallback);
        meshGattClient.connect(mContext.getApplicationContext());
    }

    private final BluetoothGattCallback mBluetoothGattCallback =
            new BluetoothGattCallback() {

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  int status) {
                    // Only failures are logged; writes do not change the task state.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        log("Write characteristic failed");
                    }
                }

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // Any non-success status is treated as a lost link. Teardown runs without
                    // another disconnect, and the caller gets success if the message chain
                    // already succeeded, otherwise is asked to retry.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        log("Gatt status error " + status);

                        reset(false);
                        final OnTaskStateChangeListener listener =
                                mTaskStateChangeListenerRef.getAndSet(null);
                        if (listener != null) {
                            if (mMeshConfigResult.get()) {
                                listener.onSuccess(mCurrentNode);
                            } else {
                                listener.onRetry(mCurrentNode);
                            }
                        }

                        return;
                    }

                    switch (newState) {
                        // Uses reset(false) because the link is already gone. Provisioning failure
                        // and chain completion both arrive here through disconnect. After a
                        // timeout, the listener is already taken and mTimeout is set, so nothing
                        // is reported.
                        case BluetoothProfile.STATE_DISCONNECTED:
                            log("Gatt disconnected");
                            reset(false);

                            final OnTaskStateChangeListener listenerDisconnected =
                                    mTaskStateChangeListenerRef.getAndSet(null);
                            if (listenerDisconnected != null && !mTimeout.get()) {
                                if (mMeshConfigResult.get()) {
                                    listenerDisconnected.onSuccess(mCurrentNode);
                                } else {
                                    listenerDisconnected.onRetry(mCurrentNode);
                                }
                            }
                            break;

                        case BluetoothProfile.STATE_CONNECTING:
                            log("Gatt connecting");
                            break;

                        // Connecting alone starts nothing; service discovery results arrive
                        // through mMeshGattCallback.
                        case BluetoothProfile.STATE_CONNECTED:
                            log("Gatt connect success");
                            break;

                        case BluetoothProfile.STATE_DISCONNECTING:
                            log("Gatt disconnecting");
                            break;
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt,
                                              BluetoothGattDescriptor descriptor,
                                              int status) {
                    String msg = status == BluetoothGatt.GATT_SUCCESS ? "Write descriptor success"
                            : "Write descriptor failed";
                    log(msg);
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    String msg = status == BluetoothGatt.GATT_SUCCESS ? "success" : "failed";
                    log(String.format(Locale.ENGLISH, "Set mtu %d %s", mtu, msg));
                }
            };

    /**
     * Receives service-discovery results from the client. A device-service result starts
     * provisioning, and a node-service result starts messaging once a provisioned node is known.
     */
    private MeshGattCallback mMeshGattCallback = new MeshGattCallback() {
        @Override
        public void onDiscoverDeviceServiceResult(int status, IMeshProvisioner provisioner) {
            log("onDiscoverDeviceServiceResult ", status);
            // After provisioning has succeeded, a failed device-service result is ignored, so the
            // rediscovery does not tear down the link.
            if (status == CODE_SUCCESS) {
                startProvisioning(provisioner);
            } else if (!mProvResult.get()) {
                log("Discover device service failed");
                disconnect();
            }
        }

        @Override
        public void onDiscoverNodeServiceResult(int status, IMeshMessenger messenger) {
            log("onDiscoverNodeServiceResult ", status);
            if (status == CODE_SUCCESS) {
                // If the provisioner's cache already holds a node for this MAC, messaging can
                // start without provisioning in this session.
                if (mNode == null) {
                    mNode = MeshGattProvisioner.findNodeCacheByMac(mCurrentNode.getMac());
                }
                if (mProvResult.get() || mNode != null) {
                    mMessager = messenger;
                    mMessager.setNetwork(mNetwork);
                    sendMeshMessages();
                } else {
                    // Nothing is done here; the task waits for the device-service path or the
                    // timer.
                    log("node service found before device service.");
                }
            } else if (mProvResult.get()) {
                log("Discover node service failed! status: " + status);
                disconnect();
            }
        }

        // The callback is set before provisioning starts so that its result reaches
        // sProvisioningCallback.
        private void startProvisioning(IMeshProvisioner provisioner) {
            mProvisioner = provisioner;
            mProvisioner.setProvisioningCallback(sProvisioningCallback);
            final String mac = mCurrentNode.getMac();
            mProvisioner.provisioning(mac, mNetwork);
        }
    };

    /**
     * On failure the link is dropped, and the connection callback turns that into onRetry. On
     * success, control goes back to service discovery.
     */
    private final ProvisioningCallback sProvisioningCallback =
            new ProvisioningCallback() {
                @Override
                public void onProvisioningFailed(int status) {
                    log("onProvisioningFailed: ", status);
                    mProvResult.set(false);
                    disconnect();
                }

                @Override
                public void onProvisioningSuccess(int status, Node meshNode) {
                    log("Provisioning success");
                    mNode = meshNode;
                    mProvResult.set(true);
                    // The provisioner is released and cleared once the node is known.
                    mProvisioner.release();
                    mProvisioner = null;

                    // Uses the reference that reset clears, so no rediscovery is attempted after a
                    // reset.
                    MeshGattClient meshGattClient = mMeshGattClientRef.get();
                    if (meshGattClient != null) {
                        meshGattClient.discoverGattServices();
                    }
                }
            };

    /**
     * At most one method is called per task: onFailed from the timer, or onSuccess or onRetry from
     * the connection callback.
     */
    public interface OnTaskStateChangeListener {
        void onRetry(MeshNode currentNode);

        void onFailed(MeshNode currentNode);

        void onSuccess(MeshNode currentNode);
    }

    /**
     * Status 0 appends " success"; any other status is appended as a number. For example,
     * log("onProvisioningFailed: ", 5) logs "... -status : onProvisioningFailed: 5".
     */
    private void log(String msg, int status) {
        if (status == 0) {
            Log.i(TAG, "node: " + mCurrentNode.sn + " -status : " + msg + " success");

        } else {
            Log.i(TAG, "node: " + mCurrentNode.sn + " -status : " + msg +  status);

        }
    }
}
