/*
 * Keeps one process-wide Bluetooth mesh GATT link to a single provisioned node and sends it
 * provisioning, switch, light, remote-control and OTA requests. connectNode rebuilds the app and
 * network keys from shared preferences and opens a MeshGattClient. When node service discovery
 * succeeds, it stores the messenger, attaches the shared mMessageCallback and asks the node for
 * its manufacturer properties. Each send method returns silently until that messenger exists,
 * builds a Node from the stored scan result and mesh address, and posts the message. Replies come
 * back through mMessageCallback, which routes them to callbacks held in mOuterMessageCallbacks by
 * request kind. Raw GATT events pass through GattCallbackForwarder, which tracks connection state
 * and hands events to the OTA connection while one exists.
 */
package com.meizu.smarthome.manager.mesh;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.HandlerThread;
import android.util.SparseArray;

import com.espressif.blemesh.apptool.EspLog;
import com.espressif.blemesh.bean.MeshDeviceProperty;
import com.espressif.blemesh.bean.MeshSensorStatusProperty;
import com.espressif.blemesh.bean.RemoteControlProperty;
import com.espressif.blemesh.bean.SmartSwitchStatusBean;
import com.espressif.blemesh.client.IMeshMessenger;
import com.espressif.blemesh.client.MeshGattClient;
import com.espressif.blemesh.client.callback.MeshGattCallback;
import com.espressif.blemesh.client.callback.MessageCallback;
import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Model;
import com.espressif.blemesh.model.Network;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.welnonex.WelnoNexBindSwitchDeviceMassage;
import com.espressif.blemesh.model.message.custom.welnonex.WelnoNexDevicesResetMessage;
import com.espressif.blemesh.model.message.custom.welnonex.WelnoNexGetRcListMessage;
import com.espressif.blemesh.model.message.custom.welnonex.WelnoNexSetSwitchLedMessage;
import com.espressif.blemesh.model.message.custom.welnonex.WelnoNexSetSwitchMemoryMessage;
import com.espressif.blemesh.model.message.custom.welnonex.WelnoNexSetSwitchStatusMessage;
import com.espressif.blemesh.model.message.custom.welnonex.WelnoNexSwitchPanelStatusMessage;
import com.espressif.blemesh.model.message.custom.welnonex.WelnoNexUnbindRemoteControlMessage;
import com.espressif.blemesh.model.message.custom.welnonex.WelnonexManufacturerPropertyGetAll;
import com.espressif.blemesh.model.message.custom.welnonex.led.WelnoNexLedFadeStateMsg;
import com.espressif.blemesh.model.message.custom.welnonex.led.WelnoNexLedGearAndTempMsg;
import com.espressif.blemesh.model.message.custom.welnonex.led.WelnoNexLedLightnessMsg;
import com.espressif.blemesh.model.message.custom.welnonex.led.WelnoNexLedOnOffMsg;
import com.espressif.blemesh.model.message.custom.welnonex.led.WelnoNexLedSwitchGearOnRebootMsg;
import com.espressif.blemesh.model.message.custom.welnonex.led.WelnoNexLedTemperatureMsg;
import com.espressif.blemesh.model.message.standard.AppKeyAddMessage;
import com.espressif.blemesh.model.message.standard.CompositionDataGetMessage;
import com.espressif.blemesh.model.message.standard.ModelAppBindMessage;
import com.espressif.blemesh.model.message.standard.ModelSubscriptionAddMessage;
import com.espressif.blemesh.ota.GattConnection;
import com.espressif.blemesh.ota.GattOtaController;
import com.espressif.blemesh.utils.MeshUtils;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.bean.event.BluetoothStateChangeEvent;
import com.meizu.smarthome.util.SharedUtil;

import java.io.FileInputStream;
import java.util.List;
import java.util.Objects;

/**
 * Singleton reached through getInstance. connectNode overwrites its fields and disconnectNode
 * clears them, and connectNode always disconnects first, so callers share at most one node
 * connection at a time.
 */
public class MeshConnection {

