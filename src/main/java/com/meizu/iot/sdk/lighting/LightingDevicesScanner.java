/*
 * Runs M-Link device scans and passes their results to registered listeners. Scan start and stop
 * are queued on one single-thread executor, so a stop runs after any start submitted before it.
 * Scan callbacks are re-posted to the main looper, so listener methods run on the main thread.
 * Only devices with the lighting type constant are reported, converted to LightingDevice first.
 */
package com.meizu.iot.sdk.lighting;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import androidx.annotation.Keep;

import com.meizu.iot.sdk.MLog;
import com.meizu.mlink.sdk.IDeviceScanCallback;
import com.meizu.mlink.sdk.MLinkDevice;
import com.meizu.mlink.sdk.MLinkManager;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 灯光设备扫描器
 * 可通过在{@link LightingDevicesScanner}添加/移除{@link LightingDevicesScanListener}方式接收设备扫描状态变化信息
 * 可通过{@link LightingDevicesScanner#isAvailable()}方法获取服务是否启用，并作相应使用限制
 * 可通过{@link LightingDevicesScanner#forceEnableService()}强制启用服务
 */
@Keep
public class LightingDevicesScanner {
    private static final String TAG = "LightingDevicesScanner";
    /**
     * Scan start and stop tasks run here one at a time, in the order they were submitted.
     */
    private static final Executor SCAN_EXECUTOR = Executors.newSingleThreadExecutor();
    private MLinkManager mMLinkManager;
    /**
     * The copy-on-write set ignores duplicate listeners and lets the notify loops iterate a
     * snapshot, so a listener may add or remove listeners during a callback.
     */
    private CopyOnWriteArraySet<LightingDevicesScanListener> mListeners = new CopyOnWriteArraySet<>();
    Handler mMainHandler = new Handler(Looper.getMainLooper());

    LightingDevicesScanner(MLinkManager mMLinkManager) {
        this.mMLinkManager = mMLinkManager;
    }

    /**
     * In this class it is called only from runnables posted to the main handler, and each listener
     * is invoked in turn.
     */
    final void notifyScanDeviceFound(LightingDevice device) {
        for (LightingDevicesScanListener listener : mListeners) {
            listener.onDeviceFound(device);
        }
    }

    final void notifyScanError(int errorCode, String msg) {
        for (LightingDevicesScanListener listener : mListeners) {
            listener.onScanError(errorCode, msg);
        }
    }

    final void notifyTimeout() {
        for (LightingDevicesScanListener listener : mListeners) {
            listener.onScanTimeout();
        }
    }

    /**
     * 添加扫描状态变化监听器
     *
     * @param listener 设备扫描状态变化监听器
     */
    public void addListener(LightingDevicesScanListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /**
     * 销毁设备扫描实例
     */
    public void destroy() {
        // Listeners are cleared before stopping, so notifications already posted to the main
        // handler find no one to call.
        mListeners.clear();
        stopScanDevices();
    }

    /**
     * 强制启用服务
     */
    public void forceEnableService() {
        mMLinkManager.forceEnableService();
    }

    /**
     * 服务是否已启用
     * @return true 服务已启用
     */
    public boolean isAvailable() {
        return mMLinkManager.isServiceAvailable();
    }

    /**
     * 移除设备扫描状态变化监听器
     *
     * @param listener 设备扫描状态变化监听器
     */
    public void removeListener(LightingDevicesScanListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * 默认20s超时情况下扫描灯光设备的接口方法
     */
    public void scanDevices() {
        // 20000 ms is the 20-second default timeout.
        scanDevices(20000);
    }

    /**
     * 根据输入的超时时长进行扫描设备的方法
     * @param timeOut 扫描超时时长毫秒
     */
    public void scanDevices(int timeOut) {
        // Uses the same type constant that onDeviceFound filters on.
        scanDevices(-16777215, timeOut);
    }

    /**
     * 根据扫描指定设备类型和超时来进行设备的扫描
     * @param deviceType 扫描设备类型
     * @param timeOut 扫描超时时长毫秒
     */
    public void scanDevices(int deviceType, int timeOut) {

        if (MLog.DEV) {
            MLog.printCallStack(TAG, "scanDevices");
        }

        // startScan runs on the serial scan executor and this method returns at once.
        CompletableFuture.supplyAsync(() -> {

            // A new callback object is created for each scan. Each of its methods that notifies
            // listeners posts to mMainHandler instead of calling them directly.
            mMLinkManager.startScan(new IDeviceScanCallback.Stub() {
                @Override
                public void onDeviceFound(MLinkDevice device) throws RemoteException {
                    MLog.dev(TAG, "onDeviceFound device = " + device);
                    // 只通知灯光类型的设备
                    if (-16777215 == device.getDeviceType()) {
                        // The check ignores the deviceType requested for the scan. A matching
                        // device has type -16777215, which LightingDevice.from turns into type 1.
                        mMainHandler.post(() -> notifyScanDeviceFound(LightingDevice.from(device)));
                    }
                }

                @Override
                public void onError() throws RemoteException {
                    // onError only logs, and listeners are not told.
                    MLog.d(TAG, "onScanError");
                }

                @Override
                public void onGetError(int errorCode, String msg) throws RemoteException {

                    // The error code and message are passed to onScanError unchanged.
                    mMainHandler.post(() -> notifyScanError(errorCode, msg));
                }

                @Override
                public void onTimeout() throws RemoteException {
                    MLog.d(TAG, "onTimeout");

                    // The timeout reaches every listener's onScanTimeout on the main thread.
                    mMainHandler.post(() -> notifyTimeout());
                }

                @Override
                public void onScanComplete(List<MLinkDevice> devices) {

                }


            }, timeOut);
            // The supplier returns null only because supplyAsync needs a value, and nothing reads
            // the future.
            return null;
        }, SCAN_EXECUTOR);
    }

    /**
     * 停止扫描
     */
    public void stopScanDevices() {
        // Runs on the serial scan executor, after any scan start submitted before it.
        CompletableFuture.supplyAsync(() -> {
            // Queued behind any pending startScan, so a stop requested right after a scan cannot
            // run before that scan starts.
            mMLinkManager.stopScan();
            return null;
        }, SCAN_EXECUTOR);
    }
}
