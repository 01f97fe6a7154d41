/*
 * Wraps the lighting SDK in static methods sharing one SDK instance plus at most one scan
 * listener, one pairing proxy and one command proxy with its listener. Each start method first
 * stops or replaces the session of its kind, so a new scan, pairing or command drops the previous
 * one. SDK callbacks are translated into NativeDeviceSdk states and codes; pairing and command
 * results are reposted through a main-looper Handler before reaching callers. The stop methods
 * undo the matching start, and stopAll covers scanning and pairing only.
 */
package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.meizu.iot.sdk.IResponse;
import com.meizu.iot.sdk.lighting.LightingDevice;
import com.meizu.iot.sdk.lighting.LightingDeviceListener;
import com.meizu.iot.sdk.lighting.LightingDeviceProxy;
import com.meizu.iot.sdk.lighting.LightingDevicesScanListener;
import com.meizu.iot.sdk.lighting.LightingDevicesScanner;
import com.meizu.iot.sdk.lighting.LightingSDK;
import com.meizu.iot.sdk.lighting.NetConfigStateListener;
import com.meizu.iot.sdk.lighting.device.data.LightConstants;
import com.meizu.smarthome.bean.ScannedDeviceBean;
import com.meizu.smarthome.util.LogUtil;

import rx.functions.Action1;

/**
 * NativeDeviceSdk on top of the lighting device SDK (com.meizu.iot.sdk.lighting): scanning,
 * Wi-Fi provisioning and the debug reset of lights found nearby. Listener callbacks run on the
 * main thread.
 */
@SuppressLint("LogNotTimber")
public class RealNativeDeviceSdk {
    private static final String TAG = "SM_RealNativeDeviceSdk";

    /**
     * Pairing and command results are posted through this so callers get them on the main thread;
     * scan callbacks do not use it.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so stopScanDevices can remove it from the scanner; null while no scan listener is
     * attached.
     */
    private static LightingDevicesScanListener sScanListener;
    /**
     * Proxy of the pairing in progress; pairingProxy replaces it, and stopPairDevice stops its net
     * config and clears it.
     */
    private static LightingDeviceProxy sPairingProxy;
    /**
     * Command session: the proxy used by logDeviceStatus and resetDevice, and the listener
     * attached to it, both cleared by stopCmdDevice.
     */
    private static LightingDeviceProxy sCmdProxy;
    private static LightingDeviceListener sCmdListener;
    /**
     * Created once by initLightSdkIfNeed; stopScanDevices does nothing while it is null.
     */
    private static LightingSDK sSdk;

    /**
     * Synchronized so concurrent first calls create the SDK once; later calls return the same
     * instance and ignore application.
     */
    public static synchronized LightingSDK initLightSdkIfNeed(Application application) {
        if (sSdk == null) {
            LogUtil.i(TAG, "init lighting sdk");
            sSdk = LightingSDK.init(application);
        }
        return sSdk;
    }

    /**
     * Leaves any command session open; stopCmdDevice ends that one.
     */
    public static void stopAll() {
        stopScanDevices();
        stopPairDevice();
    }

    /** Scans for lights for timeoutMillis; each one found is reported as a ScannedDeviceBean. */
    public static synchronized void startScanDevices(Application application, int timeoutMillis,
            NativeDeviceSdk.OnScanListener listener) {
        // The previous scan and its listener are dropped first, so only the latest listener gets
        // results.
        stopScanDevices();
        LightingDevicesScanner scanner = initLightSdkIfNeed(application).getDevicesScanner();
        if (scanner == null) {
            // Reported synchronously on the calling thread, unlike pairing failures.
            listener.onScanError(NativeDeviceSdk.SCAN_ERROR_OTHER);
            return;
        }
        sScanListener = new LightingDevicesScanListener() {
            @Override
            public void onDeviceFound(LightingDevice device) {
                // Called directly on the SDK's callback thread, not through sMainHandler.
                listener.onDeviceFound(toScannedBean(device));
            }

            @Override
            public void onScanTimeout() {
                // A timeout arrives through onScanError as SCAN_ERROR_TIMEOUT; the listener stays
                // attached until stopScanDevices.
                listener.onScanError(NativeDeviceSdk.SCAN_ERROR_TIMEOUT);
            }

            @Override
            public void onScanError(int errCode, String errMsg) {
                LogUtil.w(TAG, "scan error " + errCode + ": " + errMsg);
                // Every SDK error code collapses to SCAN_ERROR_OTHER; the code and message survive
                // only in the log.
                listener.onScanError(NativeDeviceSdk.SCAN_ERROR_OTHER);
            }
        };
        scanner.addListener(sScanListener);
        scanner.scanDevices(timeoutMillis);
    }