    private final EspLog mLog = new EspLog(MeshConnection.class);
    private App mApp;
    private Network mNetwork;
    private MeshGattClient mGattClient;
    private IMeshMessenger mMessager;
    private ScanResult mScanResult;
    /**
     * Unicast address of the connected node. getConnectedNode copies it into every outgoing Node,
     * and retryConnected requires it to be above 0.
     */
    private long mMeshAddress;
    private int mMessagePostCount;
    /**
     * Set true only by a successful STATE_CONNECTED event. Cleared by the other success-status
     * states, by failure statuses other than 133, and by disconnectNode.
     */
    private boolean mConnected = false;
    /**
     * Application context from the last connectNode, reused by retryConnected and by the
     * status-133 reconnect. disconnectNode does not clear it, so it survives a teardown.
     */
    private Application mContext;
    /**
     * Created only by startOta and dropped by disconnectNode. While it is null,
     * GattCallbackForwarder forwards nothing beyond its own connection handling.
     */
    private GattConnection mGattConnection;
    private GattOtaController mGattOtaController;

    // Keyed by request kind: 1 device prop, 2 rc list, 3 on/off, 4 brightness, 5 fade,
    // 6 temperature, 7 gear and temp, 8 gear on reboot, 9 unbind rc
    private SparseArray<MessageCallback> mOuterMessageCallbacks = new SparseArray<>();

    /**
     * Started in the instance initializer below, so it runs before any OTA. startOta hands the
     * same thread to each GattConnection and GattOtaController it creates, across connections.
     */
    private HandlerThread mHandlerThread = new HandlerThread("gatt_ota_thread");
    {
        mHandlerThread.start();
    }

