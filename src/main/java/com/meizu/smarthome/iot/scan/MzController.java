/*
 * Holds what one controller scan result carried: device, raw manufacturer data, signal strength
 * and the version found by the parser, and maps a couple of advertised names to model codes.
 */
package com.meizu.smarthome.iot.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/**
 * 遥控器
 */
public class MzController {
    private int rssi;
    private byte[] advData;
    private BluetoothDevice bluetoothDevice;
    private String version;

    /**
     * Stores the array reference it is given; callers see the same bytes through getAdvData.
     */
    public static MzController from(BluetoothDevice bluetoothDevice, byte[] advData, int rssi, String version) {
        MzController controller = new MzController();
        controller.bluetoothDevice = bluetoothDevice;
        controller.advData = advData;
        controller.rssi = rssi;
        controller.version = version;
        return controller;
    }

    public byte[] getAdvData() {
        return this.advData;
    }

    public BluetoothDevice getBluetoothDevice() {
        return this.bluetoothDevice;
    }

    /**
     * Two known advertised names become model codes; any other name, including null when the
     * device reports none, is returned as it is.
     */
    @SuppressLint("MissingPermission")
    public String getModel() {
        String model = this.bluetoothDevice.getName();
        //蓝牙名称映射为型号
        if ("Meizu 4k Switch".equals(model)) {
            model = "T21JE";
        }
        else if ("Welnonex T21JC".equals(model)) {
            model = "T21JC";
        }

        return model;
    }

    public int getRssi() {
        return this.rssi;
    }

    public String getVersion() {
        return this.version;
    }
}
