/*
 * Static facade over the SDK's singletons: init stores the application context and sets up the BLE
 * SDK, the Wi-Fi picker and the mesh shared storage. The other methods forward scanning to
 * MzBleScanner, mesh links to MeshConnection, pairing to MzMqttPair, firmware updates to OTAHelper
 * and raw BLE links to BleSDK. Every scan entry point first writes a timeout into the shared
 * BleConfig singleton and then starts the scan. The timeout in force is therefore whichever one
 * the latest scan call set. getContext returns null until init has run.
 */
package com.meizu.smarthome.iot;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;

import com.espressif.blemesh.utils.MeshSharedUtil;
import com.meizu.smarthome.ble.BleSDK;
import com.meizu.smarthome.ble.callback.IConnectCallback;
import com.meizu.smarthome.ble.common.BleConfig;
import com.meizu.smarthome.ble.connect.BleConnectDevice;
import com.meizu.smarthome.iot.common.IMeshConnectCallback;
import com.meizu.smarthome.iot.common.IMzScanCallback;
import com.meizu.smarthome.iot.common.OtaListener;
import com.meizu.smarthome.iot.mesh.connect.MeshConnection;
import com.meizu.smarthome.iot.ota.OTAHelper;
import com.meizu.smarthome.iot.pair.MzMqttPair;
import com.meizu.smarthome.iot.pair.OnPairListener;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.iot.scan.MzBleScanner;
import com.meizu.smarthome.iot.wifi.WifiPickHelper;

public class MzIot {

    /**
     * Timeouts are in milliseconds, so 60 * 1000 is 60 s; init and startScan both apply this
     * value.
     */
    public static final int SCAN_DEVICE_TIMEOUT = 60 * 1000;//正常的扫描，超时60s后自动结束
    public static final int SCAN_TEST_TIMEOUT = 600 * 1000;//用于测试，超时600s后自动结束
    public static final int WIFI_PAIR_STATE_TIMEOUT = 60 * 1000;//wifi配置期间，每60s内一个状态在改变，否则超时
    public static final int SCAN_PROVISIONED_DEVICE_TIMEOUT = 20 * 1000;//搜索联网设备使用
    /**
     * 8 * 60 * 1000 evaluates to 480000 ms, eight minutes.
     */
    public static final int WIFI_PAIR_MAX_TIME = 8*60 * 1000;//wifi配置期间最大的超时（此期间状态被刷新，就一直等），到了则状态为失败
    /**
     * 5 * 60 * 1000 evaluates to 300000 ms, five minutes.
     */
    public static final int WIFI_PAIR_GET_IP_TIMEOUT = 5*60 * 1000;
    public static final int SCAN_OTA_CONTROLLER_TIMEOUT = 30 * 1000;//固件升级中，搜索控制器设备，超时30s自动结束

    /**
     * Holds the context passed to init for getContext; StaticFieldLeak is suppressed, so the
     * referenced context stays reachable for as long as this class is loaded.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    /**
     * Stores the context first, then writes the default scan timeout and initialises the three
     * subsystems in turn; until this runs, getContext returns null.
     */
    public static void init(Context context) {
        sContext = context;

        BleConfig.get().setScanTimeout(SCAN_DEVICE_TIMEOUT);
        BleSDK.init(context);
        WifiPickHelper.init(context);
        MeshSharedUtil.init(context);
    }

    /**
     * 检查当前mesh连接状态
     *
     * @return true：已连接成过；false：没有成功连接 / 已断开连接
     */
    public static boolean isConnected() {
        return MeshConnection.get().isConnected();
    }

    /**
     * 停止mesh连接
     */
    public static void disconnect() {
        MeshConnection.get().stopConnect();
    }


    /**
     * 设备是否在扫描中
     */
    public static boolean isScanning() {
        return MzBleScanner.get().isScanning();
    }

    /**
     * 扫描所有蓝牙设备
     *
     * @param owner    外部参数，用于标记扫描发起的调用位置
     * @param callback 搜索回调
     */
    public static void startScanForTest(Object owner, IMzScanCallback callback) {
        // The test scan gets 600 s instead of 60 s; the value is written to the shared BleConfig
        // rather than passed with the scan.
        BleConfig.get().setScanTimeout(SCAN_TEST_TIMEOUT);
        MzBleScanner.get().startScan(owner, callback);
    }

    /**
     * 扫描所有蓝牙设备
     *
     * @param owner    外部参数，用于标记扫描发起的调用位置
     * @param callback 搜索回调
     */
    public static void startScan(Object owner, IMzScanCallback callback) {
        // Writes 60 s again, so a preceding test scan's 600 s setting does not carry into this
        // scan.
        BleConfig.get().setScanTimeout(SCAN_DEVICE_TIMEOUT);
        MzBleScanner.get().startScan(owner, callback);
    }