    /**
     * Single callback given to the messenger. Switch status, sensor, memory, LED, reset and bind
     * replies go to every registered callback. Device properties go only to key 1, which is kept.
     * Light settings, RC list and RC unbind go to their own key, which is then removed so each
     * request is answered once.
     */
    private final MessageCallback mMessageCallback = new MessageCallback() {

        @Override
        public void onGetSwitchStatus(SmartSwitchStatusBean switchStatusBean) {
            // The loop walks array positions with valueAt rather than keys, so every stored
            // callback is reached whichever keys are present.
            for (int i = 0; i < mOuterMessageCallbacks.size(); i++) {
                mOuterMessageCallbacks.valueAt(i).onGetSwitchStatus(switchStatusBean);
            }
        }

        @Override
        public void onGetSensorStatus(MeshSensorStatusProperty meshSensorStatusProperty) {
            for (int i = 0; i < mOuterMessageCallbacks.size(); i++) {
                mOuterMessageCallbacks.valueAt(i).onGetSensorStatus(meshSensorStatusProperty);
            }
        }

        @Override
        public void onSetSwitchMemoryStatus() {
            for (int i = 0; i < mOuterMessageCallbacks.size(); i++) {
                mOuterMessageCallbacks.valueAt(i).onSetSwitchMemoryStatus();
            }
        }

        @Override
        public void onSetSwitchStatus() {
            for (int i = 0; i < mOuterMessageCallbacks.size(); i++) {
                mOuterMessageCallbacks.valueAt(i).onSetSwitchStatus();
            }
        }

        @Override
        public void onSetSwitchLedStatus() {
            for (int i = 0; i < mOuterMessageCallbacks.size(); i++) {
                mOuterMessageCallbacks.valueAt(i).onSetSwitchLedStatus();
            }
        }

        @Override
        public void onGetMeshDeviceProp(MeshDeviceProperty property) {
            // Reads key 1 without removing it, so every later property reply still reaches the
            // callback that connectNode registered.
            MessageCallback callback = mOuterMessageCallbacks.get(1);
            if (callback != null) {
                callback.onGetMeshDeviceProp(property);
            }
        }

        @Override
        public void onNodeResetStatus(long src, String response) {
            for (int i = 0; i < mOuterMessageCallbacks.size(); i++) {
                mOuterMessageCallbacks.valueAt(i).onNodeResetStatus(src, response);
            }
        }

        @Override
        public void onSetLightOnOffStatus() {
            MessageCallback callback = mOuterMessageCallbacks.get(3);
            if (callback != null) {
                callback.onSetLightOnOffStatus();
                // Removed after delivery, so a further on/off status with no new request finds no
                // callback; the next setLightDeviceSwitch puts a fresh one under key 3.
                mOuterMessageCallbacks.remove(3);
            }
        }

        @Override
        public void onSetLightBrightnessStatus() {
            MessageCallback callback = mOuterMessageCallbacks.get(4);
            if (callback != null) {
                callback.onSetLightBrightnessStatus();
                mOuterMessageCallbacks.remove(4);
            }
        }

        @Override
        public void onSetLightFadeStatus() {
            MessageCallback callback = mOuterMessageCallbacks.get(5);
            if (callback != null) {
                callback.onSetLightFadeStatus();
                mOuterMessageCallbacks.remove(5);
            }
        }

        @Override
        public void onSetLightTemperatureStatus() {
            MessageCallback callback = mOuterMessageCallbacks.get(6);
            if (callback != null) {
                callback.onSetLightTemperatureStatus();
                mOuterMessageCallbacks.remove(6);
            }
        }

        @Override
        public void onSetLightGearAndTempStatus() {
            MessageCallback callback = mOuterMessageCallbacks.get(7);
            if (callback != null) {
                callback.onSetLightGearAndTempStatus();
                mOuterMessageCallbacks.remove(7);
            }
        }

        @Override
        public void onSetLightSwitchGearOnRebootStatus() {
            MessageCallback callback = mOuterMessageCallbacks.get(8);
            if (callback != null) {
                callback.onSetLightSwitchGearOnRebootStatus();
                mOuterMessageCallbacks.remove(8);
            }
        }

        @Override
        public void onGetRcList(List<RemoteControlProperty> rcList) {
            // Key 2 is filled by getRcListProperty; after this one delivery another call is needed
            // to receive a list again.
            MessageCallback callback = mOuterMessageCallbacks.get(2);
            if (callback != null) {
                callback.onGetRcList(rcList);
                mOuterMessageCallbacks.remove(2);
            }
        }

        @Override
        public void onBindSwitchDeviceStatus() {
            for (int i = 0; i < mOuterMessageCallbacks.size(); i++) {
                mOuterMessageCallbacks.valueAt(i).onBindSwitchDeviceStatus();
            }
        }

        @Override
        public void onUnbindRcList() {
            MessageCallback callback = mOuterMessageCallbacks.get(9);
            if (callback != null) {
                callback.onUnbindRcList();
                mOuterMessageCallbacks.remove(9);
            }
        }
    };

    /**
     * Affects only messages built afterwards by the four provisioning methods. The value is stored
     * without any range check.
     */
    public void setMessagePostCount(int messagePostCount) {
        mMessagePostCount = messagePostCount;
    }

