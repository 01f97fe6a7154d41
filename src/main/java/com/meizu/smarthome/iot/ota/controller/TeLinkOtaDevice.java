/*
 * Runs an over-the-air firmware update for a Bluetooth controller. start stores the model, target
 * version and listener, then scans. The first controller found with the same model and a lower
 * version is wrapped in a Device, scanning stops, and the controller is connected. Once connected,
 * the service holding the write characteristic is located, the firmware file from setPath is read
 * on an IO worker, and the Device streams it while its state changes are relayed to the listener
 * on the main thread. The listener is cleared after a final result or a scan timeout, so later
 * events reach nobody until start is called again.
 */
package com.meizu.smarthome.iot.ota.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.meizu.smarthome.ble.BleSDK;
import com.meizu.smarthome.ble.callback.IConnectCallback;
import com.meizu.smarthome.ble.connect.BleConnectDevice;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.iot.common.IMzScanCallback;
import com.meizu.smarthome.iot.scan.MzController;
import com.meizu.smarthome.telink.ble.Device;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.VersionUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.functions.Action1;

public class TeLinkOtaDevice {
    private static final String     TAG = "IOT_TeLinkOtaDevice";
    /**
     * Every listener callback except onControllerNotFound is posted here, so it runs on the main
     * looper whether the event came from Bluetooth or the IO worker.
     */
    private final Handler mainHandle = new Handler(Looper.getMainLooper());

    private OnOtaListener mListener;
    /**
     * Created only in onControllerFound; connect and startOta dereference it, so they rely on a
     * matching controller having been found first.
     */
    private Device        mDevice;
    private String        mModel;
    private String        mVersion;
    /**
     * Read only when startOta runs after a successful connection, so setPath must be called before
     * that point.
     */
    private String        mOtaFilePath;
    /**
     * 扫描到同型号且版本不低于目标版本的控制器时为true, 扫描超时时回调给监听者
     */
    private boolean       mHasFoundNewestController;

    public interface OnOtaListener {
        void onControllerNotFound(boolean hasNewest);
        void onOtaStart();
        void onOtaProgressChange(int progress);
        void onOtaResult(boolean success);
    }

    /**
     * Sizes the buffer with available() and reads once on the IO scheduler, then hands the bytes
     * to listener on that worker thread. An IOException or a stream error delivers null instead,
     * which startOta treats as a load failure.
     */
    private void readFirmware(String path, Action1<byte[]> listener) {
        Observable.just(0).observeOn(WorkerScheduler.IO.GET).subscribe(i -> {
            try {
                InputStream is = new FileInputStream(path);
                byte[] fwData = new byte[is.available()];
                is.read(fwData);
                is.close();

                if (listener != null) {
                    listener.call(fwData);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.call(null);
                }
            }
        }, throwable -> {
            throwable.printStackTrace();
            if (listener != null) {
                listener.call(null);
            }
        });
    }

    /**
     * The state callback is installed before startOta is called on the device, so no state change
     * from the transfer is missed. Null or empty firmware ends the run with a failure result and
     * no transfer.
     */
    private void startOta() {
        readFirmware(mOtaFilePath, firmware -> {
            if (firmware != null && firmware.length > 0) {
                mDevice.setDeviceStateCallback(new Device.DeviceStateCallback() {
                    @Override
                    public void onServicesDiscovered(Device device, List<BluetoothGattService> gattServices) {

                    }

                    @Override
                    public void onConnected(Device device) {

                    }

                    @Override
                    public void onDisconnected(Device device) {

                    }

                    @Override
                    public void onOtaStateChanged(Device device, int state) {
                        LogUtil.i(TAG, " # onOtaStateChanged");

                        // 0: 失败, 1: 成功, 2: 进行中
                        switch (state) {
                            case 1:
                                onOtaResult(true, "ota success.");
                                break;
                            case 2:
                                int progress = device.getOtaProgress();
                                LogUtil.i(TAG, "ota progress : " + progress);
                                // The progress is copied into a local first, so the main thread
                                // reports the value read at this state change.
                                mainHandle.post(() -> reportProgress(progress));
                                break;
                            case 0:
                                onOtaResult(false, "ota failure.");
                                break;
                        }
                    }

                    private void reportProgress(int progress) {
                        if (mListener != null) {
                            mListener.onOtaProgressChange(progress);
                        }
                    }
                });
                mDevice.startOta(firmware);

            } else {
                onOtaResult(false, "load ota file failed!");
            }
        });
    }

