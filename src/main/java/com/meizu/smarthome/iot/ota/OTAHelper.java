/*
 * Runs a firmware update over the device's GATT link on one background HandlerThread, which is
 * created on first use and kept for later calls. The image file is read whole into memory. A
 * GattConnection is attached to the device's GATT callbacks, and a GattOtaController sends the
 * bytes and reports steps that are forwarded to the listener. The connection and controller are
 * static, so a new startOTA replaces the previous ones and stopOTA acts on the latest.
 */
package com.meizu.smarthome.iot.ota;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.WorkerThread;

import com.espressif.blemesh.ota.GattConnection;
import com.espressif.blemesh.ota.GattOtaController;
import com.meizu.smarthome.ble.connect.BleConnectDevice;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.iot.common.OtaListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OTAHelper {
    private static HandlerThread sOTAHandlerThread;
    private static Handler sOTAHandler;
    private static GattConnection sGattConnection;
    private static GattOtaController sGattOtaController;

    @WorkerThread
    public static void startOTA(BleConnectDevice device, String path, OtaListener listener){
        if(sOTAHandlerThread == null){
            sOTAHandlerThread = new HandlerThread("gatt_ota_thread");
            sOTAHandlerThread.start();
        }
        if(sOTAHandler == null) sOTAHandler = new Handler(sOTAHandlerThread.getLooper());

        // The file read and the start of the transfer run on the OTA thread, so the caller returns
        // at once.
        sOTAHandler.post(() -> {
            try {
                InputStream is = new FileInputStream(path);
                byte[] bytes = new byte[is.available()];
                is.read(bytes);
                is.close();

                sGattConnection = new GattConnection(MzIot.getContext(), device.getGatt(), sOTAHandlerThread);
                // Registering the connection lets it receive the device's GATT events during the
                // transfer.
                device.addGattCallback(sGattConnection);

                sGattOtaController = new GattOtaController(sGattConnection, sOTAHandlerThread);
                // step 0: failed, 1: finished, 2: progress update
                sGattOtaController.setCallback(step -> {
                    switch (step){
                        case 0:
                            if(listener != null) listener.onOtaComplete(false, "");
                            break;
                        case 1:
                            if(listener != null) listener.onOtaComplete(true, "");
                            break;
                        case 2:
                            if(listener != null) listener.onOtaProgress(sGattOtaController.getOtaProgress());
                            break;
                    }
                });
                sGattOtaController.begin(bytes);
            } catch (IOException e) {
                e.printStackTrace();
                // A file that cannot be read is reported as a failed update with an empty message.
                if(listener != null) listener.onOtaComplete(false, "");
            }
        });
    }

    public static void stopOTA(){
        if(sGattConnection != null){
            sGattConnection.disconnect();
        }
        if(sGattOtaController != null) sGattOtaController.setCallback(null);
    }
}
