/*
 * Drives a Bluetooth firmware upgrade through the Realtek DFU library, keeping one adapter, the
 * context and the OTA state in static fields that every caller shares. init must run first to
 * store the context and initialise the library. startOTA then registers a callback whose state
 * changes cache the device info, start the procedure, and pass progress and the outcome to the
 * OtaListener.
 */
package com.meizu.smarthome.manager.ota;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.meizu.smarthome.iot.common.OtaListener;
import com.meizu.smarthome.util.LogUtil;
import com.realsil.sdk.core.RtkConfigure;
import com.realsil.sdk.core.RtkCore;
import com.realsil.sdk.dfu.RtkDfu;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.utils.DfuAdapter;
import com.realsil.sdk.dfu.utils.GattDfuAdapter;

public class MiBleOTAHelper {

    private static final String TAG = "MibleOtaHelper";
    private static GattDfuAdapter sDufAdapter;
    private static int sProcessState;
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;

    private static OtaDeviceInfo sDeviceInfo;

    /**
     * Aborts any running procedure and closes the adapter if one has been created; does nothing
     * before the first getDfuAdapter call.
     */
    public static void destroy() {
        if (sDufAdapter != null) {
            sDufAdapter.abort();
            sDufAdapter.close();
        }
    }

    /**
     * Creates the adapter lazily from the stored context, so it depends on init having set
     * sContext.
     */
    public static GattDfuAdapter getDfuAdapter() {
        if (sDufAdapter == null) {
            sDufAdapter = GattDfuAdapter.getInstance(sContext);
        }
        LogUtil.i(TAG, "otaModeInfos size: " + sDufAdapter.getSupportedModes().size());
        return sDufAdapter;
    }

    public static void init(Context context) {
        // Only the first context is kept; later calls return at once, so the libraries are
        // initialised a single time.
        if (sContext != null) {
            return;
        }
        sContext = context;
        RtkCore.initialize(context, new RtkConfigure.Builder()
                .debugEnabled(false)
                .printLog(true).
                logTag("OTA").
                globalLogLevel(3)
                .build());
        RtkDfu.initialize(context, false);
        getDfuAdapter();
    }

    public static void startOTA(android.bluetooth.BluetoothDevice device, String remotePath, final OtaListener otaListener) {

        // The target address and the file path come from the arguments; the other fields are fixed
        // values.
        final DfuConfig config = new DfuConfig();
        config.setChannelType(0);
        config.setOtaWorkMode(16);
        config.setAddress(device.getAddress());
        config.setFilePath(remotePath);
        config.setFileLocation(0);
        config.setProtocolType(0);

        DfuAdapter.DfuHelperCallback helperCallback = new DfuAdapter.DfuHelperCallback() {
            @Override
            public void onStateChanged(int state) {
                super.onStateChanged(state);
                LogUtil.d(TAG, "onStateChanged: " + state);
                // The procedure starts only when the adapter reports state 258, using the device
                // info cached at state 527. A false return is reported to the listener as a failed
                // upgrade.
                if (state == 258) {
                    boolean isOtaStared = getDfuAdapter().startOtaProcedure(config, sDeviceInfo, true);
                    LogUtil.d(TAG, "startOtaProcedure " + isOtaStared);
                    if (!isOtaStared && otaListener != null) {
                        otaListener.onOtaComplete(false, "ota start failed: startOtaProcedure return false");
                    }
                } else if (state == 527) {
                    sDeviceInfo = getDfuAdapter().getOtaDeviceInfo();
                } else if (state == 4097 || state == 4098) {
                    // States 4097 and 4098 clear the cached device info, so a later start does not
                    // reuse it.
                    sDeviceInfo = null;
                }
            }

            @Override
            public void onError(int type, int code) {
                super.onError(type, code);
                LogUtil.d(TAG, "onError");
                if (otaListener != null) {
                    otaListener.onOtaComplete(false, code + "");
                }
            }

            @Override
            public void onProcessStateChanged(final int state) {
                super.onProcessStateChanged(state);
                // Stored so that onProgressChanged can tell which stage is running.
                sProcessState = state;
                LogUtil.d(TAG, "onProcessStateChanged state=" + state);
                // States 258 and 524 end the upgrade as a success, and 514 reports an initial
                // progress of 1; other states are only logged.
                if (state == 258 || state == 524) {
                    if (otaListener != null) {
                        otaListener.onOtaComplete(true, "ota success");
                    }
                } else if (state == 514) {
                    if (otaListener != null) {
                        otaListener.onOtaProgress(1);
                    }
                }
            }

            @Override
            public void onProgressChanged(DfuProgressInfo progressInfo) {
                super.onProgressChanged(progressInfo);
                LogUtil.d(TAG, "onProgressChanged: " + (progressInfo != null));
                // Progress is passed on only while the last process state is 521, so reports from
                // other stages are dropped.
                if (sProcessState == 521 && progressInfo != null) {
                    if (otaListener != null) {
                        otaListener.onOtaProgress(progressInfo.getTotalProgress());
                    }
                }
            }
        };
        // startOTA returns once the callback is registered; the upgrade then proceeds inside these
        // callbacks.
        getDfuAdapter().initialize(helperCallback);
    }
}
