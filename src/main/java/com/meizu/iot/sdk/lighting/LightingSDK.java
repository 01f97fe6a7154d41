/*
 * Singleton entry point for controlling lights. init(Application) builds one instance, which
 * publishes the application context through SDKContext, creates the MLinkManager with itself as
 * the controller callback, and registers lifecycle callbacks that track the current foreground
 * activity. Device proxies are cached per device id, and the scanner is created lazily by
 * getDevicesScanner. Availability reports from onMLinkServiceAvailable are passed on to the
 * registered listeners. destroy tears all of this down and clears the singleton, so a later init
 * builds a fresh instance.
 */
package com.meizu.iot.sdk.lighting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.meizu.iot.sdk.MLog;
import com.meizu.iot.sdk.SDKContext;
import com.meizu.mlink.sdk.MLinkManager;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;

@Keep
@SuppressLint("StaticFieldLeak")
public class LightingSDK implements LightingDeviceController {

    private static final String TAG = "LightingSDK";
    /**
     * Set by init and cleared by destroy; getDefault throws while it is null.
     */
    private static LightingSDK sMe;

    /**
     * One proxy per device id; every read and write of this map happens inside
     * synchronized(mDeviceProxies).
     */
    private final HashMap<String, LightingDeviceProxy> mDeviceProxies = new HashMap<>();
    /**
     * Copy-on-write means a duplicate add is ignored, and a listener can remove itself during
     * onMLinkServiceAvailable without breaking the iteration, because the loop walks a snapshot.
     */
    private final Set<OfflineServiceAvailabilityListener> mListeners = new CopyOnWriteArraySet<>();
    private MLinkManager mMLinkManager;
    /**
     * Null until getDevicesScanner runs and null again after destroy. addScanDeviceListener,
     * removeScanDeviceListener and scanDevices dereference it directly, so getDevicesScanner must
     * be called first.
     */
    private LightingDevicesScanner mDeviceScanner;
    /**
     * Guarded by the LightingSDK.class lock in both the getter and the lifecycle callbacks.
     */
    private Activity mForegroundActivity;
    private final Application mApp;

    /**
     * The callbacks field initializer runs before this body, so the object registered on the last
     * line is never null. SDKContext is set before init creates the link manager.
     */
    private LightingSDK(Application app) {
        mApp = app;
        Context context = app.getApplicationContext();
        SDKContext.setContext(context);
        init(context);
        app.registerActivityLifecycleCallbacks(callbacks);
    }

