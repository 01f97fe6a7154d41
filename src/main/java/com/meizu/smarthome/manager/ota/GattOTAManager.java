/*
 * Drives a GATT firmware update from download to result for one device or a mesh group, and leaves
 * the actual flashing to a subclass's startOta. startUpdate downloads the image, and
 * FirmwareDownloadListener then either flashes one connected device or calls prepareOta.
 * prepareOta scans for the group's members and queues them with the group root last. connect,
 * MeshConnectCallback, GattServiceCallback and OtaResultListener then flash those members one at a
 * time. These callbacks share the Rx timer subscriptions, mCurProgress and the mOtaWorking gate,
 * and the first notifyUpdateResult call ends the update.
 */
package com.meizu.smarthome.manager.ota;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.OtaInfoBean;
import com.meizu.smarthome.bean.event.BluetoothStateChangeEvent;
import com.meizu.smarthome.ble.BleSDK;
import com.meizu.smarthome.ble.connect.BleConnectDevice;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.iot.common.IMzScanCallback;
import com.meizu.smarthome.iot.common.OtaListener;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.ErrorCode;
import com.meizu.smarthome.net.download.DownloadUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import rx.Observable;
import rx.Subscription;

/**
 * GATT升级入口
 */
public abstract class GattOTAManager extends OTAManager {
    private static final String TAG = "SM_GattOTAManager";
    /**
     * Resolved once when the class loads. Each image is saved here as <iotDeviceId>.bin, and
     * deleteOtaFile empties the directory after a reported result.
     */
    private static final String FIRMWARE_DIR = getContext().getFilesDir().getPath() + "/ota";
    /**
     * Set by startUpdate and cleared by the first notifyUpdateResult, so at most one result is
     * reported per update; later timeout, failure or disconnect reports return early.
     */
    private final AtomicBoolean mOtaWorking = new AtomicBoolean();
    protected Subscription mOTaStartSub;
    protected OnScanListener mScanListener;
    /**
     * Progress earned by mesh nodes already flashed. It is reset in prepareOta and raised by 100 /
     * node count for each success in OtaResultListener.
     */
    protected int mCurProgress;
    /**
     * Set when the single-device flash reports progress; stop() clears it and only then stops all
     * BLE connections. The mesh path never sets it.
     */
    final AtomicBoolean mHasStart = new AtomicBoolean();

    /**
     * Scan notifications for a UI: onStartScan once the scan is issued, onScanResult(true) when
     * members are found, and onScanResult(false) when the 20 s scan timer fires.
     */
    public interface OnScanListener {
        void onStartScan();

        void onScanResult(boolean result);
    }

    protected Subscription mOtaConnectTimeoutSub;
    protected Subscription mOtaScanTimeoutSub;

