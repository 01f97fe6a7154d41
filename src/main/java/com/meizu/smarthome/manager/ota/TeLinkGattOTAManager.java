/*
 * Plugs the TeLink transfer into GattOTAManager as a lazily created singleton: startOta, the only
 * override, logs and passes the connected device, firmware file path and listener straight to
 * MzIot.startOTA.
 */
package com.meizu.smarthome.manager.ota;

import android.annotation.SuppressLint;

import com.meizu.smarthome.ble.connect.BleConnectDevice;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.iot.common.OtaListener;
import com.meizu.smarthome.util.LogUtil;

/**
 * TeLink GATT 蓝牙设备的 OTA 管理器。
 */
@SuppressLint("LogNotTimber")
public class TeLinkGattOTAManager extends GattOTAManager {
    private static final String TAG = "SM_TeLinkGattOTAManager";

    public static TeLinkGattOTAManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final TeLinkGattOTAManager instance = new TeLinkGattOTAManager();
    }

    @Override
    protected void startOta(BleConnectDevice device, String filePath, OtaListener iOtaListener) {
        LogUtil.i(TAG, "startOta");
        MzIot.startOTA(device, filePath, iOtaListener);
    }
}
