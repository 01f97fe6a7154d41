/*
 * Tracks whether the classic Bluetooth adapter is on and tells listeners when that flips.
 * getInstance(context) creates one process-wide instance, seeds the flag from the adapter, and
 * registers a receiver on the application context for adapter state broadcasts. Each broadcast is
 * mapped to changeBluetoothClassicEnabled, which updates the flag and notifies listeners under one
 * lock, and only on an actual change. releaseInstance unregisters and drops the instance;
 * getInstance() then throws until a context is given again.
 */
package com.meizu.mlink.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

public class BluetoothState {
    private static final String TAG = "BluetoothState";
    private static final Object INSTANCE_LOCK = new byte[0];
    @SuppressLint("StaticFieldLeak")
    private static BluetoothState instance;
    /**
     * Guards the flag and its notification loop, so isEnabled on another thread waits until every
     * listener for a change has returned.
     */
    private final Object CLASSIC_STATE_LOCK = new byte[0];
    /**
     * Concurrent set: listeners can be added or removed from any thread, even mid-notification,
     * and adding a duplicate returns false.
     */
    public Set<BluetoothClassicEnabledChangedListener> btClassicEnabledChangedListeners = ConcurrentHashMap.newKeySet();
    private boolean btClassicEnabled;
    private Context context;
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;
            // A broadcast without the extra yields ERROR, which matches no case and is ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            Timber.tag(TAG).d("Bluetooth State changed to " + state);
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    changeBluetoothClassicEnabled(true);
                    break;
                case BluetoothAdapter.STATE_OFF:
                // Turning off counts as disabled at once, so the STATE_OFF that follows finds the
                // flag already false and notifies no one.
                case BluetoothAdapter.STATE_TURNING_OFF:
                    changeBluetoothClassicEnabled(false);
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    // goAsync keeps the broadcast open after onReceive returns; finish below
                    // closes it once the delayed recheck is done.
                    final PendingResult pendingResult = goAsync();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 延时后重新检查蓝牙状态
                            try {
                                // Waits 1.2 seconds, then reads the adapter directly rather than
                                // the broadcast; an interrupt only cuts the wait short and the
                                // recheck still runs.
                                Thread.sleep(1200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            hardCheck();
                            pendingResult.finish();
                        }
                    }).start();
                    break;
            }

        }
    };

    public BluetoothState() {
        // Seeds the flag while the listener set is still empty, so this first read notifies no
        // one.
        hardCheck();
    }

    private void changeBluetoothClassicEnabled(boolean enabled) {
        synchronized (CLASSIC_STATE_LOCK) {
            if (this.btClassicEnabled != enabled) {
                this.btClassicEnabled = enabled;
                for (BluetoothClassicEnabledChangedListener listener : btClassicEnabledChangedListeners) {
                    listener.onBluetoothClassicEnabledChanged(enabled);
                }
            }
        }
    }

    public static BluetoothState getInstance() {
        return getInstance(null);
    }

    public static BluetoothState getInstance(Context context) {
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                if (context == null) {
                    throw new IllegalArgumentException("BluetoothState is not initialized");
                }
                // Registers on the application context, so the singleton never keeps an Activity
                // alive; later calls ignore their context argument.
                instance = new BluetoothState().register(context.getApplicationContext());
            }
            return instance;
        }
    }

    public static void releaseInstance() {
        synchronized (INSTANCE_LOCK) {
            if (instance != null) {
                instance.unregister();
                instance = null;
            }
        }
    }

    public void hardCheck() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        changeBluetoothClassicEnabled(adapter != null && adapter.isEnabled());
    }

    public boolean isEnabled() {
        synchronized (CLASSIC_STATE_LOCK) {
            return btClassicEnabled;
        }
    }

    public BluetoothState register(Context context) {
        IntentFilter btStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(bluetoothStateReceiver, btStateFilter);
        this.context = context;
        return this;
    }

    /**
     * 注册经典蓝牙启用监听
     */
    public boolean registerOnBluetoothClassicEnabledChangedListener(BluetoothClassicEnabledChangedListener listener) {
        return btClassicEnabledChangedListeners.add(listener);
    }

    public void unregister() {
        // The null check makes repeated unregister calls harmless, since unregistering a receiver
        // that is not registered throws.
        if (context != null) {
            context.unregisterReceiver(bluetoothStateReceiver);
            context = null;
        }
    }

    /**
     * 注销经典蓝牙启用监听
     */
    public boolean unregisterOnBluetoothClassicEnabledChangedListener(BluetoothClassicEnabledChangedListener listener) {
        return btClassicEnabledChangedListeners.remove(listener);
    }

    public interface BluetoothClassicEnabledChangedListener {
        void onBluetoothClassicEnabledChanged(boolean enabled);
    }

}
