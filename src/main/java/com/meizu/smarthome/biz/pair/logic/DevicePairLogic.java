/*
 * Drives a single device-pairing screen. On creation it shows the device name, subscribes to
 * gateway-search, password-error and Bluetooth-off events, and stops existing IoT connections. It
 * then either asks the user for Wi-Fi credentials or starts pairing directly. startPair may first
 * send a storage-check request; realStartPair then picks a Wi-Fi, Mesh or dual controller from the
 * first device's capabilities and routes its callbacks back into this class. A pairing success
 * either registers at once or polls the connect state before registering. Pair and register
 * failures open the failure screen at most once, and onDestroy stops the controller and cancels
 * pending subscriptions.
 */
package com.meizu.smarthome.biz.pair.logic;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.BatchConfigDeviceActivity;
import com.meizu.smarthome.ConfigDeviceActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.biz.pair.component.IDevicePairComponent;
import com.meizu.smarthome.biz.pair.logic.common.GatewayFilter;
import com.meizu.smarthome.biz.pair.logic.common.IPairController;
import com.meizu.smarthome.biz.pair.logic.common.PairErrCode;
import com.meizu.smarthome.biz.pair.logic.control.DualPairController;
import com.meizu.smarthome.biz.pair.logic.control.MeshPairController;
import com.meizu.smarthome.biz.pair.logic.control.MqttPairController;
import com.meizu.smarthome.biz.scan.activity.AutoScanActivity;
import com.meizu.smarthome.ble.util.BluetoothUtil;
import com.meizu.smarthome.component.base.IComponent;
import com.meizu.smarthome.compose.activity.PairFailedActivity;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.event.custom.NetConfigPasswordErrEvent;
import com.meizu.smarthome.event.custom.NetConfigRetryEvent;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.iot.mesh.connect.data.GatewayInfo;
import com.meizu.smarthome.iot.mesh.provision.event.ChooseGatewayEvent;
import com.meizu.smarthome.iot.mesh.provision.event.SearchGatewayResultEvent;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.iot.wifi.WifiPickHelper;
import com.meizu.smarthome.iot.wifi.pick.NetInfo;
import com.meizu.smarthome.iot.wifi.pick.WifiKeyInputHelper;
import com.meizu.smarthome.logic.base.BaseModuleLogic;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.report.Reporter;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

public class DevicePairLogic extends BaseModuleLogic {
    private static final String TAG = "SM_DevicePairLogic";
    /**
     * Request code for the Wi-Fi picker started in checkWifiEnable; onActivityResult handles only
     * results carrying this code.
     */
    private static final int REQ_WIFI = 10001;
    private IDevicePairComponent mComponent;

    /**
     * Supplies the one-shot callbacks given to GatewayFilter and DeviceManager; each wrapped
     * lambda takes two arguments, and only the second one, the result, is used here.
     */
    private final LivedRef<DevicePairLogic> mLivedRef = new LivedRef<>(this);

    private Subscription mFilterSub;
    private Subscription mQueryStateSub;
    /**
     * Filled by initView, then passed to the gateway dialogs, ConfigDeviceActivity and the
     * controller's register call.
     */
    private String mDeviceName = "";
    private final DeviceConfigBean mConfig;
    private final boolean mIsBatch;
    private final boolean mManualScan;
    private final long mToRoomId;
    private final String mFromSource;
    private final List<MzBleDevice> mDevices;
    /**
     * Stays null until realStartPair has called start(). Until then the instanceof checks in
     * onPairDeviceSucceed and the gateway action are false, and register would have no controller
     * to call.
     */
    private IPairController mPairController;
    /**
     * Ensures registration happens once, even though polling ticks or several success callbacks
     * can each reach register.
     */
    private boolean mHasRegister;
    private String mWifiName = "";
    private String mWifiPwd = "";
    /**
     * Set only for a non-batch pairing of more than one device, and forwarded to
     * ConfigDeviceActivity.
     */
    private boolean mIsGroup;
    /**
     * Makes the failure screen open only for the first failure; later failures still report and
     * upload logs but do not jump again.
     */
    private boolean mHasJumpToErr;
    private Subscription mDelayJumpSub;

