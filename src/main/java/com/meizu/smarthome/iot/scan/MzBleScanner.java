/*
 * Runs a single, app-wide Bluetooth LE scan in one of three modes and turns raw scan results into
 * device or controller objects that every registered callback receives. Results from the SDK are
 * posted to a private work thread, which classifies each one by its advertised service UUID,
 * parses it, and posts notifications back to the main looper. Static concurrent maps hold state
 * shared by both threads: reported devices, half-paired BLE and mesh advertisements, provisioned
 * devices, controllers and callbacks. Each start method sets the mode, clears every cache
 * including callbacks, registers the caller and only then starts the SDK scan, so a caller must
 * register through that start call.
 */
package com.meizu.smarthome.iot.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.ble.BleSDK;
import com.meizu.smarthome.ble.callback.IScanCallback;
import com.meizu.smarthome.ble.util.UUIDInfo;
import com.meizu.smarthome.device.DevicePropManager;
import com.meizu.smarthome.iot.common.BleAdvParser;
import com.meizu.smarthome.iot.common.ControllerParser;
import com.meizu.smarthome.iot.common.IMzScanCallback;
import com.meizu.smarthome.iot.common.MeshAdvParser;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 对外扫描接口。
 */
@SuppressLint("MissingPermission")
public class MzBleScanner {
    private static final String TAG = "IOT_MzBleScanner";
    private static final int SCAN_MODE_UNBOUND = 1; //扫描添加设备模式
    private static final int SCAN_MODE_MESH_PROVISIONED = 2; //扫描已配网的Mesh设备模式
    private static final int SCAN_MODE_CONTROLLER = 3; //扫描遥控器模式
    private Handler mMainHandler;
    private Handler mWorkHandler;
    private HandlerThread mWorkThread;
    /**
     * Chooses the branch handleScanResult takes; written by the start methods on the caller's
     * thread and read on the work thread.
     */
    private int mScanMode = SCAN_MODE_UNBOUND;
    /**
     * Handed to ControllerParser.parse for every controller advertisement; set by
     * startScanForController before scanning begins.
     */
    private AtomicBoolean mOtaCheck = new AtomicBoolean();
    /**
     * Count of MACs requested in provisioned mode; zero turns off the early finish when that many
     * proxy devices have been seen.
     */
    private int mScanRequestSize = 0;

    /**
     * Unprovisioned-mesh advertisements by MAC, stored by parseMeshAdv so parseBleAdv can pair
     * them with the same device's BLE advertisement.
     */
    private static final ConcurrentHashMap<String, ScanResult> sCachedMeshAdv = new ConcurrentHashMap<>();
    /**
     * BLE advertisements of mesh-capable devices still waiting for their mesh advertisement;
     * parseMeshAdv reads them back.
     */
    private static final ConcurrentHashMap<String, ScanResult> sCachedBleAdv = new ConcurrentHashMap<>();
    /**
     * MACs already reported; handleScanResult drops any result whose MAC is here, so each device
     * is reported once per scan.
     */
    private static final ConcurrentHashMap<String, MzBleDevice> sCachedDevices = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, BluetoothDevice> sCachedProvisionedDevices = new ConcurrentHashMap<>();
    /**
     * Controllers already reported, used by parseControllerAdv to suppress repeat callbacks for
     * the same MAC.
     */
    private static final ConcurrentHashMap<String, MzController> sCachedControllerAdv = new ConcurrentHashMap<>();
    /**
     * Keyed by the caller object, so registering again with the same key replaces the earlier
     * callback.
     */
    private static final ConcurrentHashMap<Object, IMzScanCallback> sCallbackCache = new ConcurrentHashMap<>();