    /**
     * InstanceHolder is initialised by the JVM on first access, so the single instance is created
     * lazily and exactly once.
     */
    public static MeshConnection getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Connects asynchronously. Nothing can be sent until onDiscoverNodeServiceResult reports
     * status 0 and sets mMessager; the callback passed in is registered under key 1 for property
     * replies.
     */
    public void connectNode(Context context, final ScanResult targetDevice, final long unicastAddress, MessageCallback callback) {

        // Disconnecting first also clears every registered callback, so callers waiting on an
        // earlier request are dropped.
        disconnectNode();

        byte[] appKey = MeshUtils.generateKeyByte(SharedUtil.getString("app_key", ""));
        // The app uses key index 1 and its own unicast address 1, which setAppAddr later hands to
        // the client as the sender address.
        mApp = new App(appKey, 1L);
        mApp.setUnicastAddr(1L);

        String networkKey = SharedUtil.getString("net_key", "");
        byte[] key = MeshUtils.generateKeyByte(networkKey);

        // The sequence number is stored per network key, under the key string followed by
        // "_network_seq", and starts at 0 when nothing is stored for that key.
        int netWorkSeq = SharedUtil.getInt(networkKey + "_network_seq", 0);

        mNetwork = new Network(key, 1L, "Default Network", 0L, netWorkSeq);

        // The application context is kept rather than the caller's, so it stays valid after the
        // calling screen is gone.
        mContext = (Application) context.getApplicationContext();
        mMeshAddress = unicastAddress;
        mScanResult = targetDevice;
        mOuterMessageCallbacks.put(1, callback);

        // Mesh-level results go to the MeshGattCallback below and raw GATT events to
        // GattCallbackForwarder.
        mGattClient = new MeshGattClient(targetDevice.getDevice());
        mGattClient.setMeshCallback(new MeshGattCallback() {
            @Override
            public void onDiscoverNodeServiceResult(int status, IMeshMessenger msger) {
                mLog.d("onDiscoverNodeServiceResult " + status);
                // On any nonzero status mMessager stays null, so every send method keeps returning
                // without effect.
                if (status == 0) {
                    mMessager = msger;
                    mMessager.setNetwork(mNetwork);
                    mMessager.setMessageCallback(mMessageCallback);
                    // First request after discovery; its reply arrives through onGetMeshDeviceProp
                    // at the callback under key 1.
                    getMeshDeviceManufacturerProperty();
                }
            }
        });

        mGattClient.setGattCallback(new GattCallbackForwarder());
        mGattClient.setAppAddr(mApp.getUnicastAddr());
        mGattClient.connect(context.getApplicationContext());
    }

    /**
     * Does nothing while connected, or unless an earlier connectNode left a context, scan result
     * and positive address. disconnectNode nulls mScanResult, so a retry works only after
     * disconnect paths that skip it, such as STATE_DISCONNECTED. It scans until a provisioned
     * device with the remembered MAC appears, then reconnects with that new scan result.
     */
    public void retryConnected(MessageCallback callback){
        if(!mConnected && mContext != null && mScanResult != null && mMeshAddress > 0){
            // Captured before scanning because connectNode will replace mScanResult; it also uses
            // mMeshAddress, which keeps its earlier value.
            String address = mScanResult.getDevice().getAddress();
            mLog.i("retry connect : " + address);
            MeshDeviceScanner.getInstance().start(mContext, new MeshDeviceScanner.OnScanCallback() {
                @Override
                public void onMeshProvisionedDeviceFound(ScanResult scanResult) {
                    if(Objects.equals(address, scanResult.getDevice().getAddress())){
                        mLog.i("start connect : " + address);
                        // The event is posted and the scanner stopped before connectNode runs.
                        // That connectNode then tears down the old client and registers callback
                        // under key 1.
                        LiveEventBus.get("bluetooth_retry_connect").post(null);
                        MeshDeviceScanner.getInstance().realStop();
                        MeshConnection.getInstance().connectNode(mContext, scanResult, mMeshAddress, callback);
                    }
                }
            });
        }
    }

