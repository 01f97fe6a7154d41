/*
 * Drives the Bluetooth mesh connection for a device control screen and keeps a connection state
 * that subclasses read through isConnected and getBluetoothStateStr. On create it loads the device
 * info, checks that Bluetooth is on and the permissions are granted, then fetches the mesh network
 * sequence and connects by MAC and mesh address. A 20-second timer turns a stalled attempt into an
 * offline state. Connect and disconnect results are posted on the bluetooth_state_change bus event
 * and come back through a lifecycle-bound observer, which sets the state and cancels the timer.
 * Every state change redraws through onDeviceStatusLoaded, and after connecting the code reads the
 * firmware version, plus battery and a time adjust for one model.
 */
package com.meizu.smarthome.logic.control.abs;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.event.BluetoothStateChangeEvent;
import com.meizu.smarthome.bean.status.BedsideLightDeviceStatus;
import com.meizu.smarthome.device.DeviceCategoryManager;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.iot.common.IMeshConnectCallback;
import com.meizu.smarthome.iot.mesh.connect.MeshConnection;
import com.meizu.smarthome.iot.mesh.connect.channel.DeviceMeshChannel;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IInfoCallback;
import com.meizu.smarthome.iot.mesh.connect.prop.MeshDeviceProperty;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.AccountStore;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.report.WelnonexReportProxy;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.PermissionUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

public abstract class BaseConnectLogic extends BaseControlLogic {
    private static final String TAG = "SM_BaseConnectLogic";

    private static final int QUERY_LOOP_PERIOD = 2000;         // 轮询设备状态间隔

    /**
     * The state codes are only compared with each other and mapped to text in
     * getBluetoothStateStr. FREED is the start value and is shown with the same text as
     * CONNECTING.
     */
    private static final int BLUETOOTH_STATE_FREED = 1;       // 未开始蓝牙连接
    private static final int BLUETOOTH_STATE_OFFLINE = 2;     // 连接失败或设备下线
    private static final int BLUETOOTH_STATE_DISCONNECT = 3;  // 蓝牙断开
    private static final int BLUETOOTH_STATE_CONNECTED = 4;   // 蓝牙连接成功
    private static final int BLUETOOTH_STATE_CONNECTING = 5;  // 蓝牙连接中
    private static final int BLUETOOTH_STATE_RETRY = 6;       // 进行下一次连接重试
    private static final int BLUETOOTH_STATE_RESET = 7;       // 设备已重置

    /**
     * Seconds the timer in connectDevice waits before it treats the attempt as failed, unless the
     * state has reached CONNECTED by then.
     */
    private static final int GATT_CONNECT_TIMEOUT_SECOND = 20;  // Gatt层连接超时时长

    /**
     * Retry prompt shown after a GATT timeout; it is kept so that a new prompt or onDestroy can
     * dismiss it first.
     */
    private Dialog mDeviceReconnectDialog;

    /**
     * Permission and Bluetooth-off dialogs. Each field is set to null when its button closes the
     * dialog, so the dismiss helpers skip a dialog that is already gone.
     */
    private Dialog mAllowPermissionDialog;
    private Dialog mOpenBluetoothTipDialog;

    /**
     * Subclass hook that copies a mesh property into deviceStatus. It is called on connect success
     * and on every property change, and a true result makes the caller sync deviceInfo.status or
     * redraw.
     */
    protected abstract boolean parseDeviceStatusByMeshProp(MeshDeviceProperty property); // 返回 true 则触发 UI 刷新，DeviceStatus 发生改变

    /**
     * Pending timeout from connectDevice, null when none is running; it is cancelled before each
     * new one is started, so at most one is alive.
     */
    private Subscription mGattTimeoutSub;          // Gatt 层连接超时时间
    /**
     * Set once the retry dialog has been shown, so later timeouts in the same logic instance do
     * not prompt again.
     */
    private boolean mHasPromptReconnect;
    /**
     * Guards the one-time registration of the bus observers, so a retry does not stack duplicate
     * handlers on the same lifecycle.
     */
    private boolean mConnectObserved;
    /**
     * Written only through onBluetoothConnectStateChange, which also logs and redraws.
     */
    private int mBluetoothState = BLUETOOTH_STATE_FREED;