    private final IScanCallback mScanCallback = new IScanCallback() {

        //扫描到设备（蓝牙广播），交给工作线程处理
        @Override
        public void onDeviceFound(ScanResult scanResult) {
            // Only hands the result to the work thread, so parsing never runs on the thread the
            // SDK calls back on.
            mWorkHandler.post(()->handleScanResult(scanResult));
        }

        // Classifies the advertisement, parses it for the current mode and posts any resulting
        // notification to the main thread.
        private void handleScanResult(ScanResult scanResult) {
            try {
                BluetoothDevice bluetoothDevice = scanResult.getDevice();  //扫描到的蓝牙设备实例
                String deviceMac = bluetoothDevice.getAddress();  //MAC地址
                boolean isMeshAdv = false;
                boolean isProvisionAdv = false;
                // A result with no scan record or MAC, or from a device already reported in this
                // scan, is ignored.
                if (null == scanResult.getScanRecord() || null == deviceMac || sCachedDevices.containsKey(deviceMac)) {
                    return;
                }

                //通过指定的UUID过滤蓝牙设备来确定配网状态：未配网、已配网
                List<ParcelUuid> uuidList = scanResult.getScanRecord().getServiceUuids();
                if (uuidList != null) {
                    // The first matching UUID decides, so an advertisement is treated as either
                    // provisioning or proxy, never both.
                    for (ParcelUuid parcelUuid : uuidList) {
                        if (parcelUuid.getUuid().equals(UUIDInfo.SERVICE_PROVISION)) {
                            isProvisionAdv = true;
                            break;
                        } else if (parcelUuid.getUuid().equals(UUIDInfo.SERVICE_PROXY)) {
                            isMeshAdv = true;
                            break;
                        }
                    }
                }

                if (mScanMode == SCAN_MODE_MESH_PROVISIONED) {
                    if (isMeshAdv && !sCachedProvisionedDevices.containsKey(deviceMac)) {
                        LogUtil.i(TAG, "found mesh provisioned device: " + scanResult.getDevice().getAddress());
                        sCachedProvisionedDevices.put(deviceMac, bluetoothDevice);
                        // Example: with three MACs requested, the third distinct proxy
                        // advertisement makes the size 3 and finishes the scan.
                        if (mScanRequestSize > 0 && sCachedProvisionedDevices.size() == mScanRequestSize) {
                            LogUtil.i(TAG, "found all request provisioned devices.");
                            mMainHandler.post(() -> notifyAllProvisionedDevices());
                        }
                    } else if (isProvisionAdv) {
                        mMainHandler.post(() -> notifyAllProvisionedScanEnd());
                    }
                } else if (mScanMode == SCAN_MODE_CONTROLLER) {
                    //扫描遥控器
                    MzController controller = parseControllerAdv(deviceMac, scanResult);
                    if (controller != null) {
                        mMainHandler.post(() -> notifyAllControllerFound(controller));
                    }
                } else {
                    MzBleDevice device = null;
                    // A proxy advertisement means the device is already provisioned, so it yields
                    // no device.
                    if (isMeshAdv) {
                        //已配网的Mesh设备不作为新设备上报
                    } else if (isProvisionAdv) {
                        device = parseMeshAdv(deviceMac, scanResult);
                    } else {
                        device = parseBleAdv(deviceMac, scanResult);
                    }

                    if (null != device) {
                        LogUtil.i(TAG, "found new device: " + device);
                        // Caching here is what makes the check at the top drop later
                        // advertisements from this MAC.
                        sCachedDevices.put(deviceMac, device);
                        // 非配网请求，直接通知
                        if (mScanMode != SCAN_MODE_MESH_PROVISIONED) {
                            MzBleDevice mzBleDevice = device;
                            mMainHandler.post(() -> notifyAllDeviceFound(mzBleDevice));
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        private static void notifyAllControllerFound(MzController intercomRemote) {
            // Runs on the main thread and iterates the map's live values; a null entry is skipped.
            sCallbackCache.values().forEach(it -> notifyControllerFound(intercomRemote, it));
        }

        private static void notifyControllerFound(MzController intercomRemote, IMzScanCallback it) {
            if (null != it) {
                it.onControllerFound(intercomRemote);
            }
        }

        private static void notifyAllDeviceFound(MzBleDevice bleDevice) {
            sCallbackCache.values().forEach(it -> notifyDeviceFound(bleDevice, it));
        }

        private static void notifyDeviceFound(MzBleDevice bleDevice, IMzScanCallback it) {
            if (null != it) {
                it.onDeviceFound(bleDevice);
            }
        }

        private void notifyAllProvisionedScanEnd() {
            // Iterates a snapshot, then stopScan clears every cache and callback, so listeners
            // must start a new scan to hear more.
            new ArrayList<>(sCallbackCache.values()).forEach(it -> notifyProvisionedScanEnd(it));
            stopScan();
        }

        private void notifyProvisionedScanEnd(IMzScanCallback it) {
            if (null != it) {
                it.onProvisionedDevicesFound(new ArrayList<>(), true);
            }
        }

        private void notifyAllProvisionedDevices() {
            new ArrayList<>(sCallbackCache.values()).forEach(it -> notifyProvisionedDevices(it));
            stopScan();
        }

        private void notifyProvisionedDevices(IMzScanCallback it) {
            if (null != it) {
                // The list is a copy, so the clear done by stopScan after all listeners are
                // notified does not empty what the listener received.
                it.onProvisionedDevicesFound(new ArrayList<>(sCachedProvisionedDevices.values()), false);
            }
        }

        //扫描超时
        @Override
        public void onTimeout() {
            LogUtil.i(TAG, "onTimeout");
            // Does not stop the scan or clear callbacks; listeners decide what to do on timeout.
            mMainHandler.post(() -> notifyAllTimeout());
        }

        private static void notifyAllTimeout() {
            sCallbackCache.values().forEach(it -> notifyTimeout(it));
        }

        private static void notifyTimeout(IMzScanCallback it) {
            if (null != it) {
                it.onTimeout();
            }
        }
    };

    /**
     * 清空缓存
     */
    private void clearCache() {
        // Callbacks are cleared too, so any listener registered before a start or stop call is
        // dropped.
        sCachedMeshAdv.clear();
        sCachedBleAdv.clear();
        sCachedDevices.clear();
        sCallbackCache.clear();
        sCachedProvisionedDevices.clear();
        sCachedControllerAdv.clear();
    }

    private MzBleScanner() {
        // One work thread is created for the singleton and serves every scan.
        mWorkThread = new HandlerThread("mz_scan_work_thread");
        mWorkThread.start();
        mMainHandler = new Handler(Looper.getMainLooper());
        mWorkHandler = new Handler(mWorkThread.getLooper());
    }

    /**
     * Created on the first call to get(); class initialisation makes that creation happen once
     * even across threads.
     */
    private static class InstanceHolder {
        static final MzBleScanner INSTANCE = new MzBleScanner();
    }

    public static MzBleScanner get() {
        return MzBleScanner.InstanceHolder.INSTANCE;
    }

    /**
     * Builds a device from manufacturer data under ID 939 that is at least 22 bytes long and not
     * bound. A mesh-capable device also needs its mesh advertisement; until that arrives the BLE
     * result is parked in sCachedBleAdv and null is returned. The "allow_mesh_scan" flag,
     * defaulting to true, can force the BLE-only path.
     */
    private MzBleDevice parseBleAdv(String mac, ScanResult scanResult) {
        if (null == scanResult.getScanRecord()) {
            return null;
        }
        byte[] advData = scanResult
                .getScanRecord()
                .getManufacturerSpecificData(939);
        if (null == advData) {
            return null;
        }

        LogUtil.i(TAG, mac + "- parseAdv");
        if (advData.length < 22) {
            LogUtil.w(TAG, mac + " - invalid adv.");
            return null;
        }

        //已经绑定了的，不能通过蓝牙加入配网
        if (BleAdvParser.isBound(advData)) {
            LogUtil.i(TAG, mac + " - isBound.");
            return null;
        }

        boolean isMeshDevice = BleAdvParser.isMeshEnable(advData) && KvUtil.decodeBoolean("allow_mesh_scan", true);
        ScanResult meshScanResult = null;
        if (isMeshDevice) {
            // Example: BLE advertisement first, so it is parked; the mesh advertisement later
            // reaches parseMeshAdv, which calls back here with the parked result and now finds the
            // mesh entry.
            meshScanResult = sCachedMeshAdv.get(mac);
            if (null == meshScanResult) {
                LogUtil.i(TAG, mac + " - waiting mesh adv.");
                sCachedBleAdv.put(mac, scanResult);
                return null;
            }
        } else {
            LogUtil.i(TAG, mac + " - is not mesh device.");
        }
        return MzBleDevice.from(mac, scanResult, meshScanResult);
    }

    @Nullable
    private MzController parseControllerAdv(String mac, ScanResult scanResult) {
        //缓存中已经保存了，防止频繁回调
        if (sCachedControllerAdv.containsKey(mac)) {
            return null;
        }

        if (null == scanResult.getScanRecord()) {
            return null;
        }

        byte[] advData = scanResult
                .getScanRecord()
                .getManufacturerSpecificData(939);
        if (null == advData) {
            return null;
        }
        Pair<Boolean, String> pair = ControllerParser.parse(advData, mOtaCheck.get());
        boolean result = pair.first;
        String version = pair.second;
        //遥控器类型
        if (result && !TextUtils.isEmpty(version)) {
            LogUtil.d(TAG, "found controller: " + mac);
            MzController controller = MzController.from(scanResult.getDevice(), advData, scanResult.getRssi(), version);
            sCachedControllerAdv.put(mac, controller);
            return controller;
        }
        return null;
    }

    @Nullable
    private MzBleDevice parseMeshAdv(String mac, ScanResult scanResult) {
        if (null == scanResult.getScanRecord()) {
            return null;
        }
        byte[] advData = scanResult
                .getScanRecord()
                .getServiceData(ParcelUuid.fromString("00001827-0000-1000-8000-00805F9B34FB"));
        if (null == advData) {
            return null;
        }
        if (advData.length < 16) {
            LogUtil.w(TAG, mac + " - invalid adv.");
            return null;
        }

        if (MeshAdvParser.isBound(advData)) {
            LogUtil.i(TAG, mac + " - isBound.");
            return null;
        }
        //缓存Mesh广播
        sCachedMeshAdv.put(mac, scanResult);
        String iotName = MeshAdvParser.parseIotName(advData);
        if (TextUtils.isEmpty(iotName)) {
            iotName = scanResult.getDevice().getName();
        }
        if (TextUtils.isEmpty(iotName)) {
            LogUtil.i(TAG, mac + " - invalid iotName.");
            return null;
        }
        // Mesh network configuration counts as supported if either the advertisement or the
        // per-name device properties say so.
        boolean netConfigSupport = MeshAdvParser.isNetConfigByMesh(advData) || DevicePropManager.isNetConfigByMesh(iotName);
        //如果已经缓存了对应的BLE广播，那么才能解析（生成对应的设备对象，才可以通知到客户端）
        if (MeshAdvParser.isWifiEnable(advData) && !netConfigSupport) {
            //wifi设备走BLE
            ScanResult bleScanResult = sCachedBleAdv.get(mac);
            if (null != bleScanResult) {
                return parseBleAdv(mac, bleScanResult);
            } else {
                return null;
            }
        } else {
            // Otherwise the device is built from the mesh advertisement alone.
            return MzBleDevice.from(mac,null, scanResult);
        }
    }

    //支持多个监听
    public void addScanCallback(@NonNull Object scanCall, @NonNull IMzScanCallback callback) {
        LogUtil.i(TAG, "addScanCallback: " + scanCall.getClass().getSimpleName());
        sCallbackCache.put(scanCall, callback);
    }

    public boolean isScanning() {
        return BleSDK.isScanning();
    }

    //移除监听
    public void removeScanCall(Object scanCall) {
        LogUtil.i(TAG, "removeScanCall: " + scanCall.getClass().getSimpleName());
        sCallbackCache.remove(scanCall);
    }

    /**
     * 开始扫描设备
     */
    public void startScan(Object scanCall,IMzScanCallback callback) {
        LogUtil.i(TAG, "startScan");
        mScanMode = SCAN_MODE_UNBOUND;
        clearCache();
        addScanCallback(scanCall, callback);
        BleSDK.startScan(mScanCallback);
    }

    /**
     * Clears caches, including controllers already reported, so a new controller scan reports them
     * again.
     */
    public void startScanForController(Object scanCall, boolean otaCheck, IMzScanCallback listener) {
        LogUtil.i(TAG, "startScanForController, otaCheck: " + otaCheck);
        mScanMode = SCAN_MODE_CONTROLLER;
        mOtaCheck.set(otaCheck);
        clearCache();
        addScanCallback(scanCall, listener);
        BleSDK.startScan(mScanCallback);
    }

    /**
     * 扫描已配网设备
     *
     * @param macList 配网后的mac列表
     */
    public void startScanForProvisionedDevices(Object scanCall, IMzScanCallback callback, @NonNull String... macList) {
        LogUtil.i(TAG, "startScanForProvisionedDevice");
        mScanRequestSize = macList.length;
        mScanMode = SCAN_MODE_MESH_PROVISIONED;
        clearCache();
        addScanCallback(scanCall, callback);
        BleSDK.startScanByAddress(mScanCallback, macList);
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        LogUtil.i(TAG, "stopScan");
        clearCache();
        BleSDK.stopScan();
    }
}