    /**
     * Reporting-only fields: the mode is set in realStartPair and the gateway fields when a
     * gateway is picked. They stay empty strings otherwise.
     */
    private String mPairMode = "";
    private String mGatewayIotName = "";
    private String mGatewayMac = "";
    private String mGatewayFwVersion = "";
    /**
     * Stays zero until reportPairStart runs, so a failure before the controller starts reports a
     * duration of 0.
     */
    private long mPairStartTimestamp;

    public DevicePairLogic(long toRoomId, String fromSource, boolean manualScan,
                           boolean isBatch, DeviceConfigBean config, List<MzBleDevice> devices) {
        mToRoomId = toRoomId;
        mFromSource = fromSource;
        mIsBatch = isBatch;
        mManualScan = manualScan;
        mConfig = config;
        mDevices = devices;
    }

    /**
     * Only the first device is checked. BLE-controlled configs and devices that are wired or
     * already network-configured skip the Wi-Fi picker; for the rest, the picker's result arrives
     * in onActivityResult.
     */
    private void checkWifiEnable() {
        MzBleDevice device = mDevices.get(0);
        if (mConfig.isBleControl() ||
                device.isEtherConnected() ||
                device.isNetConfigured()) {
            // 蓝牙定制入网，通过蓝牙网关控制，已经配网，有线入网，不需要设置Wi-Fi
            startPair();
        } else {
            WifiPickHelper.startPick(getActivity(), REQ_WIFI);
        }
    }

    private void filterGateway(boolean isWifiEnable, @NonNull List<GatewayInfo> gateWayInfos) {
        GatewayFilter.filterGateways(isWifiEnable, gateWayInfos,
                mLivedRef.createOneshotAction1((l, g) -> {
                    // With no usable gateway left after filtering, a ChooseGatewayEvent carrying
                    // null is posted in place of showing a dialog, so whoever listens on
                    // "choose_gateway" still gets an answer.
                    if (g.size() > 0) {
                        showChooseGatewayDialog(isWifiEnable, g);
                    } else {
                        LiveEventBus.get("choose_gateway").post(
                                new ChooseGatewayEvent(null));
                    }
                }));
    }

    /**
     * Returns to the scan screen, keeping the same room and source. If the activity is already
     * gone it returns early and does not call finish either.
     */
    private void finishWithJump() {
        LogUtil.i(TAG, "finishWithJump. FromRepair="
                + "false. Go to AutoScanActivity");

        Activity activity = getActivity();
        if (activity == null) return;

        Intent intent = AutoScanActivity.makeIntent(getContext(),
                mToRoomId, mFromSource);
        ActivityJumpUtils.startActivitySafely(getContext(), intent);
        activity.overridePendingTransition(
                R.anim.activity_push_left_in, R.anim.activity_pop_right_out);
        finish();
    }

    /**
     * Joins the distinct device names, keeping the order in which they first appear, with "、 "
     * between them. For devices named A, B, A the result is "A、 B".
     */
    private String getT2G2ShownDeviceName() {
        List<String> deviceNameList = new ArrayList<>();
        mDevices.forEach(device -> {
            if (!deviceNameList.contains(device.getDeviceName())) {
                deviceNameList.add(device.getDeviceName());
            }
        });

        StringBuilder nameBuilder = new StringBuilder();
        for (int i = 0; i < deviceNameList.size(); i++) {
            String name = deviceNameList.get(i);
            nameBuilder.append(name);
            if (i < deviceNameList.size() - 1) {
                nameBuilder.append("、 ");
            }
        }
        return nameBuilder.toString();
    }

    /**
     * The event-bus observers follow the owner's lifecycle. The Bluetooth listener is keyed by
     * this object and removed in onDestroy. Turning Bluetooth off fails the pairing with code 101
     * and the first device's MAC.
     */
    private void initEvent(LifecycleOwner owner) {
        LiveEventBus.get(
                        "search_gateway_result",
                        SearchGatewayResultEvent.class)
                .observe(owner, evevt -> filterGateway(evevt.isWifiEnable, evevt.gatewayInfoList));

        LiveEventBus.get("net_config_pwd_err", NetConfigPasswordErrEvent.class)
                .observe(owner, event -> showWifiInputDialog(event.wifiPwd));

        BluetoothUtil.registerBluetoothOnListener(this, on -> {
            if (!on) {
                onPairDeviceFailed(101, mDevices.get(0).getBleMac(), "bluetooth turn off.");
            }
        });
    }