    /**
     * Mesh path: drops the current mesh link and scans for the group's MACs. When devices are
     * found, it builds the flash queue and starts connect. If none are found within 20000 ms, the
     * scan is stopped and the update ends with ERR_DEVICE_NOT_FOUND.
     */
    protected void prepareOta(String deviceId, String firmwarePath, final OtaInfoBean bean, final OTAManager.UpdateStatusInfo updateStatusInfo, final DeviceInfo otaDevice, final OTAManager.ISingleMeshConnectListener callback) {
        LogUtil.i(TAG, "prepareOta");
        MzIot.disconnect();
        List<String> meshMacs = otaDevice.status.deviceList.stream().map(DeviceStatus.MeshDevice::getBleMac).collect(Collectors.toList());
        // MAC of the first member flagged as group root, or null when no member is flagged.
        String groupRoot = otaDevice.status.deviceList.stream()
                .filter(DeviceStatus.MeshDevice::isGroupRoot).findFirst()
                .map(DeviceStatus.MeshDevice::getBleMac).orElse(null);
        mCurProgress = 0;
        mOtaScanTimeoutSub = Observable.timer(20000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(aLong -> {
            LogUtil.i(TAG, otaDevice.deviceName + ": ota scan device not found.");
            if (mScanListener != null) {
                mScanListener.onScanResult(false);
            }
            MzIot.stopScan();
            if (callback != null) {
                callback.onTimer();
            }
            notifyUpdateResult(bean, updateStatusInfo, otaDevice, deviceId, ErrorCode.ERR_DEVICE_NOT_FOUND);// ota 设备找不到和连接失败编码都是21
        });
        MzIot.startScanForProvisionedDevices(this, new IMzScanCallback() {
            @Override
            public void onProvisionedDevicesFound(List<BluetoothDevice> devices, boolean isRoot) {
                LogUtil.i(TAG, "start mesh group ota.");
                if (mScanListener != null) {
                    mScanListener.onScanResult(true);
                }
                removeTimer();
                LinkedList<BluetoothDevice> targetQueue = new LinkedList<>(devices);
                AtomicReference<BluetoothDevice> rootDevice = new AtomicReference<>();
                // Removes the root from the found list so it can be re-added last; for example,
                // found [A, R, B] with R as root gives [A, B, R]. A null root never equals an
                // address, so the order stays as found.
                targetQueue.removeIf(device -> matchDeviceAddress(groupRoot, rootDevice, device));
                BluetoothDevice root = rootDevice.get();
                if (root != null) {
                    targetQueue.offer(root);
                }
                connect(targetQueue, devices.size(), deviceId, firmwarePath, bean, updateStatusInfo, otaDevice, callback);
                notifyUpdateStart(bean, updateStatusInfo, otaDevice, deviceId);
            }

            @Override
            public void onTimeout() {

            }

            private boolean matchDeviceAddress(String deviceAddress, AtomicReference<BluetoothDevice> rootDevice, BluetoothDevice device) {
                String address = device.getAddress();
                if (address.equals(deviceAddress)) {
                    rootDevice.set(device);
                    return true;
                }
                return false;
            }
        }, meshMacs.toArray(new String[0]));
        if (mScanListener != null) {
            mScanListener.onStartScan();
        }
    }

    /**
     * Cancels the scan timeout, the per-node connect timeout and the delayed next-node connect.
     * connect calls this before arming a new timer, so an earlier timeout cannot fire during the
     * next node.
     */
    protected void removeTimer() {
        if (mOtaScanTimeoutSub != null) {
            mOtaScanTimeoutSub.unsubscribe();
            mOtaScanTimeoutSub = null;
        }
        if (mOtaConnectTimeoutSub != null) {
            mOtaConnectTimeoutSub.unsubscribe();
            mOtaConnectTimeoutSub = null;
        }
        if (mOTaStartSub != null) {
            mOTaStartSub.unsubscribe();
            mOTaStartSub = null;
        }
    }

    public void setOnScanListener(OnScanListener scanListener) {
        mScanListener = scanListener;
    }

    @Override
    public void startUpdate(String deviceId, OtaInfoBean infoBean, OTAManager.ISingleMeshConnectListener callback) {
        UpdateStatusInfo updateStatusInfo = getUpdateStatus(deviceId);
        // Returns without any callback when the status is already marked updating; mOtaWorking is
        // left untouched in that case.
        if (updateStatusInfo.isUpdating) {// 已经在升级中，则忽略，不处理
            LogUtil.i(TAG, deviceId + " is already in updating");
            return;
        }

        // The result gate is armed before the async device lookup, so even a missing device gets
        // its ERR_DEVICE_NOT_FOUND reported.
        mOtaWorking.set(true);

        DeviceManager.getDeviceInfo(deviceId, otaDevice -> {
            if (otaDevice == null || otaDevice.status == null) {
                LogUtil.i(TAG, deviceId + ": device info not found");
                notifyUpdateResult(infoBean, updateStatusInfo, otaDevice, deviceId, ErrorCode.ERR_DEVICE_NOT_FOUND);
                return;
            }
            if (TextUtils.isEmpty(infoBean.firmwareUrl)) {
                LogUtil.i(TAG, deviceId + " get firmware url error");
                notifyUpdateResult(infoBean, updateStatusInfo, otaDevice, deviceId, ErrorCode.ERR_DOWNLOAD);
                return;
            }
            // Every update of this device uses the same name; for example, iotDeviceId 42 gives
            // FIRMWARE_DIR/42.bin.
            String fileName = otaDevice.iotDeviceId + ".bin";
            LogUtil.i(TAG, "start download ota file: " + infoBean.firmwareUrl);
            DownloadUtil.download(infoBean.firmwareUrl, FIRMWARE_DIR, fileName, new FirmwareDownloadListener(this,otaDevice,callback,infoBean,updateStatusInfo,deviceId));
        });
    }

    @Override
    public void stop() {
        removeTimer();
        MzIot.stopScan();
        // getAndSet(false) clears the flag, so a second stop() does not stop connections again.
        if (mHasStart.getAndSet(false)) {
            BleSDK.stopAllConnect();
        }
        MiBleOTAHelper.destroy();
        mScanListener = null;
    }

    @Override
    protected void notifyUpdateResult(@NonNull OtaInfoBean infoBean, @NonNull UpdateStatusInfo statusInfo, @Nullable DeviceInfo deviceInfo, String deviceId, int code) {

        // The first caller wins: it flips mOtaWorking to false, reports through the superclass and
        // deletes the firmware. Every later call, such as a disconnect after a successful flash,
        // returns here.
        if (!mOtaWorking.getAndSet(false)) {
            return;
        }
        super.notifyUpdateResult(infoBean, statusInfo, deviceInfo, deviceId, code);
        // 升级结束吧，及时删除固件
        deleteOtaFile();
    }

    /**
     * Deletes the files directly inside FIRMWARE_DIR and then the directory itself. Delete results
     * are ignored, and any exception is only logged.
     */
    protected void deleteOtaFile() {
        try {
            File file = new File(FIRMWARE_DIR);
            if (file.exists()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        //noinspection ResultOfMethodCallIgnored
                        child.delete();
                    }
                }
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
    }

    /**
     * gatt ota 成功
     */
    protected void onGattOtaSucceed(DeviceInfo otaDevice, OtaInfoBean infoBean) {
        LogUtil.i(TAG, "onGattOtaSucceed");
        // Sets the cached version to the flashed firmware version and posts false on the
        // bluetooth_state_change LiveEventBus channel.
        otaDevice.status.version = infoBean.firmwareVersion;
        LiveEventBus.get("bluetooth_state_change").post(new BluetoothStateChangeEvent(false));
    }

    /**
     * Subclasses flash firmwarePath over the given connection and report progress and completion
     * through callback.
     */
    protected abstract void startOta(BleConnectDevice connectDevice, String firmwarePath, OtaListener callback);

    /**
     * Takes the next queued node. An empty queue means every node succeeded, so the update ends
     * with code 0 and onGattOtaSucceed. Otherwise it arms a 20 s connect timeout and connects;
     * OtaResultListener calls back here after each successful node.
     */
    protected void connect(final LinkedList<BluetoothDevice> targetQueue, final int totalCount, final String deviceId, final String firmwarePath, final OtaInfoBean infoBean, final UpdateStatusInfo updateStatusInfo, final DeviceInfo otaDevice, final OTAManager.ISingleMeshConnectListener callback) {
        BluetoothDevice nextDevice = targetQueue.poll();
        if (nextDevice == null) {
            LogUtil.i(TAG, "ota finished");
            notifyUpdateResult(infoBean, updateStatusInfo, otaDevice, deviceId, 0);
            onGattOtaSucceed(otaDevice, infoBean);
            return;
        }
        removeTimer();
        String mac = nextDevice.getAddress();
        LogUtil.i(TAG, "start connect, mac=" + mac);
        mOtaConnectTimeoutSub = Observable.timer(20, TimeUnit.SECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(aLong -> {
                    LogUtil.i(TAG, mac + ": connect device timeout");
                    if (callback != null) {
                        callback.onTimer();
                    }
                    notifyUpdateResult(infoBean, updateStatusInfo, otaDevice, deviceId, ErrorCode.ERR_DEVICE_NOT_FOUND);// ota 设备找不到和连接失败编码都是21
                });
        // Per-node flag shared by MeshConnectCallback and its OtaResultListener, so only the first
        // of connect failure, disconnect or flash result acts for this node.
        final AtomicBoolean finished = new AtomicBoolean();

        MzIot.connectBleDevice(nextDevice, new MeshConnectCallback(this,mac,firmwarePath,finished,totalCount,targetQueue,deviceId,infoBean,updateStatusInfo,otaDevice,callback));
    }

}
