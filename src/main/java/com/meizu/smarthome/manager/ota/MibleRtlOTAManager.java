/*
 * Singleton GattOTAManager that hands BLE firmware upgrades to MiBleOTAHelper, initialising that
 * helper with the application context when the instance is created.
 */
package com.meizu.smarthome.manager.ota;

import android.annotation.SuppressLint;

import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.ble.connect.BleConnectDevice;
import com.meizu.smarthome.iot.common.OtaListener;
import com.meizu.smarthome.util.LogUtil;

@SuppressLint("LogNotTimber")
public class MibleRtlOTAManager extends GattOTAManager {
    private static final String TAG = "SM_MibleOTAManager";

    private static class InstanceHolder {
        private static final MibleRtlOTAManager instance = new MibleRtlOTAManager();
    }

    public static MibleRtlOTAManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Only a dfuMode of 2 selects this manager; any other value returns false.
     */
    public static boolean isRtlBleDevice(int dfuMode) {
        return dfuMode == 2;
    }

    @Override
    protected void startOta(BleConnectDevice connectDevice, String otaFile, OtaListener otaListener) {
        LogUtil.i(TAG, "startOta");
        // The Bluetooth device is taken from the connection's GATT, so the connection has to hold
        // one.
        MiBleOTAHelper.startOTA(connectDevice.getGatt().getDevice(), otaFile, otaListener);
    }

    private MibleRtlOTAManager() {
        MiBleOTAHelper.init(SmartHomeApp.getApp());
    }
}