    /**
     * In batch mode the joined distinct names are shown. Otherwise several devices use the
     * config's group name and mark the pairing as a group, and a single device uses its own name.
     */
    private void initView() {
        if (mIsBatch) {
            mDeviceName = getT2G2ShownDeviceName();
        } else {
            if (mDevices.size() > 1) {
                mDeviceName = mConfig.groupName;
                mIsGroup = true;
            } else {
                mDeviceName = mDevices.get(0).getDeviceName();
            }
        }
        mComponent.setDeviceName(mDeviceName);
    }

    private void jumpErrorTipActivity(int errCode, String bleMac) {
        if (mHasJumpToErr) return;
        mHasJumpToErr = true;
        PairFailedActivity.start(getContext(),
                mToRoomId, mFromSource, errCode, bleMac);
        finish();
    }

    /**
     * Ends the timing report as a success and opens batch configuration with every registered IoT
     * id and the room returned by the controller.
     */
    private void onBatchRegisterDeviceSucceed(long roomId, List<String> iotIdList) {
        LogUtil.i(TAG, "onBatchPairDeviceSucceed");
        reportPairEnd(true, 0);
        Intent intent = BatchConfigDeviceActivity.makeIntent(getContext(), iotIdList, roomId,
                mFromSource, mManualScan, null);
        ActivityJumpUtils.startActivitySafely(getContext(), intent);
        finish();
    }

    /**
     * Opens the failure screen first, then reports the end with the error code and uploads the
     * current log. An empty biz id is replaced by "UNKNOWN" so the upload always has an id.
     */
    private void onPairDeviceFailed(int errorCode, String bleMac, String reason) {
        jumpErrorTipActivity(errorCode, bleMac);
        reportPairEnd(false, errorCode);
        LogUtil.i(TAG, "device pair failed :" + errorCode + ", reason: " + reason);

        //上传当前的日志
        String bizId = FlymeAccountManager.getBizId();
        if (TextUtils.isEmpty(bizId)) {
            bizId = "UNKNOWN";
        }
        LogUtil.upload(getContext(), bizId, null);
    }

    private void onPairDeviceSucceed(MzBleDevice device) {
        // 仅当设备未通过Mesh配网且控制器为Mesh时直接注册，否则显示配网成功并查询连接状态
        if (device.isNetConfigByMesh() ||
                !(mPairController instanceof MeshPairController)) {
            // Progress goes to 100, but registration still waits for connect-state polling to
            // confirm the device is online.
            updatePairState(100, StringUtil.getString(R.string.txt_wifi_provisioned));
            queryConnectState(device);
        } else {
            register(device);
        }
    }

    /**
     * The physical model is parsed from the server response so ConfigDeviceActivity can open the
     * right configuration for the new device id.
     */
    private void onRegisterDeviceSucceed(AddDeviceBean bean) {
        LogUtil.i(TAG, "onRegisterDeviceSucceed");
        reportPairEnd(true, 0);

        DeviceModel model = DeviceModel.parse(bean.phyModel);
        Intent intent = ConfigDeviceActivity.makeIntent(getContext(), bean.deviceId, mDeviceName,
                bean.roomId, mFromSource, mManualScan, null, model, mIsGroup);
        ActivityJumpUtils.startActivitySafely(getContext(), intent);
        finish();
    }