    /**
     * Clears the listener after delivering, so a later event is dropped rather than reported as a
     * second result. For example, a disconnect that follows a success is not reported again as a
     * failure.
     */
    private void onOtaResult(boolean success, String msg) {
        mainHandle.post(() -> {
            if (mListener != null) {
                LogUtil.i(TAG, "onOtaResult: " + success + ", msg: " + msg);
                mListener.onOtaResult(success);
                mListener = null;
            }
        });
    }

    /**
     * onOtaStart is posted before the connection attempt begins. addGattCallback(mDevice) attaches
     * the device to this connection so it receives the GATT events.
     */
    public void connect(BluetoothDevice bluetoothDevice) {
        mainHandle.post(() -> {
            if (mListener != null) {
                mListener.onOtaStart();
            }
        });

        // 连接中心, 并添加回调
        BleSDK.connect(bluetoothDevice, new IConnectCallback() {
            @Override
            public void onConnectSuccess(BleConnectDevice device) {
                List<BluetoothGattService> services = device.getGatt().getServices();
                if (services == null || services.isEmpty()) {
                    LogUtil.w(TAG, "getServices error.");
                    onOtaResult(false, "getServices error.");
                    return;
                }

                UUID serviceUuid = null;
                // The break leaves only the inner loop, so if several services hold the write
                // characteristic, the last one scanned is used.
                for (BluetoothGattService service : services) {
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        if (characteristic.getUuid().equals(Device.CHARACTERISTIC_UUID_WRITE)) {
                            serviceUuid = service.getUuid();
                            break;
                        }
                    }
                }

                if (serviceUuid == null) {
                    LogUtil.w(TAG, "ota service error.");
                    onOtaResult(false, "ota service error.");
                    return;
                }

                // The discovered service UUID is stored on the device before the transfer so the
                // transfer targets that service.
                mDevice.SERVICE_UUID = serviceUuid;
                startOta();
            }

            @Override
            public void onConnectFailure(String errMsg) {
                LogUtil.w(TAG, "onConnectFailure: " + errMsg);
				onOtaResult(false, "connect controller failed.");
            }

            @Override
            public void onDisconnect(boolean manual) {
                LogUtil.w(TAG, "onDisconnect");
                onOtaResult(false, "disconnected!");
            }
        }).addGattCallback(mDevice);
    }

    /**
     * Clearing the listener and target model makes pending posts and later scan callbacks do
     * nothing, because a null mModel never matches a controller.
     */
    public void release() {
        mListener = null;
        mModel = null;
        mVersion = null;
        mHasFoundNewestController = false;
        stopScan();
    }

    public void scan() {
        MzIot.startScanForOtaController(TAG, new IMzScanCallback() {
            @Override
            public void onControllerFound(MzController controller) {

                LogUtil.i(TAG, "onControllerFound: " + controller.getModel() + ", version: " + controller.getVersion());

                // Controllers with no model, or a different one, are skipped without affecting the
                // result flag.
                if (TextUtils.isEmpty(controller.getModel()) || !controller.getModel().equals(mModel)) {
                    return;
                }

                // A controller at or above the target version needs no update. It is only
                // recorded, and scanning continues looking for an older one.
                if (VersionUtil.compare(controller.getVersion(), mVersion) >= 0) {
                    mHasFoundNewestController = true;
                    return;
                }

                LogUtil.i(TAG, "start connect" + controller.getModel() + ", version: " + controller.getVersion());

                // scan ok, 创建 device
                mDevice = new Device(controller.getBluetoothDevice(), controller.getAdvData(), controller.getRssi());
                // Scanning stops before the connection so the scan does not run alongside the
                // update.
                stopScan();
                connect(controller.getBluetoothDevice());
            }

            @Override
            public void onTimeout() {
                // hasNewest lets the listener tell "already up to date" from "no controller
                // nearby". Unlike the other callbacks, this one is called on the scan callback's
                // thread rather than posted.
                if (mListener != null) {
                    mListener.onControllerNotFound(mHasFoundNewestController);
                    mListener = null;
                }
            }
        });
    }

    public void setPath(String path) {
        mOtaFilePath = path;
    }

    /**
     * The flag is reset so a sighting from an earlier run does not carry into this one.
     */
    public void start(String model, String version, OnOtaListener listener) {
        mModel = model;
        mVersion = version;
        mListener = listener;
        mHasFoundNewestController = false;
        scan();
    }

    public void stopScan() {
        MzIot.stopScan();
    }
}
