/*
 * Stand-in for the Realtek Bluetooth firmware-update (DFU) library, used only by
 * manager/ota/MiBleOTAHelper. There is no Bluetooth GATT transport on this host, so the adapter
 * checks its inputs, reports its states and progress through the registered callback, and ends a
 * procedure with an error where the real library would connect to the device.
 */
package com.realsil.sdk.dfu.utils;

import android.os.Handler;
import android.os.Looper;

import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class DfuAdapter {
    // Adapter states passed to onStateChanged.
    public static final int STATE_INIT_OK = 258;
    public static final int STATE_PREPARED = 527;
    public static final int STATE_DISCONNECTED = 4097;
    public static final int STATE_CLOSED = 4098;
    // Process states passed to onProcessStateChanged.
    public static final int PROCESS_STARTED = 514;
    public static final int PROCESS_TRANSFERRING = 521;
    public static final int PROCESS_COMPLETED = 524;
    // Error types and codes passed to onError.
    public static final int ERROR_TYPE_CONFIG = 1;
    public static final int ERROR_TYPE_CONNECTION = 2;
    public static final int ERROR_FILE_NOT_FOUND = 4097;
    public static final int ERROR_INVALID_ADDRESS = 4098;
    public static final int ERROR_NO_TRANSPORT = 4099;

    /** Receives the adapter's reports; every method has an empty default. */
    public abstract static class DfuHelperCallback {
        public void onStateChanged(int state) {
        }

        public void onError(int type, int code) {
        }

        public void onProcessStateChanged(int state) {
        }

        public void onProgressChanged(DfuProgressInfo progressInfo) {
        }
    }

    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());
    protected DfuHelperCallback mCallback;
    protected OtaDeviceInfo mOtaDeviceInfo;
    private volatile boolean mBusy;

    /** Registers the callback and reports STATE_INIT_OK on the main thread. */
    public boolean initialize(DfuHelperCallback callback) {
        mCallback = callback;
        postState(STATE_INIT_OK);
        return true;
    }

    /**
     * Checks the configuration, then reports PROCESS_STARTED. With no GATT transport on this host
     * the procedure then ends with onError(ERROR_TYPE_CONNECTION, ERROR_NO_TRANSPORT) and
     * STATE_DISCONNECTED. Returns false for a missing config or while a procedure runs.
     */
    public boolean startOtaProcedure(DfuConfig config, OtaDeviceInfo deviceInfo, boolean active) {
        if (config == null || mBusy) {
            return false;
        }
        mBusy = true;
        new Thread(() -> {
            try {
                String address = config.getAddress();
                if (address == null || !android.bluetooth.BluetoothAdapter.checkBluetoothAddress(address)) {
                    postError(ERROR_TYPE_CONFIG, ERROR_INVALID_ADDRESS);
                    return;
                }
                File image = config.getFilePath() == null ? null : new File(config.getFilePath());
                if (image == null || !image.isFile()) {
                    postError(ERROR_TYPE_CONFIG, ERROR_FILE_NOT_FOUND);
                    return;
                }
                mOtaDeviceInfo = new OtaDeviceInfo(address);
                postState(STATE_PREPARED);
                postProcess(PROCESS_STARTED);
                postProgress(new DfuProgressInfo(0, image.length()));
                postError(ERROR_TYPE_CONNECTION, ERROR_NO_TRANSPORT);
                postState(STATE_DISCONNECTED);
            } finally {
                mBusy = false;
            }
        }, "dfu-procedure").start();
        return true;
    }

    public OtaDeviceInfo getOtaDeviceInfo() {
        return mOtaDeviceInfo;
    }

    /** Work modes the connected device supports; none without a device. */
    public List<Integer> getSupportedModes() {
        return new ArrayList<>();
    }

    public void abort() {
        mBusy = false;
    }

    public void close() {
        mOtaDeviceInfo = null;
        postState(STATE_CLOSED);
        mCallback = null;
    }

    protected void postState(int state) {
        DfuHelperCallback cb = mCallback;
        if (cb != null) mMainHandler.post(() -> cb.onStateChanged(state));
    }

    protected void postProcess(int state) {
        DfuHelperCallback cb = mCallback;
        if (cb != null) mMainHandler.post(() -> cb.onProcessStateChanged(state));
    }

    protected void postProgress(DfuProgressInfo info) {
        DfuHelperCallback cb = mCallback;
        if (cb != null) mMainHandler.post(() -> cb.onProgressChanged(info));
    }

    protected void postError(int type, int code) {
        DfuHelperCallback cb = mCallback;
        if (cb != null) mMainHandler.post(() -> cb.onError(type, code));
    }
}