    public static synchronized void stopScanDevices() {
        // Uses only an existing SDK and never creates one just to stop.
        LightingDevicesScanner scanner = sSdk == null ? null : sSdk.getDevicesScanner();
        if (scanner == null) {
            return;
        }
        scanner.stopScanDevices();
        if (sScanListener != null) {
            scanner.removeListener(sScanListener);
            sScanListener = null;
        }
    }

    /** Provisions the scanned light with the Wi-Fi ssid (an open network, or one the light knows). */
    public static void startPairDevice(Application application, String ssid, ScannedDeviceBean deviceBean,
            NativeDeviceSdk.OnPairListener listener) {
        // When pairingProxy returns null it has already posted the failure, so nothing more is
        // done here.
        LightingDeviceProxy proxy = pairingProxy(application, deviceBean, listener);
        if (proxy != null) {
            proxy.startNetConfig(ssid, netConfigListener(deviceBean, listener));
        }
    }

    /** Provisions the device with the Wi-Fi credentials, binding it to the account uid. */
    public static void startPairDevice(Application application, String uid, String ssid, String password,
            ScannedDeviceBean deviceBean, NativeDeviceSdk.OnPairListener listener) {
        LightingDeviceProxy proxy = pairingProxy(application, deviceBean, listener);
        if (proxy != null) {
            // Same flow as the overload above, with the password and uid also handed to the SDK.
            proxy.startNetConfig(ssid, password, uid, netConfigListener(deviceBean, listener));
        }
    }

    public static synchronized void stopPairDevice() {
        if (sPairingProxy != null) {
            // pairingProxy calls this before each new pairing, so at most one provisioning is
            // tracked at a time.
            sPairingProxy.stopNetConfig();
            sPairingProxy = null;
        }
    }

    /** Asks the light for its status; the answer is written to the log (debug aid). */
    public static void logDeviceStatus(Application application, LightingDevice device) {
        // No reset callback is given, so the command listener only logs the status reply.
        LightingDeviceProxy proxy = cmdProxy(application, device, null);
        if (proxy != null) {
            proxy.getStatus();
        }
    }

    /** Resets the light to factory state; callback gets 0 on success, else an error code. */
    public static void resetDevice(Application application, LightingDevice device, Action1<Integer> callback) {
        LightingDeviceProxy proxy = cmdProxy(application, device, callback);
        if (proxy == null) {
            // Reported synchronously when there is no device or proxy; the normal path answers
            // later through the command listener.
            callback.call(-1);
            return;
        }
        // The answer arrives through cmdProxy's listener, as onControlResponse of type LIGHT_RESET
        // or as onConnectError.
        proxy.reset();
    }

    /** Ends the command session opened by logDeviceStatus/resetDevice. */
    public static synchronized void stopCmdDevice(boolean success) {
        LogUtil.i(TAG, "stopCmdDevice, success=" + success);
        if (sCmdProxy != null) {
            if (sCmdListener != null) {
                // The listener is detached before the proxy disconnects, then both fields are
                // cleared.
                sCmdProxy.removeDeviceListener(sCmdListener);
            }
            sCmdProxy.disconnect();
            sCmdProxy = null;
            sCmdListener = null;
        }
    }

    private static synchronized LightingDeviceProxy pairingProxy(Application application,
            ScannedDeviceBean deviceBean, NativeDeviceSdk.OnPairListener listener) {
        stopPairDevice();
        LightingDevice device = deviceBean == null ? null : deviceBean.realDevice;
        LightingDeviceProxy proxy = device == null ? null : initLightSdkIfNeed(application).getDeviceProxy(device);
        if (proxy == null) {
            LogUtil.w(TAG, "startPairDevice: no device for " + deviceBean);
            // The failure is posted, so the listener receives it on the main thread rather than
            // inside this call.
            sMainHandler.post(() -> listener.onStateChanged(deviceBean, NativeDeviceSdk.PAIRING_STATE_FAILED));
            return null;
        }
        sPairingProxy = proxy;
        return proxy;
    }