    @Override
    public void onCreate(LifecycleOwner owner) {
        super.onCreate(owner);
        // Connection work starts once per create; onResume only reconnects from the DISCONNECT
        // state.
        prepareConnect();
    }


    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Disconnects first, then closes the dialogs and cancels the timer before the base
        // teardown, so no pending timeout runs after destroy.
        stopConnect();
        dismissRetryDialog();
        dismissPermissionDialog();
        dismissBluetoothOpenDialog();
        cancelConnectTimeOutSubscription();
        super.onDestroy(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        // Each resume reconnects only when the link dropped (state DISCONNECT). The battery read
        // returns at once unless a mesh link is up.
        super.onResume(owner);
        // 蓝牙重连
        retryConnect();
        // 读取设备电量
        getDeviceBattery(null);
    }

    private void dismissRetryDialog() {
        if (mDeviceReconnectDialog != null) {
            mDeviceReconnectDialog.dismiss();
            mDeviceReconnectDialog = null;
        }
    }

    private void dismissPermissionDialog() {
        if (mAllowPermissionDialog != null) {
            mAllowPermissionDialog.dismiss();
            mAllowPermissionDialog = null;
        }
    }

    private void dismissBluetoothOpenDialog() {
        if (mOpenBluetoothTipDialog != null) {
            mOpenBluetoothTipDialog.dismiss();
            mOpenBluetoothTipDialog = null;
        }
    }

    /**
     * Decides whether prepareConnect takes the Bluetooth path; it reads the deviceInfo field, not
     * the lambda argument used there.
     */
    protected boolean isNeedConnect() {
        return DeviceManager.isNeedConnect(deviceInfo);
    }

    protected boolean isConnected(){
        return mBluetoothState == BLUETOOTH_STATE_CONNECTED;
    }

    /**
     * 启动时蓝牙连接准备工作
     */
    private void prepareConnect() {
        // If Bluetooth is off, a dialog that finishes the activity is shown and no connection is
        // tried. Otherwise the permission step leads to connectDevice. Devices that need no
        // connection get their battery pushed straight from a stored bedside-light status.
        DeviceManager.getDeviceInfo(
                deviceId,
                livedRef.createOneshotAction1((logic, deviceInfo) -> {
                    // 非广播和蓝牙类型的设备，无需再连接
                    if (isNeedConnect()) {
                        // 检查·手机是否打开了蓝牙
                        if (!checkBluetoothOpen()) {
                            showBluetoothTipDialog();
                            return;
                        }
                        // 请求权限
                        requestPermission();
                    } else {
                        LogUtil.d(TAG, "设备无需蓝牙连接");
                        DeviceStatus status = deviceInfo.status;
                        if(status instanceof BedsideLightDeviceStatus){
                            BedsideLightDeviceStatus bedsideLightDeviceStatus = (BedsideLightDeviceStatus)status;
                            onBatteryLoaded(bedsideLightDeviceStatus.battery, bedsideLightDeviceStatus.charging);
                        }
                    }
                })
        );
    }

    /**
     * Runs only when the context is a FragmentActivity; for any other context nothing is requested
     * and no connection starts. Both the permission and location are required: a granted
     * permission with location off shows the location text, and a denied permission shows the
     * Bluetooth-permission text.
     */
    private void requestPermission() {
        Context context = getContext();
        if (context instanceof FragmentActivity) {
            PermissionUtil.requestBluetoothPermission(
                    (FragmentActivity) context,
                    false,
                    (isPermissionGranted, isLocationOpen) -> {
                        if (isPermissionGranted && isLocationOpen) {
                            requestPermissionSuccess();
                        } else {
                            String tips = context.getString(isPermissionGranted ? R.string.please_open_location_permission: R.string.please_open_blue_permission);
                            showAllowPermissionDialog(tips);
                        }
                    }
            );
        }
    }