    /**
     * 扫描MZ控制器设备
     *
     * @param owner    外部参数，用于标记扫描发起的调用位置
     * @param callback 搜索回调
     */
    public static void startScanForTestController(Object owner, IMzScanCallback callback) {
        BleConfig.get().setScanTimeout(SCAN_TEST_TIMEOUT);
        // false selects the plain controller scan; the OTA variant passes true with a 30 s
        // timeout.
        MzBleScanner.get().startScanForController(owner,false, callback);
    }

    /**
     * 扫描MZ控制器设备, 用于固件升级
     *
     * @param owner    外部参数，用于标记扫描发起的调用位置
     * @param callback 搜索回调
     */
    public static void startScanForOtaController(Object owner, IMzScanCallback callback) {
        BleConfig.get().setScanTimeout(SCAN_OTA_CONTROLLER_TIMEOUT);
        // true marks the controller scan as the firmware-update case, and the window shrinks to 30
        // s.
        MzBleScanner.get().startScanForController(owner,true, callback);
    }

    /**
     * 搜索已联网配网的mz设备, 通过其mac地址
     *
     * @param owner      外部参数，用于标记扫描发起的调用位置
     * @param macAddress mac地址列表
     */
    public static void startScanForProvisionedDevices(Object owner, IMzScanCallback callback, @NonNull String... macAddress) {
        // Provisioned-device search gets the shortest window, 20 s; the MAC varargs array goes
        // straight to the scanner.
        BleConfig.get().setScanTimeout(SCAN_PROVISIONED_DEVICE_TIMEOUT);
        MzBleScanner.get().startScanForProvisionedDevices(owner, callback, macAddress);
    }

    /**
     * 暂停扫描
     */
    public static void stopScan() {
        MzBleScanner.get().stopScan();
    }

    /**
     * 添加扫描回调
     *
     * @param owner    发起位置的标记
     * @param callback 搜索回调
     */
    public static void addScanCallback(@NonNull Object owner, @NonNull IMzScanCallback callback) {
        // Callbacks are registered under owner, which removeScanCall later takes as its only
        // argument to drop them.
        MzBleScanner.get().addScanCallback(owner, callback);
    }

    /**
     * 移除回调
     *
     * @param owner 发起位置的标记
     */
    public static void removeScanCall(Object owner) {
        MzBleScanner.get().removeScanCall(owner);
    }

    /**
     * 通过蓝牙连接配网
     *
     * @param pid      商品ID
     * @param deviceId mqtt用户名
     * @param token    mqtt密码
     * @param device   配网蓝牙设备，不能空
     * @param callback 配网回调
     */
    public static void startPair(String pid, String deviceId, String token, MzBleDevice device, OnPairListener callback) {
        // The argument order here (pid, deviceId, token, device) differs from MzMqttPair's, which
        // takes the device first.
        MzMqttPair.get().startPair(device, pid, deviceId, token, callback);
    }

    /**
     * 停止配网
     */
    public static void stopPair() {
        MzMqttPair.get().stopPair();
    }

    public static void startOTA(BleConnectDevice device, String path, OtaListener listener) {
        OTAHelper.startOTA(device, path, listener);
    }

    public static void stopOTA() {
        OTAHelper.stopOTA();
    }

    /**
     * 连接设备
     *
     * @param mMacAddress           蓝牙地址
     * @param connectTimeOutSeconds 连接总时长
     * @param connectCallback       连接回调
     */
    public static void connectByAddress(String mMacAddress, long connectTimeOutSeconds, final IMeshConnectCallback connectCallback) {
        // This timeout is in seconds, unlike the millisecond constants above.
        MeshConnection.get().connectByAddress(mMacAddress, connectTimeOutSeconds, connectCallback);
    }

    /**
     * 连接蓝牙设备
     *
     * @param device          蓝牙设备
     * @param connectCallback 连接回调
     * @return 连接对象
     */
    public static BleConnectDevice connectBleDevice(BluetoothDevice device, IConnectCallback connectCallback) {
        // Goes straight to BleSDK, bypassing MeshConnection, and returns the BleConnectDevice type
        // that startOTA takes.
        return BleSDK.connect(device, connectCallback);
    }

    /**
     * 重置mesh网络及重制灯
     */
    public static void resetDevice(boolean MeshId) {
        // The flag is forwarded as-is to sendResetMessage, which decides what it selects.
        MeshConnection.get().sendResetMessage(MeshId);
    }

    /**
     * 停止所有蓝牙连接
     */
    public static void stopAllConnect() {
        // Acts on BleSDK links, not on the mesh connection that disconnect stops.
        BleSDK.stopAllConnect();
    }
}
