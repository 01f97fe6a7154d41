/*
 * Receives scan results; only onTimeout must be implemented and the other methods default to doing
 * nothing, so an implementer overrides just the result kinds its scan produces.
 */
package com.meizu.smarthome.iot.common;

import android.bluetooth.BluetoothDevice;

import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.iot.scan.MzController;

import java.util.List;

public interface IMzScanCallback {

    /**
     * 扫描到设备回调
     */
    default void onDeviceFound(MzBleDevice device) {
    }

    /**
     * MZ控制器设备
     */
    default void onControllerFound(MzController controller) {
    }

    /**
     * 扫描超时，自动停止
     */
    void onTimeout();

    /**
     * 扫描到的联网Mz设备
     *
     * @param list 扫描到的联网设备
     */
    default void onProvisionedDevicesFound(List<BluetoothDevice> list, boolean isTimeout) {
    }
}