    /**
     * A null context counts as Bluetooth off. An adapter that is missing or disabled also returns
     * false.
     */
    private boolean checkBluetoothOpen() {
        Context context = getContext();
        if (context == null) return false;
        BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    private void requestPermissionSuccess() {
        LogUtil.i(TAG, "requestPermissionSuccess");
        // 增加蓝牙 状态提示
        connectDevice();
    }

    /**
     * 请求蓝牙重连
     * */
    private void retryConnect(){
        // Reconnects only from DISCONNECT, which is set when the bus reports a lost link. OFFLINE
        // and RESET are left alone, so a failed first attempt is not retried on resume.
        if(mBluetoothState == BLUETOOTH_STATE_DISCONNECT){
            connectDevice(true);
        }
    }

    /**
     * 初始蓝牙连接
     * */
    private void connectDevice() {
        connectDevice(false);
    }

    /**
     * 蓝牙连接，初始连接和重连公用入口
     * @param isReconnect 是否为断开连接后的重连
     * */
    private void connectDevice(boolean isReconnect) {
        // Without a status there is no MAC or mesh address for connectDeviceReal, so the call is
        // dropped and the state stays as it was.
        if(deviceInfo == null || deviceInfo.status == null){
            return;
        }

        // 标记为正在连接中 这样会有 onBluetoothConnectStateChange 回调到业务方，显示 '正在连接'
        if(mBluetoothState == BLUETOOTH_STATE_CONNECTING){
            return;
        }

        // Setting the state first redraws the UI with the connecting or retry text before any
        // async work starts.
        onBluetoothConnectStateChange(isReconnect ? BLUETOOTH_STATE_RETRY : BLUETOOTH_STATE_CONNECTING);

        // 订阅重连消息，接受重连成功还是失败的消息
        // Registered on the first attempt only, so retries do not add more observers.
        if (!mConnectObserved) {
            mConnectObserved = true;
            // The connect callbacks never set CONNECTED or DISCONNECT themselves. They post this
            // event, and this observer sets the state and stops the timeout. The observers are
            // bound to the context's lifecycle.
            LiveEventBus.get("bluetooth_state_change", BluetoothStateChangeEvent.class)
                    .observe(
                            (LifecycleOwner) getContext(),
                            event -> {
                                onBluetoothConnectStateChange(event.isConnected ? BLUETOOTH_STATE_CONNECTED : BLUETOOTH_STATE_DISCONNECT);
                                cancelConnectTimeOutSubscription();
                            }
                    );

            // 进行下一次连接重连
            LiveEventBus.get("bluetooth_retry_connect").observe((LifecycleOwner) getContext(), o -> {
                onBluetoothConnectStateChange(BLUETOOTH_STATE_RETRY);
            });
        }

        // Connecting waits for the mesh network sequence. A non-zero error code is handled like a
        // failed connection and sets OFFLINE.
        DeviceManager.iotGetMeshNetworkSeq(livedRef.createOneshotAction1((logic, errorCode) -> {
            if (errorCode == 0) {
                connectDeviceReal();
            } else {
                onConnectDeviceFailure();
            }
        }));

        cancelConnectTimeOutSubscription();
        // Restarted on every attempt after the earlier timer is cancelled, and delivered on the
        // main thread. Example: with no connect event within 20 seconds the state is still
        // CONNECTING, so the callback marks OFFLINE, reports the failure and disconnects.
        mGattTimeoutSub = Observable.timer(GATT_CONNECT_TIMEOUT_SECOND, TimeUnit.SECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(
                (l) -> {
                    if (mBluetoothState == BLUETOOTH_STATE_CONNECTED) {
                        return;
                    }

                    LogUtil.d(TAG, "GATT connect timeout");
                    onConnectDeviceFailure();
                    stopConnect();

                    // The retry dialog appears at most once per instance and only for sensor
                    // models. It is not shown when the status already flags the device as reset; a
                    // null status counts as not reset.
                    DeviceStatus status = this.deviceStatus;
                    // 检测设备是否已重置
                    if((status == null || !status.deviceReset)
                            && !mHasPromptReconnect
                            && supportMultiplePressToReset(deviceInfo.deviceModel)){
                        mHasPromptReconnect = true;
                        showRetryDialog();
                    }
                }
        );
    }

    /**
     * 进行设备连接
     * */
    private void connectDeviceReal(){
        // Reads the address from deviceInfo.status, which connectDevice checked for null before it
        // fetched the sequence.
        DeviceStatus status = this.deviceInfo.status;
        String mac = status.mac;
        long meshAddress = status.meshAddress;
        LogUtil.i(TAG, "connect mac = " + mac + ", meshAddress = " + meshAddress);

        MzIot.connectByAddress(mac, meshAddress, new IMeshConnectCallback() {

            @Override
            public void onConnectFailure(String msg, boolean isJoinVendorMeshFailed) {
                // A vendor-mesh join failure shows RESET, and any other failure shows OFFLINE.
                // Both stop the timer and send the same failure report, using "unknown" for a
                // missing config or status and for an empty version.
                LogUtil.w(TAG, "onConnectFailure: msg = " + msg + ", reset ? " + isJoinVendorMeshFailed);
                // isJoinVendorMeshFailed 为true 代表 设备已重置
                if(isJoinVendorMeshFailed){
                    onBluetoothConnectStateChange(BLUETOOTH_STATE_RESET);
                    cancelConnectTimeOutSubscription();
                }else {
                    onBluetoothConnectStateChange(BLUETOOTH_STATE_OFFLINE);
                    cancelConnectTimeOutSubscription();
                }

                DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
                String skuId = config == null ? "unknown" : config.skuId;

                String uid = AccountStore.INSTANCE.getBizId();
                String moduleId = getDeviceIotName();
                String deviceId = deviceStatus == null ? "unknown" : deviceStatus.deviceId;
                String version = (deviceStatus != null && !TextUtils.isEmpty(deviceStatus.version)) ?
                        deviceStatus.version : "unknown";
                WelnonexReportProxy.onActionBleConnectFailed(uid, moduleId, deviceId, skuId, version);
            }

            // The connected event is posted whether or not parsing reports a change. The status
            // is synced to DeviceInfo only on a change.
            @Override
            public void onConnectSuccess(MeshDeviceProperty meshDeviceProperty) {
                // onConnectSuccess 中只解析一些初始信息，还是需要通过 onPropertyChange 解析更多信息
                if (parseDeviceStatusByMeshProp(meshDeviceProperty)) {
                    // 底层 DeviceStatus 发生改变，需要同步到 DeviceInfo.status 中
                    deviceInfo.status = deviceStatus;
                }
                // Posting true makes the bus observer set CONNECTED and cancel the timeout.
                LiveEventBus.get("bluetooth_state_change").post(new BluetoothStateChangeEvent(true));

                LogUtil.d(TAG, "获取设备版本号...");
                // When iotName equals "T25N" the reads are chained: battery, then version, then
                // time adjust, each started from the previous callback. If the mesh link is not
                // yet seen as connected, getDeviceBattery returns without calling back and the
                // chain stops there.
                if (Objects.equals(deviceInfo.iotName, "T25N")) {
                    // 先读电量，再读版本号，最后校准设备时间
                    getDeviceBattery(livedRef.createOneshotAction1((logic, showTip) -> {
                        getDeviceVersion(livedRef.createOneshotAction1((versionLogic, versionDone) -> {
                            adjustDeviceTime(versionLogic, versionDone);
                        }));
                    }));
                } else {
                    getDeviceVersion(null);
                }
            }

            // Ignores its Integer argument and only triggers a redraw.
            private void refreshDeviceStatus(Integer integer) {
                onDeviceStatusLoaded();
            }

            // Both arguments are ignored; the method fits the two-argument one-shot callback used
            // after the version read.
            private static void adjustDeviceTime(BaseControlLogic logic, Boolean integer) {
                DeviceMeshChannel.adjustTime();
            }

            @Override
            public void onPropertyChange(MeshDeviceProperty prop) {
                // A redraw happens only for changes the subclass reports as real, and it is moved
                // onto the main thread through DeviceManager.runOnMain.
                if (parseDeviceStatusByMeshProp(prop)) {
                    DeviceManager.runOnMain(this::refreshDeviceStatus);
                }
            }

            @Override
            public void onDisconnect() {
                // Posting false lets the bus observer set DISCONNECT, the only state that onResume
                // reconnects from.
                LiveEventBus.get("bluetooth_state_change").post(new BluetoothStateChangeEvent(false));
            }
        });
    }

    /**
     * Used for a failed sequence fetch and for the GATT timeout. It sets OFFLINE, stops the timer
     * and sends the failure report, filling missing values with "unknown".
     */
    private void onConnectDeviceFailure() {
        {
            /*
             * 此处可能会连接多次, 所以需要根据情况将状态改变一下, 这样才可以在控制页显示离线
             */
                onBluetoothConnectStateChange(BLUETOOTH_STATE_OFFLINE);
                cancelConnectTimeOutSubscription();
        }

        DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
        String skuId = config == null ? "unknown" : config.skuId;

        String uid = AccountStore.INSTANCE.getBizId();
        String moduleId = getDeviceIotName();
        String deviceId = deviceStatus == null ? "unknown" : deviceStatus.deviceId;
        String version = (deviceStatus != null && !TextUtils.isEmpty(deviceStatus.version)) ?
                deviceStatus.version : "unknown";
        WelnonexReportProxy.onActionBleConnectFailed(uid, moduleId, deviceId, skuId, version);
    }


    // 重连回调
    private void onBluetoothConnectStateChange(int state) {
        // Every state write goes through here, so each change is logged and redraws the device
        // page via onDeviceStatusLoaded.
        mBluetoothState = state;
        LogUtil.i(TAG, "onBluetoothConnectStateChange : " + getBluetoothStateStr());
        onDeviceStatusLoaded();
    }

    protected String getBluetoothStateStr(){
        Context context = getContext();
        // A null context yields an empty string, and a state with no matching case also returns
        // empty.
        if(context == null){
            return "";
        }
        String bluetoothState = "";
        switch (mBluetoothState){
            case BLUETOOTH_STATE_CONNECTED:// 连接成功
                bluetoothState = getString(R.string.txt_bluetooth_connected);
                break;
            case BLUETOOTH_STATE_DISCONNECT:// 蓝牙已断开
                bluetoothState = getString(R.string.txt_bluetooth_disconnected);
                break;
            case BLUETOOTH_STATE_RETRY:// 准备重试
                bluetoothState = getString(R.string.txt_bluetooth_retry_connect);
                break;
            case BLUETOOTH_STATE_CONNECTING:// 蓝牙连接中
            case BLUETOOTH_STATE_FREED:// 刚初始化服务未连接
                bluetoothState = getString(R.string.txt_bluetooth_connecting);
                break;
            case BLUETOOTH_STATE_RESET: //设备已重置
                bluetoothState = getString(R.string.device_is_reset);
                break;
            case BLUETOOTH_STATE_OFFLINE:// 设备下线
                bluetoothState = getString(R.string.txt_bluetooth_offline);
                break;
        }
        return bluetoothState;
    }


    /**
     * 请求设备电量
     * @param onDone null | 请求完成后的后续回调
     */
    private void getDeviceBattery(Action1<Boolean> onDone) {
        // Returns without calling onDone when there is no device info or no live mesh link, so a
        // waiting chain does not go on.
        if(deviceInfo == null || !MeshConnection.get().isConnected()){
            return;
        }

        if (Objects.equals(deviceInfo.iotName, "T25N")) {
            LogUtil.d(TAG, "获取设备电量...");
            DeviceMeshChannel.getDeviceBattery(new IInfoCallback() {
                @Override
                public void onGetMeshDeviceBattery(int battery, boolean isCharging, boolean isChargeIndicator) {
                    LogUtil.d(TAG, "读取设备电量.." + battery + ", 是否充电中.." + isCharging);
                    DeviceStatus status = deviceStatus;
                    // Only a bedside-light status stores the values and notifies subclasses; the
                    // onBatteryLoaded call is moved to the main thread.
                    if(status instanceof BedsideLightDeviceStatus){
                        BedsideLightDeviceStatus bedsideLightDeviceStatus = (BedsideLightDeviceStatus)status;
                        bedsideLightDeviceStatus.battery = battery;
                        bedsideLightDeviceStatus.charging = isCharging;
                        bedsideLightDeviceStatus.chargeIndicator = isChargeIndicator;

                        Observable.just(0)
                                .observeOn(WorkerScheduler.AndroidMain.GET)
                                .subscribe(
                                        livedRef.createOneshotAction1((logic, showTip) ->
                                                notifyBatteryLoaded(battery, isCharging))
                                );
                    }
                    // onDone runs in this callback whatever the status type, without waiting for
                    // the main-thread notification.
                    if (onDone != null) {
                        onDone.call(true);
                    }
                }

                private void notifyBatteryLoaded(int battery, boolean isCharging) {
                    onBatteryLoaded(battery, isCharging);
                }
            });
        } else {
            // Other models skip the read and continue the chain at once.
            if (onDone != null) {
                onDone.call(true);
            }
        }
    }


    /**
     * 获取设备版本号
     *
     * @param onDone null | 请求完成后的后续回调
     */
    private void getDeviceVersion(Action1<Boolean> onDone) {
        // The version is written on the main thread, while onDone and the connected report run
        // right away in the callback. The next chained step can therefore start before
        // deviceStatus.version is set.
        DeviceMeshChannel.getDeviceVersion(new IInfoCallback() {
            @Override
            public void onGetDeviceVersion(String curVersion) {
                // 由于设备管理页面需要使用 DeviceInfo.status 信息来显示设备版本，所以将对应的版本设置到 DeviceInfo.status.version 中
                Observable.just(0)
                          .observeOn(WorkerScheduler.AndroidMain.GET)
                          .subscribe(livedRef.createOneshotAction1((logic, integer) -> {
                              BaseConnectLogic.this.curVersion = curVersion;
                              deviceStatus.version = curVersion;
                              // Runs after the version is stored, so the update check sees the
                              // current firmware version.
                              tryToShowFirmwareUpdateTip();
                          }));

                if (onDone != null) {
                    onDone.call(true);
                }

                DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
                String skuId = config == null ? "unknown" : config.skuId;

                String uid = AccountStore.INSTANCE.getBizId();
                String moduleId = getDeviceIotName();
                String deviceId = deviceStatus == null ? "unknown" : deviceStatus.deviceId;
                WelnonexReportProxy.onActionBleConnected(uid, moduleId, deviceId, skuId, curVersion);
            }
        });
    }

    /**
     * Does nothing by default. It is called after a battery read and directly from prepareConnect
     * for devices that need no connection.
     */
    protected void onBatteryLoaded(int battery, boolean isCharging) {

    }

    /**
     * 弹出无权限提示框
     */
    private void showAllowPermissionDialog(String tips) {
        // A null or destroyed activity shows nothing. Any button press finishes the activity.
        Activity activity = (Activity) getContext();
        if(activity == null || activity.isDestroyed()){
            return;
        }
        dismissPermissionDialog();
        mAllowPermissionDialog = ConfirmDialog.show(
                activity,
                tips,
                null,
                getString(android.R.string.ok),
                null,
                positive -> {
                    mAllowPermissionDialog = null;
                    LogUtil.i(TAG, "Dismiss AllowPermissionDialog. positive=" + positive);
                    activity.finish();
                }
        );
    }

    /**
     * 请打开蓝牙权限
     */
    private void showBluetoothTipDialog() {
        // Same pattern as the permission dialog: nothing is shown for a null or destroyed
        // activity, and closing the dialog finishes the activity.
        Activity activity = (Activity) getContext();
        if(activity ==null || activity.isDestroyed()){
            return;
        }

        dismissBluetoothOpenDialog();

        mOpenBluetoothTipDialog = ConfirmDialog.show(
                activity,
                activity.getString(R.string.please_open_bluetooth_and_retry),
                null,
                activity.getString(android.R.string.ok),
                null,
                positive -> {
                    mOpenBluetoothTipDialog = null;
                    LogUtil.i(TAG, "Dismiss AllowPermissionDialog. positive=" + positive);
                    activity.finish();
                }
        );
    }

    /**
     * Any button press starts a fresh attempt through connectDevice(false). mHasPromptReconnect
     * stays set, so a later timeout does not prompt again.
     */
    private void showRetryDialog(){
        dismissRetryDialog();
        mDeviceReconnectDialog = ConfirmDialog.show(
                getContext(),
                getString(R.string.txt_bluetooth_connect_fail),
                getString(R.string.sensor_ota_tips_1),
                getString(android.R.string.ok),
                null,
                (isPositiveClick) -> {
                    LogUtil.i(TAG, "connect device again!!!");
                    connectDevice();
                }
        );
    }


    private void stopConnect() {
        // Disconnects through MzIot without changing mBluetoothState; the timeout path sets
        // OFFLINE itself before calling this.
        MzIot.disconnect();
    }

    private void cancelConnectTimeOutSubscription() {
        // Setting the field to null after unsubscribing lets callers run this any number of times.
        if (mGattTimeoutSub != null) {
            mGattTimeoutSub.unsubscribe();
            mGattTimeoutSub = null;
        }
    }

    /**
    * 是否支持通过多次按键方式来重置
    */
    public static boolean supportMultiplePressToReset(DeviceModel deviceModel){
        // Sensor models count as resettable by repeated presses; the timeout uses this to decide
        // whether to show the retry dialog.
        return DeviceCategoryManager.isSensor(deviceModel);
    }

}