    /**
     * Runs with or without a client. It also clears the messenger, scan result, connected flag and
     * all callbacks, but keeps mApp, mNetwork, mContext and mMeshAddress. The GATT callback is
     * detached before disconnect and close, and the OTA objects are dropped with the client.
     */
    public void disconnectNode() {
        if (mGattClient != null) {
            mGattClient.setGattCallback(null);
            mGattClient.disconnect();
            mGattClient.close();
            mGattClient = null;
            mGattConnection = null;
            mGattOtaController = null;
        }
        mMessager = null;

        mScanResult = null;
        mConnected = false;
        // This also drops the key-1 property callback, so a new connectNode must supply one.
        mOuterMessageCallbacks.clear();
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Returns null when not connected; otherwise it returns the MAC of the client's device.
     */
    public String getConnectedAddress() {
        if (!isConnected()) {
            return null;
        }

        return mGattClient.getDevice().getAddress();
    }

    public Network getNetwork() {
        return mNetwork;
    }

    /**
     * Replaces only the field. The messenger received its network in onDiscoverNodeServiceResult
     * and is not updated here.
     */
    public void setNetwork(Network network){
        mNetwork = network;
    }

    public App getApp() {
        return mApp;
    }

    public void setApp(App app) {
        mApp = app;
    }

    public IMeshMessenger getMessager() {
        return mMessager;
    }

    /**
     * Provisioning-stage messages use mMessagePostCount, which stays 0 until setMessagePostCount
     * is called. The WelnoNex messages below use a fixed count of 1 or the message default.
     */
    public void appKeyAdd(Node node) {

        // Returns silently until service discovery has produced a messenger. The node passed in is
        // used as given, not the one from getConnectedNode.
        if (mMessager == null) {
            return;
        }

        // Carries the stored app key with its own index and the network's key index.
        AppKeyAddMessage appKeyAddMessage = new AppKeyAddMessage(node, mApp.getAppKey(), mApp.getKeyIndex(), mNetwork.getKeyIndex());
        appKeyAddMessage.setPostCount(mMessagePostCount);
        mMessager.appKeyAdd(appKeyAddMessage);
    }

    public void compositionDataGet(Node node, int page) {

        if (mMessager == null) {
            return;
        }

        // page selects which composition data page the node is asked for.
        CompositionDataGetMessage compositionDataGetMessage = new CompositionDataGetMessage(node, page);
        compositionDataGetMessage.setPostCount(mMessagePostCount);
        mMessager.compositionDataGet(compositionDataGetMessage);
    }

    public void modelAppBind(Node node, Model model) {

        if (mMessager == null) {
            return;
        }

        // Binds the model to the app key by the app's key index.
        ModelAppBindMessage modelAppBindMessage = new ModelAppBindMessage(node, model, mApp.getKeyIndex());
        modelAppBindMessage.setPostCount(mMessagePostCount);
        mMessager.modelAppBind(modelAppBindMessage);
    }

    public void modelSubscriptionAdd(Node node, Model model, long group) {

        if (mMessager == null) {
            return;
        }

        // group is the address the model is subscribed to.
        ModelSubscriptionAddMessage modelSubscriptionAddMessage = new ModelSubscriptionAddMessage(node, model, group);
        modelSubscriptionAddMessage.setPostCount(mMessagePostCount);
        mMessager.modelSubscriptionAdd(modelSubscriptionAddMessage);
    }

    public void getSwitchPanelStatus() {

        if (mMessager == null) {
            return;
        }

        // This method also returns when no scan result is stored, because getConnectedNode reads
        // mScanResult.
        if (mScanResult == null) {
            return;
        }

        Node node = getConnectedNode();
        WelnoNexSwitchPanelStatusMessage getStatusMessage = new WelnoNexSwitchPanelStatusMessage(getApp(), node);
        getStatusMessage.setPostCount(1);
        mMessager.postMessage(getStatusMessage);
    }

    public void setSwitchMemoryStatus(boolean enabled) {

        if (mMessager == null) {
            return;
        }

        Node node = getConnectedNode();
        // enabled is passed straight into the message for the connected node.
        WelnoNexSetSwitchMemoryMessage setSwitchMemoryMessage = new WelnoNexSetSwitchMemoryMessage(getApp(), node, enabled);
        setSwitchMemoryMessage.setPostCount(1);
        mMessager.postMessage(setSwitchMemoryMessage);
    }

    public void setSwitchLedStatus(boolean enabled) {

        if (mMessager == null) {
            return;
        }

        Node node = getConnectedNode();
        WelnoNexSetSwitchLedMessage setSwitchLedMessage = new WelnoNexSetSwitchLedMessage(getApp(), node, enabled);
        setSwitchLedMessage.setPostCount(1);
        mMessager.postMessage(setSwitchLedMessage);
    }

    public void setSwitchStatus(int status) {

        if (mMessager == null) {
            return;
        }

        Node node = getConnectedNode();
        // status is passed through as an int without range checks.
        WelnoNexSetSwitchStatusMessage setSwitchStatusMessage = new WelnoNexSetSwitchStatusMessage(getApp(), node, status);
        setSwitchStatusMessage.setPostCount(1);
        mMessager.postMessage(setSwitchStatusMessage);
    }

    /**
     * Builds a fresh Node on every call instead of caching one. The MAC doubles as the name, the
     * element count is fixed at 1, and the address is the one given to connectNode. It requires
     * mScanResult to be set.
     */
    private Node getConnectedNode() {
        Node node = new Node();
        node.setMac(mScanResult.getDevice().getAddress());
        node.setName(mScanResult.getDevice().getAddress());
        node.setUnicastAddress(mMeshAddress);
        node.setElementCount(1);
        return node;
    }

    public void getRcListProperty(MessageCallback callback) {

        if (mMessager == null) {
            return;
        }

        Node node = getConnectedNode();
        // Registered before posting so the reply can find it. A second call before the reply
        // replaces the first callback, since put overwrites key 2. No post count is set, so the
        // message default applies.
        mOuterMessageCallbacks.put(2, callback);
        WelnoNexGetRcListMessage getRcListMessage = new WelnoNexGetRcListMessage(getApp(), node);
        mMessager.postMessage(getRcListMessage);
    }

    public void bindSwitchDevice(int groupId, int type, long broadcastNodeAddress){

        if (mMessager == null) {
            return;
        }

        Node node = getConnectedNode();
        // Type 0 forces the broadcast address to 0. For example, bindSwitchDevice(3, 0, 0x1234)
        // sends group 3 with address 0, while type 1 would keep 0x1234.
        if(type == 0){
            broadcastNodeAddress = 0;
        }

        WelnoNexBindSwitchDeviceMassage bindSwitchDeviceMessage = new WelnoNexBindSwitchDeviceMassage(getApp(), node, groupId, broadcastNodeAddress);
        bindSwitchDeviceMessage.setPostCount(1);
        mMessager.postMessage(bindSwitchDeviceMessage);
    }

    /**
     * Also called automatically once service discovery succeeds.
     */
    public void getMeshDeviceManufacturerProperty() {

        if (mMessager == null) {
            return;
        }

        Node node = getConnectedNode();
        WelnonexManufacturerPropertyGetAll welnonexManufacturerPropertyGetAll = new WelnonexManufacturerPropertyGetAll(getApp(), node);
        welnonexManufacturerPropertyGetAll.setPostCount(1);
        mMessager.postMessage(welnonexManufacturerPropertyGetAll);
    }

    public void sendResetMessage(boolean powerDown) {
        if (mMessager == null) {
            return;
        }

        Node node = getConnectedNode();
        // The node's own unicast address is the first argument, together with the powerDown flag
        // and the app.
        WelnoNexDevicesResetMessage welnoNexDevicesResetMessage =
                new WelnoNexDevicesResetMessage(node.getUnicastAddress(), powerDown, getApp(), node);
        welnoNexDevicesResetMessage.setPostCount(1);
        mMessager.postMessage(welnoNexDevicesResetMessage);
    }

    public void setLightDeviceSwitch(boolean enabled, MessageCallback callback) {

        if (mMessager == null) {
            return;
        }

        // Replaces any pending on/off callback; onSetLightOnOffStatus delivers once and removes
        // it. The message uses its default post count.
        mOuterMessageCallbacks.put(3, callback);
        Node node = getConnectedNode();
        WelnoNexLedOnOffMsg welnoNexLedOnOffMsg = new WelnoNexLedOnOffMsg(getApp(), node, enabled);
        mMessager.postMessage(welnoNexLedOnOffMsg);
    }

    public void setLightDeviceBrightness(int lightness, int time, MessageCallback callback) {

        if (mMessager == null) {
            return;
        }

        // Key 4; lightness and time are passed through unchecked, and the callback is removed
        // after the first brightness status.
        mOuterMessageCallbacks.put(4, callback);
        Node node = getConnectedNode();
        WelnoNexLedLightnessMsg welnoNexLedLightnessMsg = new WelnoNexLedLightnessMsg(getApp(), node, lightness, time);
        mMessager.postMessage(welnoNexLedLightnessMsg);
    }

    public void setLightDeviceFadeState(boolean enabled, MessageCallback callback) {

        if (mMessager == null) {
            return;
        }

        // Key 5, answered once by onSetLightFadeStatus.
        mOuterMessageCallbacks.put(5, callback);
        Node node = getConnectedNode();
        WelnoNexLedFadeStateMsg welnoNexLedFadeStateMsg = new WelnoNexLedFadeStateMsg(getApp(), node, enabled);
        mMessager.postMessage(welnoNexLedFadeStateMsg);
    }

    public void setLightDeviceTemperature(int temp, MessageCallback callback) {
        if (mMessager == null) {
            return;
        }

        // Key 6, answered once by onSetLightTemperatureStatus.
        mOuterMessageCallbacks.put(6, callback);
        Node node = getConnectedNode();
        WelnoNexLedTemperatureMsg welnoNexLedTemperatureMsg = new WelnoNexLedTemperatureMsg(getApp(), node, temp);
        mMessager.postMessage(welnoNexLedTemperatureMsg);
    }

    public void setLightGearAndTemp(int level, int temp, MessageCallback callback) {
        if (mMessager == null) {
            return;
        }

        // Key 7; level and temp travel in one message and one status answers both.
        mOuterMessageCallbacks.put(7, callback);
        Node node = getConnectedNode();
        WelnoNexLedGearAndTempMsg welnoNexLedGearAndTempMsg = new WelnoNexLedGearAndTempMsg(getApp(), node, level, temp);
        mMessager.postMessage(welnoNexLedGearAndTempMsg);
    }

    public void setLightSwitchGearOnReboot(boolean time, MessageCallback callback) {
        if (mMessager == null) {
            return;
        }

        // Key 8; the boolean parameter time is passed straight to the message.
        mOuterMessageCallbacks.put(8, callback);
        Node node = getConnectedNode();
        WelnoNexLedSwitchGearOnRebootMsg welnoNexLedSwitchGearOnRebootMsg = new WelnoNexLedSwitchGearOnRebootMsg(getApp(), node, time);
        mMessager.postMessage(welnoNexLedSwitchGearOnRebootMsg);
    }

    public void unbindRemoteControl(String mac, MessageCallback callback) {
        if (mMessager == null) {
            return;
        }

        Node node = getConnectedNode();
        // Key 9. The mac names the remote control to unbind, while the message itself is addressed
        // to the connected node.
        mOuterMessageCallbacks.put(9, callback);
        WelnoNexUnbindRemoteControlMessage bindSwitchDeviceMassage = new WelnoNexUnbindRemoteControlMessage(mac, getApp(), node);
        mMessager.postMessage(bindSwitchDeviceMassage);
    }

    /**
     * Holder class whose static field is initialised on first use of getInstance.
     */
    private static class InstanceHolder {
        private static final MeshConnection instance = new MeshConnection();
    }

    /**
     * Private so getInstance is the only way to obtain the object.
     */
    private MeshConnection() {
    }

    /**
     * Receives raw GATT events from the client. Connection changes first update mConnected and the
     * client here. Every event, connection changes included, is then passed on only while startOta
     * has created mGattConnection.
     */
    private class GattCallbackForwarder extends BluetoothGattCallback{

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            if (null != mGattConnection) {
                mGattConnection.onPhyUpdate(gatt, txPhy, rxPhy, status);
            }
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            if (null != mGattConnection) {
                mGattConnection.onPhyRead(gatt, txPhy, rxPhy, status);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mLog.i("onConnectionStateChange: status - " + status + " - newState - " + newState);
            // On a success status, newState decides what happens; failure statuses are handled
            // below.
            if(status == BluetoothGatt.GATT_SUCCESS){
                switch (newState){
                    case BluetoothProfile.STATE_CONNECTED:
                        // mScanResult may already be null here, so a placeholder is logged instead
                        // of a MAC.
                        String address = mScanResult == null ? "unKnow mac" : mScanResult.getDevice().getAddress();
                        mLog.i("gatt connect success :" + address);
                        mConnected = true;
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        mConnected = false;
                        // Closes and drops the client but keeps the messenger, scan result and
                        // callbacks, which leaves retryConnected able to find the same MAC again.
                        mGattClient.close();
                        mGattClient = null;
                        LiveEventBus.get("bluetooth_state_change").post(new BluetoothStateChangeEvent(false));
                        break;
                    default:
                        mConnected = false;
                        LiveEventBus.get("bluetooth_state_change").post(new BluetoothStateChangeEvent(false));
                }
            }else if(status == 133){
                if(mGattClient != null){
                    mGattClient.close();
                    mGattClient.connect(mContext);
                    mLog.i("retry connect : 133");
                }
            }else{
                // Any other status tears everything down through disconnectNode and posts a
                // disconnected event; after this retryConnected has no scan result to use.
                disconnectNode();
                mConnected = false;
                LiveEventBus.get("bluetooth_state_change").post(new BluetoothStateChangeEvent(false));
            }

            // Forwarded last and for every status, so the OTA connection also learns of failures
            // handled above.
            if (null != mGattConnection) {
                mGattConnection.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (null != mGattConnection) {
                mGattConnection.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (null != mGattConnection) {
                mGattConnection.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (null != mGattConnection) {
                mGattConnection.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (null != mGattConnection) {
                mGattConnection.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (null != mGattConnection) {
                mGattConnection.onDescriptorRead(gatt, descriptor, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (null != mGattConnection) {
                mGattConnection.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            if (null != mGattConnection) {
                mGattConnection.onReliableWriteCompleted(gatt, status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (null != mGattConnection) {
                mGattConnection.onReadRemoteRssi(gatt, rssi, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (null != mGattConnection) {
                mGattConnection.onMtuChanged(gatt, mtu, status);
            }
        }
    }

    /**
     * Receives the outcome of startOta; progress values come from the controller's getOtaProgress.
     */
    public interface OtaListener {
        void onOtaComplete(boolean result, String msg);

        void onOtaProgress(int progress);
    }

    /**
     * Reads the whole image into memory and starts an OTA over the current GATT connection. Any
     * exception, including no connection when mGattClient is null, is printed and reported to the
     * listener as a failed completion.
     */
    public void startOta(String filePath, OtaListener listener) {
        // The whole image is held in memory before the OTA starts; the stream is closed before any
        // GATT work begins.
        try {
            FileInputStream inputStream = new FileInputStream(filePath);
            byte[] otaFile = new byte[inputStream.available()];
            inputStream.read(otaFile);
            inputStream.close();

            // Each call replaces any earlier OTA connection and controller. From here on
            // GattCallbackForwarder feeds GATT events to this connection.
            mGattConnection = new GattConnection(mContext, mGattClient.getGatt(), mHandlerThread);
            mGattOtaController = new GattOtaController(mGattConnection, mHandlerThread);
            // OTA state: 0 failed, 1 succeeded, 2 progress update
            mGattOtaController.setCallback(progress -> {
                // Other state values are ignored. Case 2 reads the current progress from the
                // controller instead of from the lambda argument.
                switch (progress) {
                    case 1:
                        if (listener != null) {
                            listener.onOtaComplete(true, "OTA 成功");
                        }
                        break;
                    case 0:
                        if (listener != null) {
                            listener.onOtaComplete(false, " OTA 失败");
                        }
                        break;
                    case 2:
                        if (listener != null) {
                            listener.onOtaProgress(mGattOtaController.getOtaProgress());
                        }
                }
            });
            // The callback is attached before begin, so it is in place for the whole run.
            mGattOtaController.begin(otaFile);

        } catch (Exception e) {
            e.printStackTrace();
            // A missing file, a failed read or a missing client all end here as a single failed
            // completion.
            if (listener != null) {
                listener.onOtaComplete(false, " OTA 失败");
            }
        }
    }
}
