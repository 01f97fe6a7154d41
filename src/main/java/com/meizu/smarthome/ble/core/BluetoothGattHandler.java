/*
 * Drives one BLE link from connection to ready state and reports the outcome to every queued
 * IConnectCallback. On a successful connect it raises connection priority and requests the
 * configured MTU; a successful MTU change starts service discovery, and discovered services end in
 * onConnectSuccess. A failed connection state either closes the gatt and reports a disconnect or
 * failure, or closes it and schedules a reconnect 1.5 s later that reuses this handler, up to
 * MAX_RETRY_COUNT. RxJava timers resend the MTU and discovery requests at most twice, and one-shot
 * flags drop the duplicate replies. clearCallback cancels a pending reconnect and detaches all
 * listeners.
 */
package com.meizu.smarthome.ble.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meizu.smarthome.ble.callback.IConnectCallback;
import com.meizu.smarthome.ble.common.BleConfig;
import com.meizu.smarthome.ble.connect.BleConnectDevice;
import com.meizu.smarthome.ble.connect.BleConnectionPool;
import com.meizu.smarthome.ble.util.BluetoothUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

@SuppressLint("MissingPermission")
public class BluetoothGattHandler extends BluetoothGattCallbackWrapper {

    private static final String TAG = "BLE_BleGattHandler";

    private static final int CODE_BLE_ERROR = 0x85;
    /**
     * These two statuses end the connection without a retry: 0x13 reports onDisconnect(false) and
     * 0x08 reports onDisconnect(true).
     */
    private static final int CODE_BLE_ERROR_DISCONNECT = 0x08;
    private static final int CODE_BLE_HCI_CONN_FAILED_TO_BE_ESTABLISHED = 0x3E;
    private static final int CODE_CONN_TERMINATE_PEER_USER = 0x13;

    /**
     * Once mRetryCount reaches this, a failed state is reported through onConnectFailure instead
     * of being retried; with 15 and no no-retry codes, the sixteenth failure is the first one not
     * retried.
     */
    private static final int MAX_RETRY_COUNT = 15;
    /**
     * Delayed reconnects are posted to the main looper, so connectGatt runs on the main thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Counts reconnects scheduled by retryConnect and is compared with MAX_RETRY_COUNT on each
     * failed state.
     */
    private int mRetryCount = 0;
    /**
     * Timers resending requestMtu and discoverServices; each is cancelled before being replaced
     * and cleared by its first success callback.
     */
    private Subscription mMtuSub;
    private Subscription mServiceSub;
    /**
     * These one-shot flags keep the MTU request, MTU handling and service discovery from running
     * twice when timers repeat a callback. A reconnect resets them.
     */
    private boolean mHasRequestMtu = false;
    private boolean mHasMtuBack = false;
    private boolean mHasFoundServices = false;
    /**
     * Holds the scheduled reconnect so clearCallback can remove it from the main handler; volatile
     * because it is written from GATT callbacks and read in clearCallback.
     */
    private volatile Runnable mPendingRetry;

    private final BleConnectDevice mBleDevice;
    private final Context mCtx;
    /**
     * Concurrent so it can be iterated while other code adds listeners or clears it.
     */
    private final ConcurrentLinkedQueue<IConnectCallback> mConnectCallbackQueue = new ConcurrentLinkedQueue<>();

    public BluetoothGattHandler(Context context, BleConnectDevice bleConnectDevice) {
        mCtx = context;
        mBleDevice = bleConnectDevice;

        initEvent();
    }

    private void initEvent() {
        // Registered with this handler and removed in clearCallback; turning Bluetooth off reports
        // a passive disconnect (false) to listeners.
        BluetoothUtil.registerBluetoothOnListener(this, enable -> {
            if (!enable) {
                onDisconnect(false);
            }
        });
    }

