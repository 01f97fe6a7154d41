/*
 * Forwards Bluetooth adapter on/off broadcasts to the listeners in BluetoothUtil.sListenerCache:
 * STATE_OFF calls onStateChange(false) and STATE_ON calls onStateChange(true) on each non-null
 * listener. Intermediate states and other actions do nothing.
 */
package com.meizu.smarthome.ble.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.smarthome.ble.util.BluetoothUtil;
import com.meizu.smarthome.util.LogUtil;

public class BluetoothStateBroadcastReceive extends BroadcastReceiver {

    private static final String TAG = "BLE_BluetoothStateBroadcast";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // A missing extra yields 0, which matches neither case, so nothing is dispatched.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (blueState) {
                    case BluetoothAdapter.STATE_OFF:
                        LogUtil.i(TAG, "蓝牙已关闭");
                        // Listeners run on the thread that delivers onReceive, in the map's
                        // iteration order.
                        BluetoothUtil.sListenerCache.values().forEach(listener -> {
                            if (listener != null) {
                                listener.onStateChange(false);
                            }
                        });
                        break;
                    case BluetoothAdapter.STATE_ON:
                        LogUtil.i(TAG, "蓝牙已开启");
                        BluetoothUtil.sListenerCache.values().forEach(listener -> {
                            if (listener != null) {
                                listener.onStateChange(true);
                            }
                        });
                        break;
                }
                break;
        }
    }
}