    private static NetConfigStateListener netConfigListener(ScannedDeviceBean deviceBean,
            NativeDeviceSdk.OnPairListener listener) {
        return new NetConfigStateListener() {
            @Override
            public void onNetConfigBegin(LightingDevice device) {
                // Begin maps to CONNECTING_DEVICE; later SDK states are forwarded as their raw
                // values by onNetConfigStateChange.
                sMainHandler.post(() -> listener.onStateChanged(deviceBean, NativeDeviceSdk.PAIRING_STATE_CONNECTING_DEVICE));
            }

            @Override
            public void onNetConfigStateChange(LightingDevice device, int oldState, int state, String reason) {
                LogUtil.i(TAG, "net config state " + oldState + " -> " + state + ", " + reason);
                sMainHandler.post(() -> listener.onStateChanged(deviceBean, state));
            }

            @Override
            public void onNetConfigComplete(LightingDevice device, int errorCode, String message) {
                LogUtil.i(TAG, "net config complete, error=" + errorCode + ", " + message);
                // errorCode 0 maps to PAIRING_STATE_DONE_SUCCEED and any other value to
                // PAIRING_STATE_FAILED; e.g. 5 yields FAILED.
                int state = errorCode == 0 ? NativeDeviceSdk.PAIRING_STATE_DONE_SUCCEED : NativeDeviceSdk.PAIRING_STATE_FAILED;
                sMainHandler.post(() -> listener.onStateChanged(deviceBean, state));
            }
        };
    }

    private static synchronized LightingDeviceProxy cmdProxy(Application application, LightingDevice device,
            Action1<Integer> resetCallback) {
        if (device == null) {
            return null;
        }
        LightingDeviceProxy proxy = initLightSdkIfNeed(application).getDeviceProxy(device);
        if (proxy == null) {
            return null;
        }
        // The old listener always comes off, even when the same device is asked again, so the new
        // callback replaces it rather than both firing.
        if (sCmdProxy != null && sCmdListener != null) {
            sCmdProxy.removeDeviceListener(sCmdListener);
        }
        // A different device's connection is closed; when the SDK returns the same proxy object it
        // is kept connected and reused.
        if (sCmdProxy != null && sCmdProxy != proxy) {
            sCmdProxy.disconnect();
        }
        sCmdProxy = proxy;
        sCmdListener = new LightingDeviceListener() {
            @Override
            public void onConnectError(LightingDevice d, int errCode, String errMsg) {
                LogUtil.w(TAG, "cmd device connect error " + errCode + ": " + errMsg);
                if (resetCallback != null) {
                    // An errCode of 0 becomes -1 so the callback never reads a connect error as
                    // success (0); e.g. errCode 3 stays 3.
                    sMainHandler.post(() -> resetCallback.call(errCode == 0 ? -1 : errCode));
                }
            }

            @Override
            public void onControlResponse(LightingDevice d, IResponse response) {
                LogUtil.i(TAG, "device " + d + " response: type=" + response.getReqType()
                        + ", code=" + response.getCode() + ", data=" + response.getData());
                // Only reset replies answer the callback; status and other replies are just
                // logged.
                if (resetCallback != null && response.getReqType() == LightConstants.CmdType.LIGHT_RESET) {
                    // Success gives 0, a failure with code 0 gives -1, and other codes pass
                    // through; e.g. a failed reply with code 7 gives 7.
                    int code = response.isSuccess() ? 0 : (response.getCode() == 0 ? -1 : response.getCode());
                    sMainHandler.post(() -> resetCallback.call(code));
                }
            }
        };
        proxy.addDeviceListener(sCmdListener);
        return proxy;
    }

    /**
     * Copies id, name, the address as sn and the bonded flag, and keeps the SDK device in
     * realDevice so pairingProxy can get a proxy for it later.
     */
    private static ScannedDeviceBean toScannedBean(LightingDevice device) {
        ScannedDeviceBean bean = new ScannedDeviceBean();
        bean.iotId = device.getId();
        bean.iotName = device.getName();
        bean.sn = device.getAddress();
        bean.isBond = device.isBonded();
        bean.realDevice = device;
        return bean;
    }
}