    private void cleanFutureWhenDestroy(Lifecycle lifecycle) {
        lifecycle.addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                switch (event) {
                    case ON_DESTROY:
                        destroy();
                        break;
                }
            }
        });
    }

    /**
     * Throws before the first init and again after destroy, because both leave sMe null.
     */
    public static LightingSDK getDefault() {
        if (sMe == null) {
            throw new IllegalStateException("LightingSDK.init(Application app) hasn't been called");
        }
        return sMe;
    }

    /**
     * Double-checked creation. Once an instance exists, the app argument is ignored and the
     * existing instance is returned.
     */
    public static LightingSDK init(Application app) {
        if (sMe != null) {
            return sMe;
        }
        synchronized (LightingSDK.class) {
            if (sMe == null) {
                sMe = new LightingSDK(app);
            }
        }
        return sMe;
    }

    public void addOfflineServiceAvailabilityListener(OfflineServiceAvailabilityListener listener) {
        mListeners.add(listener);
    }

    public void addScanDeviceListener(LightingDevicesScanListener listener) {
        mDeviceScanner.addListener(listener);
    }

    /**
     * 连接设备
     */
    public void connectDevice(LightingDevice device) {
        // getDeviceProxy creates and caches a proxy for an id it hasn't seen yet, so this can add
        // a map entry. A null device or an empty id makes it a no-op.
        LightingDeviceProxy deviceProxy = getDeviceProxy(device);
        if (deviceProxy != null) {
            deviceProxy.connect();
        }
    }

    /**
     * 使用完SDK后注销，释放扫描器、设备代理和监听器
     */
    public void destroy() {
        // Teardown order is scanner, proxies, listeners, link manager, then the lifecycle
        // callbacks and the singleton.
        MLog.d(TAG, "destroy..");

        if (mDeviceScanner != null) {
            mDeviceScanner.destroy();
            mDeviceScanner = null;
        }

        // Each proxy is destroyed and the map cleared under the same lock, so a concurrent
        // getDeviceProxy can't add an entry between the two steps.
        synchronized (mDeviceProxies) {
            mDeviceProxies.entrySet().stream().forEach(entry -> entry.getValue().destroy());
            mDeviceProxies.clear();
        }

        mListeners.clear();
        // Scanning is stopped before the manager is destroyed, and the field is nulled so the
        // forceEnableOfflineService guard sees it as gone.
        if (mMLinkManager != null) {
            mMLinkManager.stopScan();
            mMLinkManager.destroy();
            mMLinkManager = null;
        }
        mApp.unregisterActivityLifecycleCallbacks(callbacks);
        // After this, getDefault throws and init builds a new instance; this object keeps no link
        // manager.
        sMe = null;
    }

    /**
     * 断开设备连接
     */
    public void disconnectDevice(LightingDevice device) {
        LightingDeviceProxy deviceProxy = getDeviceProxy(device);
        if (deviceProxy != null) {
            deviceProxy.disconnect();
        }
    }

    public void forceEnableOfflineService() {
        if (mMLinkManager != null) {
            mMLinkManager.forceEnableService();
        }
    }

    /**
     * Returns the cached proxy for device.getId(), or builds one bound to the current
     * mMLinkManager. Two calls with the same id return the same object. A null device or empty id
     * logs a warning and returns null.
     */
    public LightingDeviceProxy getDeviceProxy(LightingDevice device) {
        if (device != null && !TextUtils.isEmpty(device.getId())) {
            synchronized (mDeviceProxies) {
                LightingDeviceProxy deviceProxy = mDeviceProxies.get(device.getId());
                if (deviceProxy == null) {
                    deviceProxy = new LightingDeviceProxy(device, mMLinkManager);
                    mDeviceProxies.put(device.getId(), deviceProxy);
                }
                // accept() runs on every lookup, both when the proxy is new and when it is reused.
                deviceProxy.accept();
                return deviceProxy;
            }
        }
        MLog.w(TAG, "getDeviceProxy() invalid device: " + device);
        return null;
    }

    /**
     * Created under the class lock, so concurrent first calls share one scanner; the field is read
     * again outside the lock for the return.
     */
    public LightingDevicesScanner getDevicesScanner() {
        synchronized (LightingSDK.class) {
            if (mDeviceScanner == null) {
                mDeviceScanner = new LightingDevicesScanner(mMLinkManager);
            }
        }
        return mDeviceScanner;
    }

    public Activity getForegroundActivity() {
        synchronized (LightingSDK.class) {
            return mForegroundActivity;
        }
    }

    /**
     * 设备是否已连接
     */
    public boolean isDeviceConnected(LightingDevice device) {
        // False for a null device; otherwise the link manager is asked by id.
        return device != null && mMLinkManager.isDeviceConnected(device.getId());
    }

    public boolean isOfflineServiceAvailable() {
        return mMLinkManager.isServiceAvailable();
    }

    @Override
    public void onMLinkServiceAvailable(boolean available) {
        // Passes the flag to each listener in registration order.
        mListeners.forEach(listener -> listener.onOfflineServiceAvailable(available));
    }

    public void removeOfflineServiceAvailabilityListener(OfflineServiceAvailabilityListener listener) {
        mListeners.remove(listener);
    }

    public void removeScanDeviceListener(LightingDevicesScanListener listener) {
        mDeviceScanner.removeListener(listener);
    }

    public void scanDevices(int seconds) {
        mDeviceScanner.scanDevices(seconds);
    }

    /**
     * Passing this makes the SDK the controller callback the link manager is built with.
     */
    private void init(Context context) {
        mMLinkManager = MLinkManager.from(context, this);
    }

    /**
     * Static pools of 5, 12 and 30 threads, created when this nested class is first loaded and
     * shared by every SDK instance.
     */
    public static class Executors {

        public static final ScheduledExecutorService NETWORK = java.util.concurrent.Executors.newScheduledThreadPool(5);
        public static final ScheduledExecutorService IO = java.util.concurrent.Executors.newScheduledThreadPool(12);
        public static final ScheduledExecutorService CTRL_REQ = java.util.concurrent.Executors.newScheduledThreadPool(30);
    }

    /**
     * Tracks the most recently created or resumed activity as the foreground one. For example,
     * with A resumed, B created and resumed, and then A destroyed, B stays foreground.
     */
    private Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            synchronized (LightingSDK.class) {
                mForegroundActivity = activity;
            }
        }

        // Clears the field only when the destroyed activity is the tracked one, so destroying a
        // background activity keeps the current value.
        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            synchronized (LightingSDK.class) {
                if (activity == mForegroundActivity) {
                    mForegroundActivity = null;
                }
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            synchronized (LightingSDK.class) {
                mForegroundActivity = activity;
            }
        }

        // Pausing or stopping doesn't clear the field, so getForegroundActivity can return a
        // paused activity until another is created or resumed, or it is destroyed.
        public void onActivityPaused(@NonNull Activity activity) {
        }

        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        public void onActivityStarted(@NonNull Activity activity) {
        }

        public void onActivityStopped(@NonNull Activity activity) {
        }
    };
}
