/*
 * Runs one Bluetooth LE Wi-Fi provisioning session at a time through a process-wide singleton.
 * startPair connects to the device, and prepare enables notifications on the transfer service.
 * Once the notify descriptor write succeeds, writeNetInfo sends the signed network info over the
 * receive characteristic through a command handler. Device notifications go back into that
 * handler, and the responses it yields are passed to PairStateParser. The parser turns them into
 * stage updates, per-stage timer resets or a final result. mIsRunning lets onPairDone report at
 * most once per run, after which stopPair tears down the connection, timers and pending retries on
 * the main thread.
 */
package com.meizu.smarthome.iot.pair;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.Observer;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.ble.BleSDK;
import com.meizu.smarthome.ble.callback.IConnectCallback;
import com.meizu.smarthome.ble.connect.BleConnectDevice;
import com.meizu.smarthome.event.custom.NetConfigPasswordErrEvent;
import com.meizu.smarthome.event.custom.NetConfigRetryEvent;
import com.meizu.smarthome.iot.common.Uuids;
import com.meizu.smarthome.iot.pair.data.DeviceCmd;
import com.meizu.smarthome.iot.pair.data.DeviceCmdResponse;
import com.meizu.smarthome.iot.pair.security.DataSignUtils;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.iot.wifi.WifiPickHelper;
import com.meizu.smarthome.util.HexUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Subscription;

@SuppressLint("MissingPermission")
public class MzMqttPair {

    private static final String TAG = "IOT_MzMqttPair";

    /**
     * Main-looper handler: listener calls from onStateChange and onPairDone, plus the teardown
     * after a result, are posted through it, so listener code runs on the main thread.
     */
    private static Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * One counter is shared by every lookup or notify-enable failure in prepare and writeNetInfo.
     * With 5, failures one to five each schedule a retry and the sixth ends the run with
     * ERR_GATT_OPERATION.
     */
    private static final int MAX_RETRY_COUNT = 5;
    /**
     * After two password retries, another wrong-password reply no longer prompts the user; it only
     * records ERR_WIFI_PWD_INVALID, which the still-running timers later report.
     */
    private static final int MAX_PWD_RETRY_COUNT = 2;

    private String mWifiName;
    private String mWifiPwd;
    private String mUid;

    private OnPairListener mListener;

    private Handler mWorkHandler;
    private HandlerThread mWorkThread;

    /**
     * Last device state that re-armed the stage timer; -1 means none yet, so the first state
     * always arms it and identical repeats are ignored.
     */
    private final AtomicInteger mLastCmdState = new AtomicInteger(-1);
    /**
     * Code reported when either timer fires; it starts as ERR_TIMEOUT and is replaced with the
     * code tied to the latest stage, so a timeout says where pairing stalled.
     */
    private final AtomicInteger mStateErrCode = new AtomicInteger();
    private final AtomicInteger mRetryCount = new AtomicInteger(0);
    private final AtomicInteger mPwdRetryCount = new AtomicInteger(0);

    private BleConnectDevice mBleDevice;
    private ICmdHandler mCmdHandler;

    private Subscription mTotalTimeoutSub;
    private Subscription mStateTimeoutSub;

    /**
     * True between startPair and the first onPairDone; onPairDone's getAndSet(false) is what makes
     * the final result single.
     */
    private final AtomicBoolean mIsRunning = new AtomicBoolean(false);

    private static final String TEST_JSON = "{\"flyme_id\":\"100000000\",\"lbs_lat\":\"0.000000\",\"lbs_lon\":\"0.000000\",\"password\":\"<password>\",\"ssid\":\"TEST_WIFI\",\"cmd_t\":0,\"sign\":\"00000000\"}";

