/*
 * Runs one shared BLE scan for mesh devices and fans the results out to listeners keyed by the
 * caller's class name. Each advert is classed as provisionable or not, and a device is reported
 * only when its class changes, so repeated adverts stay quiet. A start reuses a scan younger than
 * 30 seconds. A stop removes a listener and arms a 5-second poll that ends the scan 30 seconds
 * after the last stop call, unless start intervenes. realStop tears everything down at once,
 * listeners included.
 */
package com.meizu.smarthome.manager.mesh;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.espressif.blemesh.bean.MeshScanResult;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.DebugActivity;
import com.meizu.smarthome.bean.ScannedDeviceBean;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscription;

@SuppressLint("LogNotTimber")
public class MeshDeviceScanner {
    private static final String TAG = "SM_MeshDeviceScanner";

    /**
     * Maps an address to a marker: 3 after a provisionable advert, 1 after any other. It is
     * cleared on every start so that new listeners hear about each device again.
     */
    private final Map<String, Integer> mScannedDevices = new ConcurrentHashMap<>();

    /**
     * Keyed by the simple class name of the caller's context, so two objects of one class share a
     * slot and the later callback replaces the earlier one.
     */
    private final Map<String, OnScanCallback> mScanCallback = new ConcurrentHashMap<>();

    private final AtomicBoolean mScanning = new AtomicBoolean();

    /**
     * Set while a delayed stop is pending, so repeated stop calls do not arm more polls.
     */
    private final AtomicBoolean mStopping = new AtomicBoolean();

    /**
     * Callback of the current scan; onScanFailed ignores failures from a callback that has been
     * replaced.
     */
    @SuppressWarnings("unchecked")
    private final AtomicReference<BleScanCallback> mBleCallbackRef = new AtomicReference();

    /**
     * Start time of the current scan, compared against the 30-second window when start is called
     * again.
     */
    private final AtomicLong mLastStartTime = new AtomicLong();

    /** 最后一次手动调用停止的时间 */
    private final AtomicLong mLastManualStopTime = new AtomicLong();

    private final AtomicReference<Subscription> mDelayStopSubRef = new AtomicReference<>();

    // 延迟30秒停止扫描
    private static final int DELAY_STOP_TIME = 30 * 1000;

    private static class SingletonHolder {
        static final MeshDeviceScanner instance = new MeshDeviceScanner();
    }

    public static MeshDeviceScanner getInstance() {
        return SingletonHolder.instance;
    }

    public abstract static class OnScanCallback {
        public static final int ERR_BLE_NOT_ENABLED = 1;
        public static final int ERR_BLE_SCAN_NOT_ENABLED = 2;
        public void onMeshDeviceFound(MeshScanResult result) {

        }

        public void onMeshProvisionedDeviceFound(ScanResult result) {
        }

        public void onGetScannedDeviceBean(ScannedDeviceBean scannedDeviceBean) {

        }

        public void onError(int errorCode) {
        }
    }

    private class BleScanCallback extends ScanCallback {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                handleScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "onScanFailed: " + errorCode);
            // Listeners are copied before realStop, because realStop clears the map before they
            // can be told of the error.
            if (mBleCallbackRef.get() != this) {
                return;
            }
            final List<OnScanCallback> callbacks = new ArrayList<>(mScanCallback.values());
            realStop();
            for (OnScanCallback callback : callbacks) {
                callback.onError(OnScanCallback.ERR_BLE_SCAN_NOT_ENABLED);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }

        private void handleScanResult(ScanResult result) {
            final ScanRecord scanRecord = result.getScanRecord();
            final BluetoothDevice device = result.getDevice();
            if (scanRecord == null || device == null) {
                return;
            }

            final byte[] scanBytes = scanRecord.getBytes();
            final String address = device.getAddress();
            if (MeshUtils.isMeshProvisioning(scanBytes)) {
                // put returns the previous marker, so a device is reported only if it was not
                // already marked 3. For example, the first advert returns null and is reported;
                // the next returns 3 and is skipped.
                if (!Objects.equals(mScannedDevices.put(address, 3), 3)) {
                    final MeshScanResult scanResult = MeshScanResult.create(result);
                    if (scanResult != null) {
                        Log.i(TAG, "Found provision-able device: " + address +
                                ", isBound= " + scanResult.isBound() +
                                ", iotName= " + scanResult.getIotName() +
                                ", isWifiEnable= " + scanResult.isWifiEnable() +
                                ", isEtherConnected= " + scanResult.isEtherConnected() +
                                ", isSupportMillionDimming= " + scanResult.isSupportMillionDimming());
                        for (OnScanCallback callback : mScanCallback.values()) {
                            callback.onMeshDeviceFound(scanResult);
                        }
                        if (DeviceManager.isSingleMeshDevice(scanResult.getIotName()) || DeviceManager.isNetConfigByMesh(scanResult.getIotName())) {
                            //针对mesh 设备、网关
                            ScannedDeviceBean scannedDeviceBean = new ScannedDeviceBean();
                            scannedDeviceBean.isWifiEnable = false;
                            scannedDeviceBean.etherConnected = scanResult.isEtherConnected();
                            scannedDeviceBean.subDeviceType = scanResult.getSubDeviceType();
                            scannedDeviceBean.meshDeviceType = scanResult.getIotDeviceType();

                            // For example, address AA:BB:CC:DD:EE:FF gives the iotId
                            // 03abaabbccddeeff.
                            scannedDeviceBean.iotId = "03ab" + scanResult.getAddress().replace(":", "").toLowerCase();
                            scannedDeviceBean.iotType = "1";
                            scannedDeviceBean.iotName = scanResult.getIotName();
                            scannedDeviceBean.sn = scanResult.getAddress();
                            scannedDeviceBean.isMeshEnable = true;
                            scannedDeviceBean.isBond = scanResult.isBound();

                            for (OnScanCallback callback : mScanCallback.values()) {
                                callback.onGetScannedDeviceBean(scannedDeviceBean);
                            }
                        }
                    } else {
                        // Removing the marker lets a later advert from this address be parsed
                        // again.
                        Log.w(TAG, "Found (Not Meizu) provision-able device: " + address);
                        mScannedDevices.remove(address);
                    }
                }
            } else {
                // Same deduplication with marker 1, so a device that switches from a provisionable
                // advert to another kind of advert is reported once here.
                if (!Objects.equals(mScannedDevices.put(address, 1), 1)) {
                    for (OnScanCallback callback : mScanCallback.values()) {
                        callback.onMeshProvisionedDeviceFound(result);
                    }
                }
            }
        }
    }

    private MeshDeviceScanner() {
    }

    /**
     * Also called by onScanFailed and start; it returns at once if no scan is running. It cancels
     * any pending delayed stop, stops the platform scan, and forgets both devices and listeners.
     */
    public void realStop() {
        if (!mScanning.get()) {
            Log.w(TAG, "Already destroyed!");
            return;
        }

        final Subscription delayStopSub = mDelayStopSubRef.getAndSet(null);
        if (delayStopSub != null) {
            delayStopSub.unsubscribe();
        }

        Log.d(TAG, "destroy()");
        final BleScanCallback bleCallback = mBleCallbackRef.get();
        final BluetoothLeScanner bleScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (bleScanner != null && bleCallback != null) {
            bleScanner.stopScan(bleCallback);
        }

        mScannedDevices.clear();
        mScanCallback.clear();
        mBleCallbackRef.set(null);
        mScanning.set(false);
        mStopping.set(false);

    }

    /**
     * Errors go only to this caller's callback and leave any current scan untouched.
     */
    @SuppressLint("MissingPermission")
    public void start(Context context, OnScanCallback callback) {
        // 拦截mesh扫描
        if (!DebugActivity.allowMeshScan()) {
            return;
        }
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Log.e(TAG, "ERR_BLE_NOT_ENABLED");
            callback.onError(OnScanCallback.ERR_BLE_NOT_ENABLED);
            return;
        }

        final BluetoothLeScanner bleScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (bleScanner == null) {
            Log.e(TAG, "ERR_BLE_SCAN_NOT_ENABLED");
            callback.onError(OnScanCallback.ERR_BLE_SCAN_NOT_ENABLED);
            return;
        }

        // A new start cancels any pending delayed stop, which keeps the scan alive for the new
        // caller.
        final Subscription delayStopSub = mDelayStopSubRef.getAndSet(null);
        if (delayStopSub != null) {
            delayStopSub.unsubscribe();
        }

        mStopping.set(false);
        mScannedDevices.clear();
        mScanCallback.put(context.getClass().getSimpleName(), callback);

        // A scan started less than 30 seconds ago is shared; an older one is stopped and
        // restarted.
        if (mScanning.get()) {
            final long currTime = SystemClock.elapsedRealtime();
            if (currTime - mLastStartTime.get() < DELAY_STOP_TIME) {
                Log.w(TAG, "Already in scanning!");
                return;
            }

            realStop();
        }

        Log.d(TAG, "start()");
        final ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        mScanning.set(true);
        mBleCallbackRef.set(new BleScanCallback());
        mLastStartTime.set(SystemClock.elapsedRealtime());
        // Registered again because the realStop call above clears all listeners.
        mScanCallback.put(context.getClass().getSimpleName(), callback);
        // With null filters every advert is delivered, and handleScanResult sorts them.
        bleScanner.startScan(null, scanSettings, mBleCallbackRef.get());
    }

    /**
     * Each call pushes the deadline back. After a single stop at time 0, the polls at 5 through 30
     * seconds see no more than 30 seconds elapsed, and the poll at 35 seconds calls realStop. The
     * poll runs on the main thread until realStop or start cancels it.
     */
    public void stop(Context context) {
        mScanCallback.remove(context.getClass().getSimpleName());
        mLastManualStopTime.set(SystemClock.elapsedRealtime());
        if (mScanning.get() && !mStopping.get()) {
            mStopping.set(true);
            Log.d(TAG, "stop()");
            final Subscription subscription = Observable.interval(5, 5, TimeUnit.SECONDS, WorkerScheduler.AndroidMain.GET)
                    .subscribe(aLong -> {
                        final long currTime = SystemClock.elapsedRealtime();
                        if (currTime - mLastManualStopTime.get() > DELAY_STOP_TIME) {
                            realStop();
                        }
                    });

            mDelayStopSubRef.set(subscription);
        }
    }
}
