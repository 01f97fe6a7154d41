/*
 * Runs Bluetooth LE scans for one caller at a time, passing each found advertisement to an
 * IScanCallback and ending the scan after a configured timeout. startScanForAddress stops any
 * running scan, stores the callback, posts a timeout runnable on the main looper and starts the
 * platform scanner with optional address filters. Results go from the platform callback straight
 * to the stored IScanCallback, and the timeout runnable calls stopScan and then onTimeout. The
 * mIsStarted flag and the pending timeout are shared state, which stopScan clears together.
 */
package com.meizu.smarthome.ble.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.meizu.smarthome.ble.callback.IScanCallback;
import com.meizu.smarthome.ble.common.BleConfig;
import com.meizu.smarthome.ble.common.IFilter;
import com.meizu.smarthome.ble.scan.filter.AddressFilter;
import com.meizu.smarthome.ble.util.BluetoothUtil;
import com.meizu.smarthome.util.LogUtil;

import java.util.List;

@SuppressLint("MissingPermission")
public class BleScanner {

    private static final String TAG = "IOT_BleScanner";

    private final Context mContext;
    /**
     * True from a start request until stopScan; it is set before the platform call, so it stays
     * true even if starting the scan throws.
     */
    private boolean mIsStarted;
    private IScanCallback mCallback;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Static, so every instance posts its timeouts on the main thread's queue; each instance
     * removes only its own runnable.
     */
    private static final Handler sMainHandle = new Handler(Looper.getMainLooper());

    public BleScanner(Context context) {
        mContext = context;
        getBluetoothLeScanner();
    }

    /**
     * Fetches the adapter and scanner lazily and caches them; returns null when the device has no
     * adapter or the adapter yields no scanner.
     */
    private BluetoothLeScanner getBluetoothLeScanner() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (mBluetoothLeScanner == null && mBluetoothAdapter != null) {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
        return mBluetoothLeScanner;
    }

    /**
     * The scan mode is read from BleConfig on each start, so a changed config applies to the next
     * scan.
     */
    private ScanSettings getScanSettings() {
        return new ScanSettings.Builder().setScanMode(BleConfig.get().getScanMode()).build();
    }

    public boolean isScanning() {
        return mIsStarted;
    }

    public void startScan(IScanCallback callback) {
        LogUtil.i(TAG,"call startScan");
        // The cast passes a one-element array holding null rather than a null array, so the
        // address branch below receives that null element.
        startScanForAddress(callback,(String) null);
    }

    /**
     * Does nothing, and reports nothing to the callback, when there is no adapter or Bluetooth is
     * off.
     */
    public void startScanForAddress(IScanCallback callback, @Nullable String... address) {
        if (mBluetoothAdapter == null) {
            return;
        }
        if (BluetoothUtil.get(mContext).isEnabled()) {
            LogUtil.i(TAG,"call startScanForAddress");
            // Stopping first cancels the previous timeout, so at most one timeout per instance is
            // pending.
            stopScan();
            mIsStarted = true;
            mCallback = callback;
            // The timeout is posted before the scan starts; if the start throws, the timeout still
            // fires and reports onTimeout.
            sMainHandle.postDelayed(mTimeoutRun,com.meizu.smarthome.ble.common.BleConfig.get().getScanTimeout());

            try {
                if (address != null) {
                    IFilter f = new AddressFilter(address);
                    // Each address becomes one ScanFilter, and the platform reports a device that
                    // matches any of them.
                    getBluetoothLeScanner().startScan(f.getFilter(),getScanSettings(),mScanCallback);
                } else {
                    getBluetoothLeScanner().startScan(null,getScanSettings(),mScanCallback);
                }
            } catch (NullPointerException e) {
                LogUtil.e(TAG,"start scan error: ",e);
                e.printStackTrace();
            }
        }
    }

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType,ScanResult result) {
            // Results go to whichever callback the latest start stored.
            if (mCallback != null) {
                mCallback.onDeviceFound(result);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Batch results are only logged and not forwarded.
            LogUtil.w(TAG,"onBatchScanResults: results = " + results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Failures are only logged; the caller learns of them only when the timeout fires.
            LogUtil.w(TAG,"onScanFailed: errorCode = " + errorCode);
        }
    };

    private final Runnable mTimeoutRun = new Runnable() {
        @Override
        public void run() {
            // Stopping before notifying means a new scan started from onTimeout is not stopped
            // right after.
            stopScan();
            if (mCallback != null) {
                mCallback.onTimeout();
            }
        }
    };

    public void stopScan() {
        // Returns at once when not started, so repeated calls have no effect.
        if (!mIsStarted) {
            return;
        }

        mIsStarted = false;
        sMainHandle.removeCallbacks(mTimeoutRun);

        try {
            // skip stopping when the adapter is no longer on
            if (mBluetoothAdapter != null && mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                LogUtil.w(TAG,"ignore stop scan");
                return;
            }

            // Uses the cached scanner; any exception here, including one from a null scanner, is
            // logged and not rethrown.
            mBluetoothLeScanner.stopScan(mScanCallback);
        } catch (Exception e) {
            LogUtil.e(TAG,"stop scan error: ",e);
        }
        LogUtil.i(TAG,"call stopScan");
    }
}