    /**
     * Each dispatch helper notifies every queued listener in insertion order on the calling
     * thread.
     */
    private void onConnectFailure(String errorMsg) {
        mConnectCallbackQueue.forEach(callback -> {
            if (callback != null) {
                callback.onConnectFailure(errorMsg);
            }
        });
    }

    private void onConnectSuccess(BleConnectDevice bleDevice) {
        mConnectCallbackQueue.forEach(callback -> {
            if (callback != null) {
                callback.onConnectSuccess(bleDevice);
            }
        });
    }

    private void onDisconnect(boolean isActive) {
        mConnectCallbackQueue.forEach(callback -> {
            if (callback != null) {
                callback.onDisconnect(isActive);
            }
        });
    }

    private void retryConfigMtu(BluetoothGatt gatt) {
        if (mMtuSub != null) {
            mMtuSub.unsubscribe();
        }
        // interval(800, 3000).take(2) calls requestMtu at 800 ms and again at 3800 ms, then
        // completes; an MTU success unsubscribes earlier.
        mMtuSub = Observable.interval(800, 3000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .take(2)
                .subscribe(aLong -> {
                    LogUtil.i(TAG, "start config mtu");
                    if (gatt != null) {
                        // BleConfig supplies the requested size; the size granted arrives in
                        // onMtuChanged.
                        gatt.requestMtu(BleConfig.get().getMtu());
                    }
                }, throwable -> LogUtil.e(TAG, "retryConfigMtu error"));
    }

    private void retryConnect(BluetoothGatt gatt) {
        // The old gatt is closed before reconnecting. The new connection passes this handler, so
        // the retry count carries over; the one-shot flags are reset for the new link.
        gatt.close();
        mRetryCount++;
        mHasRequestMtu = false;
        mHasMtuBack = false;
        mHasFoundServices = false;
        // The closed gatt is kept only to reach its device; the new gatt returned by connectGatt
        // replaces the one in mBleDevice. Exceptions are printed and not reported to listeners.
        mPendingRetry = () -> {
            try {
                LogUtil.i("BluetoothGatt", "retry connect thread : " + Thread.currentThread().getName());
                // autoConnect false asks for a direct connection over the LE transport, with this
                // handler receiving its callbacks.
                mBleDevice.setGatt(gatt.getDevice().connectGatt(mCtx, false, this, BluetoothDevice.TRANSPORT_LE));
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        // clearCallback removes this runnable if it has not run yet.
        sMainHandler.postDelayed(mPendingRetry, 1500L);
        LogUtil.i(TAG, "start retryConnect, count: " + mRetryCount);
    }

    private void retryDiscoverServices(BluetoothGatt gatt) {
        if (mServiceSub != null) {
            mServiceSub.unsubscribe();
        }
        // Resends discoverServices at 500 ms and 3500 ms after the first call in onMtuChanged; an
        // onServicesDiscovered success cancels it.
        mServiceSub = Observable.interval(500, 3000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .take(2)
                .subscribe(aLong -> {
                    LogUtil.i(TAG, "start discover services");
                    if (gatt != null) {
                        gatt.discoverServices();
                    }
                }, throwable -> LogUtil.e(TAG, "retryDiscoverServices error"));
    }

    public void addConnectCallback(IConnectCallback connectCallback) {
        mConnectCallbackQueue.add(connectCallback);
    }

    @Override
    public void clearCallback() {
        // Copied to a local so the check and the removal use one value even if a callback replaces
        // the field in between.
        Runnable pendingRetry = mPendingRetry;
        if (pendingRetry != null) {
            sMainHandler.removeCallbacks(pendingRetry);
            mPendingRetry = null;
        }
        mConnectCallbackQueue.clear();
        BluetoothUtil.unregisterBluetoothOnListener(this);
        super.clearCallback();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        LogUtil.i(TAG, "onConnectionStateChange: "
                + "status= " + status
                + ", newState= " + newState
                + ", thread name: " + Thread.currentThread().getName());

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.i(TAG, "device connected: " + gatt.getDevice().getAddress());
                // MTU is requested once per connection, even if STATE_CONNECTED arrives again.
                if (!mHasRequestMtu) {
                    mHasRequestMtu = true;
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    retryConfigMtu(gatt);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtil.i(TAG, "device disconnected: " + gatt.getDevice().getAddress());
                // An orderly disconnect reports onDisconnect(false), drops the gatt from the pool
                // and closes it before super sees the state.
                onDisconnect(false);
                BleConnectionPool.remove(gatt);
                gatt.close();
            }
            super.onConnectionStateChange(gatt, status, newState);
        } else {
            // Examples: status 0x13 gives onDisconnect(false) and 0x08 gives onDisconnect(true),
            // whatever the count; another status with mRetryCount 3 schedules retry 4, while with
            // mRetryCount 15 it closes, removes and calls onConnectFailure.
            boolean shouldNotRetry = mRetryCount >= MAX_RETRY_COUNT;
            boolean isNoRetryErrorCode = status == CODE_CONN_TERMINATE_PEER_USER || status == CODE_BLE_ERROR_DISCONNECT;
            boolean isDisconnectCode = status == CODE_BLE_ERROR_DISCONNECT;
            if (isNoRetryErrorCode || shouldNotRetry) {
                gatt.close();
                BleConnectionPool.remove(gatt);
                if (isNoRetryErrorCode) {
                    onDisconnect(isDisconnectCode);
                } else {
                    onConnectFailure("connect failed: status= " + status + ", newState= " + newState);
                }
                super.onConnectionStateChange(gatt, status, newState);
            } else {
                // super is not told of failures that are retried.
                retryConnect(gatt);
            }
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        LogUtil.i(TAG,
                "onMtuChanged: "
                        + "mtu= " + mtu
                        + ", status= " + status
                        + ", thread name: " + Thread.currentThread().getName());

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A repeated success, from a retry, is only forwarded to super.
            if (mHasMtuBack) {
                LogUtil.i(TAG, "ignore onMtuChanged.");
                super.onMtuChanged(gatt, mtu, status);
                return;
            }
            // The first success stops the MTU timer, sets the flag and starts discovery; unlike
            // the repeated case, super is not called.
            if (mMtuSub != null) {
                mMtuSub.unsubscribe();
                mMtuSub = null;
            }
            LogUtil.i(TAG, "onMtuChanged succeed.");
            mHasMtuBack = true;
            // If discovery cannot start, failure is reported with no timer; otherwise the timer
            // resends the request in case no callback comes.
            boolean discoverResult = gatt.discoverServices();
            if (!discoverResult) {
                onConnectFailure("discoverServices failed.");
            } else {
                retryDiscoverServices(gatt);
            }
        } else {
            // A failed MTU status is reported as a connection failure; the gatt stays open and the
            // MTU timer is not cancelled here.
            onConnectFailure("onMtuChanged status error : " + status);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        LogUtil.i(TAG,
                "onServicesDiscovered: "
                        + "status= " + status
                        + ", thread name: " + Thread.currentThread().getName());

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Repeats from the discovery timer are forwarded only to super.
            if (mHasFoundServices) {
                LogUtil.i(TAG, "ignore onServicesDiscovered.");
                super.onServicesDiscovered(gatt, status);
                return;
            }
            if (mServiceSub != null) {
                mServiceSub.unsubscribe();
                mServiceSub = null;
            }
            LogUtil.i(TAG, "onServicesDiscovered succeed.");
            mHasFoundServices = true;
            // Listeners get the pool entry for this gatt's address, not mBleDevice directly.
            BleConnectDevice bleConnectDevice =
                    BleConnectionPool.find(gatt.getDevice().getAddress());
            onConnectSuccess(bleConnectDevice);
        } else {
            // The discovery timer is not cancelled on a failed status.
            onConnectFailure("onServicesDiscovered status error : " + status);
        }
    }
}
