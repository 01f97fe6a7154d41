/*
 * Simulates the device SDK for debugging: a scan reports made-up devices built from every loaded
 * device config, and pairing replays a fixed run of pairing states on a timer. NativeDeviceSdk
 * routes calls here when the debug switch selects fake devices.
 */
package com.meizu.smarthome.manager;

import android.app.Application;
import android.content.Context;

import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.ScannedDeviceBean;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscription;

/**
 * 测试用SDK
 */
public class FakeNativeDeviceSdk {

    /**
     * 停止所有SDK内正在执行的任务
     */
    public static void stopAll() {
        stopScanDevices();
        stopPairDevice();
    }

    /**
     * 开启扫描设备, 结果通过 {@link NativeDeviceSdk.OnScanListener} 返回
     */
    public static void startScanDevices(Context context, NativeDeviceSdk.OnScanListener listener) {
        List<DeviceConfigBean> configBeans = DeviceConfigLoader.getAll();

        // Reports each config twice, synchronously on the caller's thread, each time with a fresh
        // random iotId; 3 configs give 6 onDeviceFound calls. The context is not used.
        for (int loop = 0; loop < 2 /*循环添加多次*/; loop++) {
            for (int i = 0; i < configBeans.size(); i++) {
                DeviceConfigBean bean = configBeans.get(i);
                ScannedDeviceBean scannedDeviceBean = new ScannedDeviceBean();
                scannedDeviceBean.iotId = UUID.randomUUID().toString();
                scannedDeviceBean.iotType = bean.iotType;
                scannedDeviceBean.iotName = bean.name;
                // Serial built by string concatenation: loop twice, then i four times, e.g. loop 1
                // and i 2 give "112222".
                scannedDeviceBean.sn = "" + loop + loop + i + i + i + i;
                listener.onDeviceFound(scannedDeviceBean);
            }
        }
    }

    /**
     * 停止扫描
     */
    public static void stopScanDevices() {

    }

    /**
     * 开始添加设备
     */
    public static void startPairDevice(Application application, String ssid, ScannedDeviceBean deviceBean,
                                       NativeDeviceSdk.OnPairListener listener) {
        // The holder lets the tick lambda unsubscribe the Subscription that subscribe() only
        // returns after the lambda is built.
        AtomicReference<Subscription> subscriptionHolder = new AtomicReference<>();
        int[] states = new int[] { NativeDeviceSdk.PAIRING_STATE_CONNECTING_DEVICE, NativeDeviceSdk.PAIRING_STATE_WIFI_CONNECTING,
                NativeDeviceSdk.PAIRING_STATE_WIFI_CONNECTED,NativeDeviceSdk.PAIRING_STATE_DEVICE_BOUND,NativeDeviceSdk.PAIRING_STATE_DONE_SUCCEED};
        // Starts at 1, so states[0] is never sent: ticks deliver WIFI_CONNECTING, WIFI_CONNECTED,
        // DEVICE_BOUND, then DONE_SUCCEED, which stops the timer.
        AtomicInteger cursor = new AtomicInteger(1);
        // First tick after 3000 ms, then one every 1000 ms, so DONE_SUCCEED arrives about 6 s
        // after the call.
        subscriptionHolder.set(Observable.interval(3000, 1000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(l -> {
                    int curNo = cursor.getAndIncrement();
                    int state = states[curNo];
                    listener.onStateChanged(deviceBean, state);
                    if (state >= NativeDeviceSdk.PAIRING_STATE_DONE_SUCCEED) {
                        subscriptionHolder.get().unsubscribe();
                    }
                }));
    }

    /**
     * 停止添加设备
     */
    public static void stopPairDevice() {

    }

}
