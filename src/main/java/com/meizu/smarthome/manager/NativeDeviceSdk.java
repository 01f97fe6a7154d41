/*
 * Facade over the device SDK: each of the five operations (stop all, scan, stop scan, pair, stop
 * pair) asks DebugActivity.useFakeDevice() on each call and forwards to FakeNativeDeviceSdk or
 * RealNativeDeviceSdk. Scan results and pairing progress come back through OnScanListener and
 * OnPairListener. Pairing progress uses the PAIRING_STATE constants, which rise from 1 to 5 on
 * success. stringOfPairState turns those codes into log labels.
 */
package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meizu.smarthome.DebugActivity;
import com.meizu.smarthome.FakeSetupDeviceWifiActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.ScannedDeviceBean;
import com.meizu.smarthome.loader.DeviceConfigLoader;

/**
 * C端设备SDK的Java包装
 */
@SuppressLint("LogNotTimber")
public class NativeDeviceSdk {
    private static final String TAG = "SM_NativeDeviceSdk";
    /**
     * 60 * 1000 = 60000; passed only to the real scan, since the fake scan takes no timeout.
     */
    public static final int SCAN_DEVICE_TIMEOUT = 60 * 1000;

    /* 扫描超时 */
    public static final int SCAN_ERROR_TIMEOUT = 0x01;

    /* 其它错误 */
    public static final int SCAN_ERROR_OTHER = 0x02;

    /* 配网失败 */
    public static final int PAIRING_STATE_FAILED = -100;

    /* 正在连接设备 */
    public static final int PAIRING_STATE_CONNECTING_DEVICE = 1;

    /* 正在连接WI-FI */
    public static final int PAIRING_STATE_WIFI_CONNECTING = 2;

    /* WI-FI已连接 */
    public static final int PAIRING_STATE_WIFI_CONNECTED = 3;

    /* 设备已绑定 */
    public static final int PAIRING_STATE_DEVICE_BOUND = 4;

    /* 绑定完成 */
    public static final int PAIRING_STATE_DONE_SUCCEED = 5;

    /* 继续配网 */
    public static final int PAIRING_STATE_CONTINUE_DO = 6;


    /**
     * 停止所有SDK内正在执行的任务
     */
    public static void stopAll() {
        // The switch is read on every call rather than cached, so start and stop reach the same
        // implementation only while its value is unchanged.
        if (useFakeDevice()) {
            FakeNativeDeviceSdk.stopAll();
        } else {
            RealNativeDeviceSdk.stopAll();
        }
    }

    /**
     * 开启扫描设备, 结果通过 {@code listener} 返回
     */
    public static void startScanDevices(Application application, OnScanListener listener) {
        if (useFakeDevice()) {
            FakeNativeDeviceSdk.startScanDevices(application, listener);
        } else {
            RealNativeDeviceSdk.startScanDevices(application, SCAN_DEVICE_TIMEOUT, listener);
        }
    }

    /**
     * 停止扫描
     */
    public static void stopScanDevices() {
        if (useFakeDevice()) {
            FakeNativeDeviceSdk.stopScanDevices();
        } else {
            RealNativeDeviceSdk.stopScanDevices();
        }
    }

    /**
     * 开始添加设备
     */
    public static void startPairDevice(Context context, String ssid, ScannedDeviceBean deviceBean,
                                       OnPairListener listener) {
        // Both implementations take an Application, so the context is narrowed to its application
        // context; the original context is still used to start the debug screen.
        Application application = (Application) context.getApplicationContext();
        if (useFakeDevice()) {
            FakeNativeDeviceSdk.startPairDevice(application, ssid, deviceBean, listener);
            /* 调试用：打开模拟配网画面 */
            try {
                // Fake path only: it also opens the simulated setup screen; for a null bean the
                // config lookup is skipped and the screen gets a null config.
                DeviceConfigBean deviceConfigBean = null;
                if (deviceBean != null)
                    deviceConfigBean =
                            DeviceConfigLoader.getByIotType(deviceBean.iotType, deviceBean.iotName, deviceBean.sn,deviceBean.subDeviceType, null);
                Intent intent = FakeSetupDeviceWifiActivity.makeIntent(application, deviceBean, deviceConfigBean);
                // Adds FLAG_ACTIVITY_NEW_TASK only when the context is not an Activity, as Android
                // requires for starting an activity from a non-Activity context; 0 leaves the
                // flags unchanged.
                intent.addFlags(context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                // A failure opening the debug screen is logged and swallowed, so the fake pairing
                // already started carries on.
                Log.e(TAG, "" + e.getMessage());
            }
        } else {
            RealNativeDeviceSdk.startPairDevice(application, ssid, deviceBean, listener);
        }
    }


    /**
     * 停止添加设备
     */
    public static void stopPairDevice() {
        if (useFakeDevice()) {
            FakeNativeDeviceSdk.stopPairDevice();
        } else {
            RealNativeDeviceSdk.stopPairDevice();
        }
    }

    public interface OnPairListener {
        void onCancelPair(ScannedDeviceBean deviceBean);

        void onStateChanged(ScannedDeviceBean deviceBean, int pairingState);
    }

    public interface OnScanListener {
        /**
         * 发现设备时回调
         */
        void onDeviceFound(ScannedDeviceBean deviceBean);

        void onScanError(int errorCode);
    }

    /**
     * 以下代码为调试用
     */
    private static boolean useFakeDevice() {
        // Debug switch deciding which SDK each dispatching method uses.
        return DebugActivity.useFakeDevice();
    }

    /**
     * Maps a pairing state to a log label; any unlisted value gives "UNKNOWN", and only the failed
     * state keeps the PAIRING_STATE_ prefix.
     */
    public static String stringOfPairState(int state) {
        switch (state) {
            case PAIRING_STATE_FAILED:
                return "PAIRING_STATE_FAILED";
            case PAIRING_STATE_CONNECTING_DEVICE:
                return "CONNECTING_DEVICE";
            case PAIRING_STATE_WIFI_CONNECTING:
                return "WIFI_CONNECTING";
            case PAIRING_STATE_WIFI_CONNECTED:
                return "WIFI_CONNECTED";
            case PAIRING_STATE_DEVICE_BOUND:
                return "DEVICE_BOUND";
            case PAIRING_STATE_DONE_SUCCEED:
                return "DONE_SUCCEED";
            case PAIRING_STATE_CONTINUE_DO:
                return "CONTINUE_DO";
            default:
                return "UNKNOWN";
        }
    }
}
