/*
 * Binds to an external link service and relays scan, connect, write and peripheral/central
 * requests to it as action-keyed Bundles through MLinkServiceProxy.request, each tagged with the
 * app id. Construction picks a service intent in a fixed priority order and binds at once. The
 * connection callback stores the proxy under SERVICE_AVAILABLE_LOCK, links a death recipient and
 * registers a ServiceCallbacks stub that turns incoming Bundles into listener calls. Losing the
 * service clears the proxy and, while the manager is alive, schedules delayed rebinds on the
 * main-thread Handler. Request methods first check getService() and do nothing or report an error
 * when unbound.
 */
package com.meizu.mlink.sdk;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.meizu.android.mlink.impl.MLinkServiceProxy;
import com.meizu.android.mlink.impl.ServiceCallbacks;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public final class MLinkManager implements Handler.Callback {
    private static final String TAG = "MLinkManager";

    private static final String PKG_MLINK_APP_WEARABLE = "com.meizu.wearable.mlink";

    private static final String PKG_MLINK_APP_PHONE = "com.meizu.mlink";

    private static final String SERVICE_NAME_WEARABLE = "com.meizu.wearable.mlink.MLinkWearService";

    private static final String SERVICE_NAME_PHONE = "com.meizu.mlink.phone.MLinkPhoneService";

    private static final String SERVICE_MLINK_INSIDE = "com.meizu.android.mlink.impl.MLinkService";

    private MLinkServiceProxy mService;
    /**
     * Lock guarding mService and mIsBond; the zero-length array serves only as a monitor.
     */
    private final byte[] SERVICE_AVAILABLE_LOCK = new byte[0];

    /**
     * Set true in the constructor and false in destroy(); rebinds are scheduled and run only while
     * it is true.
     */
    private AtomicBoolean mAlive = new AtomicBoolean();
    private boolean mIsBond;
    /**
     * True once bindService() is accepted, even before onServiceConnected arrives, so destroy()
     * still unbinds a pending binding.
     */
    private boolean mBindRequested;
    private final Context mContext;
    private final int mAppId;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Timber.tag(TAG).d("onServiceConnected: " + binder);
            synchronized (SERVICE_AVAILABLE_LOCK) {
                // Stored under the lock so getService() on other threads sees either null or a
                // complete proxy.
                mService = MLinkServiceProxy.ServiceBinderStub.asInterface(binder);
                mIsBond = true;
                try {
                    // If the service process dies, mDeathRep clears the proxy and triggers a
                    // rebind; a failure to link is only logged.
                    mService.asBinder().linkToDeath(mDeathRep, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Wakes any thread waiting on the lock for the service to become available.
                SERVICE_AVAILABLE_LOCK.notifyAll();
            }

            // Listener notifications run outside the lock, so listener code cannot block other
            // threads reading the service.
            MLinkManager.this.onServiceConnected();
            notifyMLinkServiceAvailable(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Timber.tag(TAG).d("onServiceDisconnected： MLinkService process crashed somehow.");
            // Clears the proxy and schedules a rebind before the listener is told the service is
            // gone.
            MLinkManager.this.onServiceDisconnected();
            notifyMLinkServiceAvailable(false);
        }
    };
    private IBinder.DeathRecipient mDeathRep = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.d(TAG, "binderDied.");
            onServiceDisconnected();
        }
    };
    /**
     * Every put and lookup uses mAppId as the key, so the map holds at most one listener and a new
     * setListener replaces the old one.
     */
    private final ConcurrentHashMap<Integer, MLinkStateListener> mListeners = new ConcurrentHashMap<>();

    private Handler mMainHandler;
    /**
     * Handler message that triggers one bind attempt; see rebindService and handleMessage.
     */
    private static final int MSG_REBIND_SERVICE = 1;
    private static final int MAX_REBIND_COUNT = 5;
    private int mRebindCount;

    public static MLinkManager from(Context context, int appId, MLinkStateListener listener) {
        return new MLinkManager(context, appId, listener);
    }

    public static MLinkManager from(Context context, MLinkStateListener listener) {
        return from(context, 0, listener);
    }

    private MLinkManager(Context context, int appId, MLinkStateListener listener) {
        Log.d(TAG, "MLinkManager()");
        // Rebind messages are handled on the main thread through handleMessage, whichever thread
        // created the manager.
        mMainHandler = new Handler(Looper.getMainLooper(), this);

        // The application context is kept because the binding can outlive the caller's component.
        mContext = context.getApplicationContext();
        // An appId of 0 means derive one from the package name's hashCode, so every such manager
        // in the same app shares one id.
        mAppId = appId == 0 ? genAppId(context.getPackageName()) : appId;
        // The listener is registered before binding so the availability callback from
        // onServiceConnected reaches it.
        setListener(listener);
        mAlive.set(true);

        // A failed bind is only logged and no rebind is scheduled here; forceEnableService can
        // start one later.
        if (!bindService()) {
            Log.e(TAG, "bindService error");
        }
    }

    private int genAppId(String packageName) {
        return packageName.hashCode();
    }


    private boolean bindService() {
        Intent serviceIntent = getServiceIntent();

        Timber.tag(TAG).d("bindService() " + (serviceIntent == null ? null : serviceIntent.getComponent()));
        if (serviceIntent == null) return false;

        // BIND_AUTO_CREATE starts the service if needed; true only means the request was accepted,
        // and the proxy arrives later in onServiceConnected.
        final boolean ret = mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (ret) {
            mBindRequested = true;
        }
        Timber.tag(TAG).d("bindService() ret: " + ret);
        return ret;
    }


    /**
     * Returns the first of three explicit service intents that PackageManager resolves: the
     * wearable app, then the phone app, then a service in the caller's own package; null if none
     * resolves.
     */
    private Intent getServiceIntent() {
        Intent intent = new Intent(PKG_MLINK_APP_WEARABLE).setClassName(PKG_MLINK_APP_WEARABLE, SERVICE_NAME_WEARABLE);

        PackageManager packageManager = mContext.getPackageManager();
        ResolveInfo resolveInfo = packageManager.resolveService(intent, 0);
        if (resolveInfo != null) {
            return intent;
        }

        intent = new Intent(SERVICE_NAME_PHONE).setClassName(PKG_MLINK_APP_PHONE, SERVICE_NAME_PHONE);

        resolveInfo = packageManager.resolveService(intent, 0);
        if (resolveInfo != null) {
            return intent;
        }

        intent = new Intent(SERVICE_MLINK_INSIDE).setClassName(mContext.getPackageName(), SERVICE_MLINK_INSIDE);

        resolveInfo = packageManager.resolveService(intent, 0);
        if (resolveInfo != null) {
            return intent;
        }
        return null;
    }

    private void rebindService() {
        // After five scheduled attempts (counts 0 through 4) no more are queued until
        // forceEnableService resets the counter.
        if (mRebindCount >= MAX_REBIND_COUNT) {
            Log.d(TAG, "count over, skip rebindService");
            return;
        }
        synchronized (SERVICE_AVAILABLE_LOCK) {
            // Dropping any pending rebind first keeps at most one queued, so repeated disconnects
            // do not stack attempts.
            mMainHandler.removeMessages(MSG_REBIND_SERVICE);
            // Linear backoff: count 0 waits 15000 ms and count 4 waits 75000 ms.
            int time = (mRebindCount + 1) * 15000;
            Log.d(TAG, "delay " + time + " to rebindService");
            mMainHandler.sendEmptyMessageDelayed(MSG_REBIND_SERVICE, time);
        }
    }

    private MLinkServiceProxy getService() {
        synchronized (SERVICE_AVAILABLE_LOCK) {
            return mService;
        }
    }

    /**
     * Null is ignored, so passing null never clears the current listener.
     */
    public void setListener(MLinkStateListener listener) {
        if (listener != null) {
            mListeners.put(mAppId, listener);
        }
    }

    public void removeListener(MLinkStateListener listener) {
        if (listener != null) {
            // Removes the entry only if the stored listener is this same object.
            mListeners.remove(mAppId, listener);
        }
    }

    public boolean isServiceAvailable() {
        return getService() != null;
    }

    public void forceEnableService() {
        if(getService() == null) {
            Log.d(TAG, "forceEnableService");
            // With -1 the delay is (-1+1)*15000 = 0, and handleMessage raises the count back to 0,
            // restoring the full five-attempt budget.
            mRebindCount = -1;
            rebindService();
        } else {
            Log.d(TAG, "forceEnableService, skip");
        }
    }

    public void destroy() {
        Log.d(TAG, "destroy");
        // Stop and disconnect are sent first because they need the service still bound; after
        // unbinding they would be no-ops.
        stopScan();
        disconnectAll();

        // Cleared before unbinding so the disconnect path and any queued rebind message see the
        // manager as finished and do not bind again.
        mAlive.set(false);
        if (mIsBond || mBindRequested) {
            mIsBond = false;
            mBindRequested = false;
            try {
                // unbindService throws if the connection is not registered, so the call is guarded
                // and the error only logged.
                mContext.unbindService(mServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mListeners.clear();
    }

    private boolean checkPermissions() {
        // Either fine or coarse location permission is enough; the result is false only when both
        // are denied.
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "No location permissions, break");
            return false;
        }
        return true;
    }

    private boolean isBluetoothEnabled() {
        BluetoothManager blueManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // A device without a Bluetooth adapter counts as disabled rather than failing.
        return blueManager.getAdapter() != null && blueManager.getAdapter().isEnabled();
    }

    private boolean isLocationServiceEnabled() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on when either the network or the GPS provider is enabled.
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void onServiceConnected() {
        try {
            // The callback stub is registered per app id; a registration failure is only logged,
            // leaving the manager bound but receiving no events.
            getService().registerCallback(mAppId, new ServiceCallbacks.Stub() {
                @Override
                public void onReceive(Bundle resultData) {
                    // Incoming Bundles are dispatched on their "type" key; unknown types are
                    // ignored.
                    String key = resultData.getString("type");
                    if ("data".equals(key)) {
                        notifyGetData(resultData.getByteArray("data"));
                    } else if ("state".equals(key)) {
                        final int state = resultData.getInt("state");
                        // Only states 0 and 2 are forwarded, as onAvailable(false) and
                        // onAvailable(true); other values are dropped.
                        if (state == 0 || state == 2) {
                            notifyDeviceConnected(state == 2);
                        }
                    } else if ("error" .equals(key)) {
                        int error = resultData.getInt("error");
                        // Pipe errors are reported under the fixed code -1010, with the service's
                        // error number in the message.
                        notifyDeviceError(-1010, "Pipe Data Error: " + error);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached from both onServiceDisconnected and binderDied, so it must tolerate mService already
     * being null.
     */
    private void onServiceDisconnected() {
        synchronized (SERVICE_AVAILABLE_LOCK) {
            mIsBond = false;
            if (mService != null) {
                try {
                    mService.asBinder().unlinkToDeath(mDeathRep, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mService = null;
            }
        }
        // After destroy() mAlive is false, so an unbind does not start a rebind loop.
        if (mAlive.get()) {
            rebindService();
        }
    }

    private void notifyDeviceError(int error, String s) {
        MLinkStateListener listener = mListeners.get(mAppId);
        if (listener != null) {
            listener.onError(error, s);
        }
    }

    private void notifyDeviceConnected(boolean success) {
        MLinkStateListener listener = mListeners.get(mAppId);
        if (listener != null) {
            listener.onAvailable(success, "");
        }
    }

    private void notifyGetData(byte[] bytes) {
        MLinkStateListener listener = mListeners.get(mAppId);
        if (listener != null) {
            listener.onGetData(bytes);
        }
    }

    private void notifyMLinkServiceAvailable(boolean available) {
        MLinkStateListener listener = mListeners.get(mAppId);
        if (listener != null) {
            listener.onMLinkServiceAvailable(available);
        }
    }

    /**
     * -1 is passed as the timeout; its meaning is decided by the service.
     */
    public void startScan(IDeviceScanCallback callback) {
        startScan(callback, -1);
    }

    public void startScan(IDeviceScanCallback callback, int timeout_mills) {
        Timber.tag(TAG).d("startScan...");
        // Checks run in order: location permission (-1005), Bluetooth (-1006), location service
        // (-1007), then binding (-1000); only the first failure is reported.
        if (!checkPermissions()) {
            if (callback != null) {
                try {
                    callback.onGetError(-1005, "没有定位权限");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        if (!isBluetoothEnabled()) {
            try {
                if (callback != null) callback.onGetError(-1006, "蓝牙未打开");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

        if (!isLocationServiceEnabled()) {
            try {
                if (callback != null) callback.onGetError(-1007, "定位服务未开启");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

        try {
            if (getService() == null) {
                if (callback != null) {
                    callback.onGetError(-1000, "MLinkService is not bound");
                }
                return;
            }

            Bundle params = new Bundle();
            Bundle result = new Bundle();
            params.putString("action", "startScanner");
            params.putInt("appId", mAppId);
            params.putInt("timeout_mills", timeout_mills);
            // The scan callback is registered before the request so results produced by the
            // request have somewhere to go.
            getService().registerScanCallback(mAppId, callback);
            Timber.tag(TAG).d("startScan  request");
            getService().request(params, result);
        } catch (RemoteException | NullPointerException e) {
            Timber.tag(TAG).d("startScan  exception");
            e.printStackTrace();
        }
    }

    public void stopScan() {
        if (getService() == null) {
            return;
        }

        Bundle params = new Bundle();
        Bundle result = new Bundle();
        params.putString("action", "stopScanner");
        params.putInt("appId", mAppId);
        try {
            getService().request(params, result);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void connect(String deviceId) {
        if (getService() == null) {
            return;
        }
        if (!isBluetoothEnabled()) {
            notifyDeviceError(-1006, "蓝牙未打开");
            return;
        }
        Bundle params = new Bundle();
        Bundle result = new Bundle();
        params.putString("action", "connectDevice");
        params.putInt("appId", mAppId);
        params.putString("deviceID", deviceId);
        try {
            getService().request(params, result);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void disconnect(String deviceId) {
        if (getService() == null) {
            return;
        }

        Bundle params = new Bundle();
        Bundle result = new Bundle();
        params.putString("action", "disconnect");
        params.putString("deviceID", deviceId);
        params.putInt("appId", mAppId);
        try {
            getService().request(params, result);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void disconnectAll() {
        if (getService() == null) {
            return;
        }

        Bundle params = new Bundle();
        Bundle result = new Bundle();
        params.putString("action", "disconnect_all");
        params.putInt("appId", mAppId);
        try {
            getService().request(params, result);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public boolean isDeviceConnected(String deviceId) {
        if (getService() == null) {
            return false;
        }

        Bundle params = new Bundle();
        Bundle result = new Bundle();
        params.putString("action", "checkDevice");
        params.putString("deviceID", deviceId);
        params.putInt("appId", mAppId);
        try {
            getService().request(params, result);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
        // The default of false covers both a failed request and a service that did not set the
        // key.
        return result.getBoolean("hasDevice", false);
    }


    public int write(String deviceId, byte[] data) {
        if (getService() == null) {
            notifyDeviceError(-1000, "MLinkService is not bound");
            return -1000;
        }

        // Stays -1000 if the request throws; a successful call with no "resultCode" yields 0.
        int result = -1000;
        Bundle params = new Bundle();
        params.putString("action", "WRITE");
        params.putByteArray("data", data);
        params.putInt("appId", mAppId);
        params.putString("deviceID", deviceId);
        try {
            Bundle resultBundle = new Bundle();
            getService().request(params, resultBundle);
            result = resultBundle.getInt("resultCode", 0);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns true once all checks pass, whether or not the request itself succeeds; the given
     * listener replaces the stored one only after those checks.
     */
    public boolean startPeripheral(MLinkStateListener listener) {
        if (!checkPermissions()) {
            if (listener != null) {
                listener.onAvailable(false, "No permissions provided");
            }
            return false;
        }
        if (getService() == null) {
            if (listener != null) {
                listener.onError(-1000, "Service Not Bound");
            }
            return false;
        }
        if (!isBluetoothEnabled()) {
            if (listener != null) {
                listener.onError(-1006, "蓝牙未打开");
            }
            return false;
        }

        setListener(listener);
        Bundle params = new Bundle();
        Bundle result = new Bundle();
        params.putString("action", "startPeripheral");
        params.putInt("appId", mAppId);
        try {
            getService().request(params, result);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Same checks and return rule as startPeripheral, with the target device id added to the
     * request.
     */
    public boolean startCentral(String deviceId, MLinkStateListener listener) {
        if (!checkPermissions()) {
            if (listener != null) {
                listener.onAvailable(false, "No permissions provided");
            }
            return false;
        }
        if (getService() == null) {
            if (listener != null) {
                listener.onError(-1000, "Service Not Bound");
            }
            return false;
        }
        if (!isBluetoothEnabled()) {
            if (listener != null) {
                listener.onError(-1006, "蓝牙未打开");
            }
            return false;
        }

        setListener(listener);
        Bundle params = new Bundle();
        Bundle result = new Bundle();
        params.putString("action", "startCentral");
        params.putString("deviceID", deviceId);
        params.putInt("appId", mAppId);

        try {
            getService().request(params, result);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Only MSG_REBIND_SERVICE is acted on; returning true marks every message as handled.
        switch (message.what) {
            case MSG_REBIND_SERVICE:
                // Rechecked on delivery because the service may have reconnected, or the manager
                // been destroyed, while the message waited.
                if(getService() == null && mAlive.get()) {
                    Log.d(TAG, "REBIND_SERVICE");
                    // The counter rises before each bind attempt, whether or not bindService
                    // succeeds.
                    mRebindCount++;
                    bindService();
                } else {
                    Log.d(TAG, "REBIND_SERVICE, skip");
                }

                break;
        }
        return true;
    }
}