    /**
     * Signs the JSON network-config command built from the current name, password and uid, then
     * appends a zero terminator to the signed string's default-charset bytes. For example, a
     * 10-byte signed string yields an 11-byte array with data[10] == 0. It is rebuilt on each
     * retry because mWifiPwd may have changed.
     */
    private byte[] generateNetInfoData() {
        String jsonData = DeviceCmd.NetConfigCmd.newCmd(mWifiName, mWifiPwd, mUid).toJsonString();
        LogUtil.i(TAG, "jsonData: " + LogUtil.getSecurityText(jsonData));
        String signData = DataSignUtils.encode(jsonData);
        LogUtil.i(TAG, "signData: " + LogUtil.getSecurityText(signData));
        byte[] bytes = signData.getBytes();
        // null-terminated payload
        byte[] data = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, data, 0, bytes.length);
        data[data.length - 1] = 0;
        return data;
    }

    /**
     * Added to the device in onConnectSuccess. It forwards notifications to the command handler,
     * lets the handler continue after each successful write, and starts the network-info write
     * once notifications are enabled.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value) {
            handlePairCmd(characteristic, value);
        }

        // Older callback form without the value argument; it reads the value from the
        // characteristic so both forms reach handlePairCmd.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            handlePairCmd(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed write is only logged and nothing is resent here, so the run then ends
            // through a timer or a disconnect.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (mCmdHandler != null) {
                    mCmdHandler.nextCmd();
                }
            } else {
                LogUtil.w(TAG, "onCharacteristicWrite error: " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only the notify-enable descriptor written by setCharacteristicNotification may start
            // the network-info write.
            if (!descriptor.getUuid().equals(Uuids.getDesNotifyUuid())) {
                LogUtil.i(TAG, "ignore invalid uuid: " + descriptor.getUuid());
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeNetInfo(gatt, descriptor.getCharacteristic().getService());
            } else {
                LogUtil.w(TAG, "onDescriptorWrite error: " + status);
            }
        }
    };

    /**
     * Holder idiom: the instance is created on first get(), and class initialisation makes that
     * creation happen once.
     */
    private static class MzBlePairHolder {
        final static MzMqttPair instance = new MzMqttPair();
    }

    public static MzMqttPair get() {
        return MzBlePairHolder.instance;
    }

    /**
     * The retry observer is registered with observeForever, and the worker thread is started once
     * for the singleton and never quit in this class.
     */
    private MzMqttPair() {
        Observer<NetConfigRetryEvent> retryObserver = event -> {
            Observable.just(0).observeOn(WorkerScheduler.IO.GET).subscribe(ignored -> {
                // A retry only applies while a run is active and the network info has already been
                // written once, which is when mCmdHandler exists. The total timer restarts because
                // onWrongPassword cancelled both timers before asking for a new password.
                if (mIsRunning.get() && mCmdHandler != null) {
                    this.mWifiPwd = event.netInfo.getKey();
                    mCmdHandler.send(generateNetInfoData());
                    mPwdRetryCount.incrementAndGet();
                    startTotalTimer();//配网总时长重新计时
                }
            });
        };
        LiveEventBus.get("net_config_retry", NetConfigRetryEvent.class).observeForever(retryObserver);
        mWorkThread = new HandlerThread("mz_mqtt_pair_thread");
        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper());
    }

    /**
     * Parameters and listener are stored before validation so the error message and onPairDone's
     * listener call can use them.
     */
    public void startPair(MzBleDevice bleDevice, String wifiName, String wifiPwd, String uid, OnPairListener onPairListener) {
        LogUtil.i(TAG, "check before pair: " + bleDevice.getBleMac() + ", cur thread: " + Thread.currentThread().getName());
        this.mWifiName = wifiName;
        this.mWifiPwd = wifiPwd;
        this.mUid = uid;
        this.mListener = onPairListener;
        if (checkParams()) {
            String errMsg = "invalid params: wifi_name=" + this.mWifiName + ", wifi_pwd=" + LogUtil.getSecurityText(this.mWifiPwd) + ", flyme_uid=" + this.mUid;
            LogUtil.w(TAG, errMsg);
            // The run is marked running only so that onPairDone's getAndSet lets the
            // invalid-params result through to the listener.
            mIsRunning.set(true);
            onPairDone(MqttErrCode.ERR_INVALID_PARAMS, errMsg);
            return;
        }
        LogUtil.i(TAG, "startPair: " + bleDevice.getBleMac() + ", cur thread: " + Thread.currentThread().getName());
        // Per-run counters are reset here; mLastCmdState is reset only in stopPair, which every
        // finished run reaches.
        mIsRunning.set(true);
        mRetryCount.set(0);
        mPwdRetryCount.set(0);
        // Until a device stage records a more specific code, a total timeout reports ERR_TIMEOUT.
        mStateErrCode.set(MqttErrCode.ERR_TIMEOUT);
        onStateChange(PairState.CONNECTING_DEVICE);
        startTotalTimer();
        BleSDK.connect(bleDevice.getBleScanResult().getDevice(), new IConnectCallback() {
            @Override
            public void onConnectSuccess(BleConnectDevice device) {
                if (!mIsRunning.get()) {
                    // The run already ended; release the late connection.
                    device.disconnectGatt();
                    return;
                }
                mBleDevice = device;
                mBleDevice.addGattCallback(mGattCallback);
                onStateChange(PairState.DEVICE_CONNECTED);
                prepare(device.getGatt());
            }

            @Override
            public void onConnectFailure(String message) {
                // Failures and disconnects go through onPairDone, so they are dropped if the run
                // already reported a result.
                onPairDone(MqttErrCode.ERR_GATT_CONNECT, "device connect fail.");
            }

            @Override
            public void onDisconnect(boolean isBleDevice) {
                onPairDone(MqttErrCode.ERR_GATT_DISCONNECT, "device disconnected.");
            }
        });
    }

    /**
     * The listener is cleared first so nothing reaches the caller after stopping. Pending reStart
     * posts are removed so a delayed prepare cannot run on a released GATT. mRetryCount is left
     * for startPair to reset.
     */
    public void stopPair() {
        LogUtil.i(TAG, "stopPair, cur thread: " + Thread.currentThread().getName());
        mListener = null;
        mIsRunning.set(false);
        mPwdRetryCount.set(0);
        mLastCmdState.set(-1);
        mStateErrCode.set(MqttErrCode.ERR_TIMEOUT);
        mCmdHandler = null;
        mWorkHandler.removeCallbacksAndMessages(null);
        if (mBleDevice != null) {
            mBleDevice.clearCallback();
            mBleDevice.disconnectGatt();
        }
        cancelTimer();
    }

    private void handlePairCmd(BluetoothGattCharacteristic characteristic, byte[] value) {
        LogUtil.i(TAG, "parsePairState result: " + HexUtil.encodeHexStr(value));
        // Only notifications from the receive characteristic are passed on; anything else is
        // logged and dropped.
        if (!characteristic.getUuid().equals(Uuids.getRxCharUuid())) {
            LogUtil.d(TAG, "parsePairState error uuid = " + characteristic.getUuid());
            return;
        }
        if (mCmdHandler != null) {
            mCmdHandler.onRead(value);
        }
    }

    private void handlePairResp(@NonNull DeviceCmdResponse resp) {
        PairStateParser.parse(resp, new PairStateParser.OnParseListener() {
            @Override
            public void onPairStateChange(int pairStep) {
                MzMqttPair.this.onStateChange(pairStep);
            }

            @Override
            public void onWrongPassword() {
                // Below the limit, both timers are cancelled and a password-error event is posted,
                // carrying the password that failed. The run then waits for a NetConfigRetryEvent
                // to resend.
                if (mPwdRetryCount.get() >= MAX_PWD_RETRY_COUNT) {
                    savePairResult(MqttErrCode.ERR_WIFI_PWD_INVALID, "pwd error.");
                } else {
                    cancelTimer();
                    LiveEventBus.get("net_config_pwd_err").post(new NetConfigPasswordErrEvent(mWifiPwd));
                }
            }

            @Override
            public void onResetTimer(int minutes, int pairErrorCode, int pairState) {
                // getAndSet stores the new state and compares it with the previous one. Example:
                // WIFI_CONNECTING twice keeps the first 1-minute timer, and a following
                // WIFI_CONNECTED replaces it with a 5-minute timer and ERR_GET_IP_TIMEOUT.
                if (pairState != mLastCmdState.getAndSet(pairState)) {
                    startStateTimer(minutes);
                    savePairResult(pairErrorCode, "");
                }
            }

            @Override
            public void onPairResult(int errorCode, String errorMsg) {
                MzMqttPair.this.onPairDone(errorCode, errorMsg);
            }
        });
    }

    @WorkerThread
    private void writeNetInfo(BluetoothGatt gatt, BluetoothGattService service) {
        BluetoothGattCharacteristic rxChar = service.getCharacteristic(Uuids.getRxCharUuid());
        if (rxChar == null) {
            if (mRetryCount.getAndIncrement() < MAX_RETRY_COUNT) {
                LogUtil.w(TAG, "pair characteristic not found, retry count = " + mRetryCount.get());
                reStart(gatt);
            } else {
                onPairDone(MqttErrCode.ERR_GATT_OPERATION, "pair characteristic not found.");
            }
            return;
        }
        LogUtil.i(TAG, "start write");
        // Each handler is bound to this GATT and characteristic, and it routes the responses it
        // decodes into handlePairResp.
        mCmdHandler = new CmdHandler(gatt, rxChar) {
            @Override
            protected void notifyPairState(@NonNull DeviceCmdResponse response) {
                handlePairResp(response);
            }
        };
        mCmdHandler.send(generateNetInfoData());
    }

    private boolean checkParams() {
        // Returns true when any of the three values is null or empty, meaning the parameters are
        // invalid.
        return TextUtils.isEmpty(mWifiName) || TextUtils.isEmpty(mWifiPwd) || TextUtils.isEmpty(mUid);
    }

    /**
     * Only records the code for a later timeout; it does not end the run.
     */
    private void savePairResult(int errCode, String msg) {
        LogUtil.i(TAG, "savePairResult: " + errCode + ", errMsg: " + msg);
        mStateErrCode.set(errCode);
    }

    private void onPairDone(int errorCode, String errorMsg) {
        if (mIsRunning.getAndSet(false)) {
            LogUtil.i(TAG, "onPairDone: " + errorCode + ", errMsg: " + errorMsg);
            // The listener result and stopPair run on the main thread. Saving the Wi-Fi info on
            // success happens immediately on the calling thread.
            sMainHandler.post(() -> {
                if (mListener != null) {
                    mListener.onPairResult(errorCode);
                }
                stopPair();
            });
            if (errorCode == MqttErrCode.OK) {
                WifiPickHelper.saveWifiInfo(mWifiName, mWifiPwd);
            }
        }
    }

    /**
     * Not gated by mIsRunning; updates posted after stopPair are dropped because the listener is
     * null by then.
     */
    private void onStateChange(int newState) {
        sMainHandler.post(() -> {
            if (mListener != null) {
                mListener.onStateChanged(newState);
            }
        });
    }

    private void startTotalTimer() {
        if (mTotalTimeoutSub != null) {
            mTotalTimeoutSub.unsubscribe();
            mTotalTimeoutSub = null;
        }
        // The overall limit is 8 × 60 × 1000 = 480000 ms. It starts in startPair and restarts on
        // each password retry, and any previous total timer is unsubscribed first.
        mTotalTimeoutSub = Observable.timer(8 * 60 * 1000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(aLong -> {
            onPairDone(mStateErrCode.get(), "mqtt pair timeout");
        });
    }

    private void startStateTimer(int minutes) {
        if (mStateTimeoutSub != null) {
            mStateTimeoutSub.unsubscribe();
            mStateTimeoutSub = null;
        }
        // Stage limit in minutes comes from PairStateParser and replaces any previous stage timer.
        // Both timers fire on the main thread with the latest mStateErrCode.
        mStateTimeoutSub = Observable.timer(minutes, TimeUnit.MINUTES, WorkerScheduler.AndroidMain.GET).subscribe(aLong -> {
            onPairDone(mStateErrCode.get(), "mqtt pair state timeout");
        });
    }

    private void cancelTimer() {
        if (mStateTimeoutSub != null) {
            mStateTimeoutSub.unsubscribe();
            mStateTimeoutSub = null;
        }
        if (mTotalTimeoutSub != null) {
            mTotalTimeoutSub.unsubscribe();
            mTotalTimeoutSub = null;
        }
    }

    @WorkerThread
    private void prepare(BluetoothGatt gatt) {
        LogUtil.i(TAG, "prepare");
        BluetoothGattService transferService = gatt.getService(Uuids.getTransferServiceUuid());
        if (transferService == null) {
            if (mRetryCount.getAndIncrement() < MAX_RETRY_COUNT) {
                LogUtil.w(TAG, "pair service not found, retry count = " + mRetryCount.get());
                reStart(gatt);
            } else {
                onPairDone(MqttErrCode.ERR_GATT_OPERATION, "pair service not found.");
            }
            return;
        }
        BluetoothGattCharacteristic notifyChar = transferService.getCharacteristic(Uuids.getNotifyUuid());
        if (notifyChar == null) {
            if (mRetryCount.getAndIncrement() < MAX_RETRY_COUNT) {
                LogUtil.w(TAG, "pair notifyChar not found, retry count = " + mRetryCount.get());
                reStart(gatt);
            } else {
                onPairDone(MqttErrCode.ERR_GATT_OPERATION, "pair notifyChar not found.");
            }
            return;
        }
        if (!setCharacteristicNotification(gatt, notifyChar)) {
            if (mRetryCount.getAndIncrement() < MAX_RETRY_COUNT) {
                LogUtil.w(TAG, "notifyResult false, retry count = " + mRetryCount.get());
                reStart(gatt);
            } else {
                onPairDone(MqttErrCode.ERR_GATT_OPERATION, "notifyResult false.");
            }
        }
    }

    @WorkerThread
    private void reStart(BluetoothGatt gatt) {
        LogUtil.i(TAG, "reStart");
        // Retries 1500 ms later on the worker thread. stopPair removes these posts.
        mWorkHandler.postDelayed(() -> {
            if (gatt != null) {
                prepare(gatt);
            }
        }, 1500);
    }

    private boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic targetChar) {
        // An exception from enabling the notification is logged and the descriptor write is still
        // attempted.
        try {
            if (!gatt.setCharacteristicNotification(targetChar, true)) {
                LogUtil.e(TAG, "setCharacteristicNotification return false.");
                return false;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
        BluetoothGattDescriptor descriptor = targetChar.getDescriptor(Uuids.getDesNotifyUuid());
        if (descriptor == null) {
            LogUtil.e(TAG, "pair descriptor not found.");
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean writeResult = false;
        // Up to 10 writes with a 20 ms sleep after each failure, so when every write fails the
        // calling thread sleeps 200 ms in total.
        for (int i = 0; i < 10; i++) {
            writeResult = gatt.writeDescriptor(descriptor);
            if (writeResult) {
                break;
            }
            SystemClock.sleep(20);
        }
        LogUtil.i(TAG, "setCharacteristicNotification writeResult = " + writeResult);
        return writeResult;
    }

}