    private void queryConnectState(final MzBleDevice device) {
        LogUtil.i(TAG, "start query device connect state.");
        // The first query runs 500 ms after subscribing, then one runs every 1000 ms on the main
        // thread, 20 in total, so polling lasts about 500 + 19 × 1000 = 19500 ms. If no reply
        // leads to register, which cancels this subscription, completion reports a connect-state
        // failure.
        mQueryStateSub = Observable.interval(500, 1000, TimeUnit.MILLISECONDS,
                        WorkerScheduler.AndroidMain.GET)
                .take(20)
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {
                        onPairDeviceFailed(PairErrCode.CODE_QUERY_CONNECT_STATE, device.getBleMac(),
                                "device mqtt disconnected.");
                    }

                    @Override
                    public void onError(Throwable e) {
                        onPairDeviceFailed(PairErrCode.CODE_UNKNOWN_EXCEPTION, device.getBleMac(),
                                "unknown error: " + e.getMessage());
                    }

                    @Override
                    public void onNext(Long aLong) {
                        DeviceManager.iotQueryDevicesConnectStatus(device.getIotId(),
                                mLivedRef.createOneshotAction1((l, r) -> {
                                    LogUtil.i(TAG, "queryConnectState: " + r);
                                    // A null or false reply is ignored, and the next tick asks
                                    // again.
                                    if (r != null && r) {
                                        register(device);
                                    }
                                }));
                    }
                });
    }

    /**
     * Chooses a controller from the first device. If mesh is disabled, an MQTT controller pairs
     * that one device over Wi-Fi. If mesh is enabled and either Wi-Fi is disabled or the device is
     * already mesh-configured, a Mesh controller takes the whole device list. Otherwise a dual
     * controller is used, for example when mesh and Wi-Fi are both enabled and the device is not
     * mesh-configured.
     */
    private void realStartPair(MzBleDevice device) {
        boolean isMeshConfig = device.isNetConfigByMesh();
        boolean isEnableMesh = device.isMeshEnable();
        boolean wifiOnly = isEnableMesh == false;
        boolean byMesh = !wifiOnly &&
                (device.isWifiEnable() == false || isMeshConfig);

        IPairController controller;
        if (wifiOnly) {
            // 只连接Wi-Fi
            controller = new MqttPairController(mConfig, device);
            mPairMode = "Wi-Fi";
        } else if (byMesh) {
            // 只连接mesh网络
            controller = new MeshPairController(mIsBatch, mConfig, mDevices);
            mPairMode = "Mesh";
        } else {
            // 既通过mesh，又通过wifi配网。
            controller = new DualPairController(mIsBatch, mConfig, mDevices);
            mPairMode = "Mesh + Wi-Fi";
        }

        String iotName = FlymeAccountManager.getBizId();

        // For All.
        controller.initMqttInfo(mWifiName, mWifiPwd, iotName);
        // Pair failures and register failures go through the same handler, so both lead to the
        // same failure screen and report.
        controller.setPairStateListener(new IPairController.PairStateListener() {
            @Override
            public void onBatchRegisterSucceed(long roomId, List<String> iotIdList) {
                onBatchRegisterDeviceSucceed(roomId, iotIdList);
            }

            @Override
            public void onPairFailed(int errCode, String bleMac, String reason) {
                onPairDeviceFailed(errCode, bleMac, reason);
            }

            @Override
            public void onPairStateChange(int current, String message) {
                updatePairState(current, message);
            }

            @Override
            public void onPairSucceed(MzBleDevice header) {
                onPairDeviceSucceed(header);
            }

            @Override
            public void onRegisterFailed(int errCode, String bleMac, String reason) {
                onPairDeviceFailed(errCode, bleMac, reason);
            }

            @Override
            public void onRegisterSucceed(AddDeviceBean addInfo) {
                onRegisterDeviceSucceed(addInfo);
            }
        });
        controller.start();
        // Set only after start() returns, so a callback delivered from inside start() still sees
        // the previous value.
        mPairController = controller;

        // The start timestamp is recorded here, after the controller starts; reportPairEnd
        // measures the duration from it.
        reportPairStart();
    }

    private void reportPairEnd(boolean result, int errCode){
        // Elapsed realtime is used so changes to the wall clock do not affect the result. For
        // example, a start at 10000 ms and an end at 25000 ms report 15000.
        long duration = mPairStartTimestamp > 0
                ? SystemClock.elapsedRealtime() - mPairStartTimestamp : 0;
        Reporter.onActionPairEnd(
                FlymeAccountManager.getBizId(),
                mDevices.size(),
                mDevices.get(0).getIotName(),
                mDevices.stream().map(MzBleDevice::getIotId).collect(Collectors.toList()),
                mDevices.stream().map(MzBleDevice::getPidSku).collect(Collectors.toList()),
                mDevices.stream().map(MzBleDevice::getVersion).collect(Collectors.toList()),
                mGatewayIotName,
                mGatewayMac,
                mGatewayFwVersion,
                result,
                duration,
                errCode);
    }

    private void reportPairStart(){
        mPairStartTimestamp = SystemClock.elapsedRealtime();
        Reporter.onActionPairStart(
                FlymeAccountManager.getBizId(),
                mDevices.size(),
                mDevices.get(0).getIotName(),
                mDevices.stream().map(MzBleDevice::getIotId).collect(Collectors.toList()),
                mDevices.stream().map(MzBleDevice::getPidSku).collect(Collectors.toList()),
                mDevices.stream().map(MzBleDevice::getVersion).collect(Collectors.toList()),
                mPairMode);
    }

    /**
     * Only a positive answer leaves the screen; a negative one keeps pairing running.
     */
    private void showCancelPairDialog() {
        LogUtil.i(TAG, "showCancelPairDialog");
        if (mComponent != null) {
            mComponent.showCancelPairDialog(result -> {
                LogUtil.i(TAG, "Confirm CancelPairDialog. positive=" + result);
                if (result) {
                    finishWithJump();
                }
            });
        }
    }

    /**
     * The chosen gateway is handed only to a Mesh or dual controller, each of which also posts it
     * on "choose_gateway"; an MQTT or unset controller posts nothing. A null choice leaves the
     * reporting gateway fields unchanged. The Wi-Fi flag picks which dialog variant is shown.
     */
    private void showChooseGatewayDialog(boolean isWifiEnable, List<GatewayInfo> gateways) {
        LogUtil.i(TAG, "showChooseGatewayDialog, isWifiEnable=" + isWifiEnable);
        if (mComponent != null) {
            Action1<GatewayInfo> action = g -> {
                if (mPairController instanceof MeshPairController) {
                    ((MeshPairController)mPairController).setGateWay(g);

                    LiveEventBus.get("choose_gateway").post(
                            new ChooseGatewayEvent(g));
                } else if(mPairController instanceof DualPairController){
                    ((DualPairController)mPairController).setGateWay(g);

                    LiveEventBus.get("choose_gateway").post(
                            new ChooseGatewayEvent(g));
                }

                if( g != null ) {
                    mGatewayIotName = g.getIotName();
                    mGatewayMac = g.getMac();
                    mGatewayFwVersion = g.getFwVersion();
                }
            };
            if (isWifiEnable) {
                mComponent.showChooseWifiGatewayDialog(mDeviceName, gateways, action::call);
            } else {
                mComponent.showChooseBleGatewayDialog(mDeviceName, gateways, action::call);
            }
        }
    }

    /**
     * A new key is posted as a retry event on "net_config_retry" for the running pairing to pick
     * up. Cancelling leaves the screen and goes back to scanning.
     */
    private void showWifiInputDialog(String wifiPwd) {
        LogUtil.i(TAG, "showWifiInputDialog");
        if (mComponent != null) {
            mComponent.showWifiInputDialog(mWifiName, wifiPwd,
                    new WifiKeyInputHelper.OnWifiKeyInputListener() {
                        @Override
                        public void onInputWifiKey(NetInfo netInfo) {
                            LiveEventBus.get("net_config_retry").post(
                                    new NetConfigRetryEvent(netInfo));
                        }

                        @Override
                        public void onInputWifiKeyCancel() {
                            finishWithJump();
                        }
                    });
        }
    }

    private void startPair() {
        MzBleDevice device = mDevices.get(0);
        String token = FlymeAccountManager.getSavedToken();
        String pidSku = device.getPidSku();
        // The storage check runs only for a Wi-Fi-capable first device, with a saved token and a
        // pidSku of exactly six characters. The hvid is "00" followed by the last two characters,
        // so "ABCD12" gives "0012".
        if (device.isWifiEnable() && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(pidSku) && 6 == pidSku.length()) {
            String hvid = "00" + pidSku.substring(4, 6);
            String deviceName = mConfig.name;
            String iotName = device.getIotName();
            mFilterSub = NetRequest.iotStorageCheck(token, device.getBleMac(), deviceName, hvid, iotName)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(result -> {
                        LogUtil.i(TAG, "iotStorageCheck result: code = " + result.code + "  success = " + result.success);
                        realStartPair(device);
                    }, throwable -> {
                        LogUtil.e(TAG,"iotStorageCheck fail: ");
                        realStartPair(device);
                    });
        } else {
            LogUtil.i(TAG, "not need StorageCheck, wifiEnable = " + device.isWifiEnable());
            realStartPair(device);
        }
    }

    /**
     * Forwards progress and status text to the component. Controllers report through this method,
     * as do the success and register steps, which set progress to 100.
     */
    private void updatePairState(int current, String message) {
        LogUtil.i(TAG, "updatePairState: progress= " + current +
                ", status=" + message + ", cur thread = " + Thread.currentThread().getName());
        mComponent.onProgressChanged(current);
        mComponent.onPairStatusChange(message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // An unknown request code is ignored. A cancelled picker, missing data, or an empty name
        // or password all send the user back to the scan screen, and only a complete pair of
        // values starts pairing.
        if (requestCode == REQ_WIFI) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                mWifiName = data.getStringExtra("name");
                mWifiPwd = data.getStringExtra("key");
                if (TextUtils.isEmpty(mWifiName) || TextUtils.isEmpty(mWifiPwd)) {
                    finishWithJump();
                } else {
                    startPair();
                }
            } else {
                finishWithJump();
            }
        }
    }

    /**
     * Always consumes the back press; leaving happens only through a confirmed cancel dialog.
     */
    @Override
    public boolean onBackPressed() {
        showCancelPairDialog();
        return true;
    }

    /***** Override Methods *****/
    @Override
    public void onCreate(LifecycleOwner owner) {
        super.onCreate(owner);

        // The component must be set before initView, which calls setDeviceName on it. All existing
        // IoT connections are stopped before checkWifiEnable can start a new pairing.
        mComponent = (IDevicePairComponent) getComponent();
        initView();
        initEvent(owner);
        MzIot.stopAllConnect();

        checkWifiEnable();
    }

    /**
     * Stops the controller and cancels the delay, polling and storage-check subscriptions,
     * clearing each reference, then removes the Bluetooth listener before the base class tears
     * down.
     */
    @Override
    public void onDestroy(LifecycleOwner owner) {
        if (mPairController != null) {
            mPairController.stop();
        }
        if (mDelayJumpSub != null) {
            mDelayJumpSub.unsubscribe();
            mDelayJumpSub = null;
        }
        if (mQueryStateSub != null) {
            mQueryStateSub.unsubscribe();
            mQueryStateSub = null;
        }
        if (mFilterSub != null) {
            mFilterSub.unsubscribe();
            mFilterSub = null;
        }
        BluetoothUtil.unregisterBluetoothOnListener(this);
        super.onDestroy(owner);
    }

    /**
     * Polling is cancelled on every call, even when registration already happened. The flag is set
     * before the network check, so a failure caused by no network still blocks any later attempt.
     */
    protected void register(MzBleDevice device) {
        if (mQueryStateSub != null) {
            mQueryStateSub.unsubscribe();
            mQueryStateSub = null;
        }
        if (mHasRegister) return;
        mHasRegister =true;
        LogUtil.i(TAG, "call register");
        updatePairState(100, StringUtil.getString(R.string.register_device));
        if (!NetWorkUtil.isNetworkAvailable(SmartHomeApp.getApp())) {
            onPairDeviceFailed(PairErrCode.CODE_NETWORK_INVALID, device.getBleMac(), "phone network is invalid!");
            return;
        }
        mPairController.register(mDeviceName, mToRoomId);
    }

    @NonNull
    @Override
    protected Class<? extends IComponent> setupComponentType() {
        return IDevicePairComponent.class;
    }
}
