/*
 * Filters BLE scan results and passes decrypted payloads to a listener. A result must have a name
 * containing one of the configured type strings and manufacturer data for the given id that is
 * exactly 24 bytes long. Its first 4 bytes must also equal one of two type constants. The
 * remaining 20 bytes go through ControllerAdvEncrypt.decrypt, and delivery is throttled to at most
 * one result per HANDLE_TIME ms across all devices. init must run before startScanner, because the
 * name filter iterates deviceType.
 */
package com.espressif.blemesh.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;
import android.text.TextUtils;

import com.meizu.smarthome.util.LogUtil;

public class BleAdvScanner {
    private static final int BLE_ADV_TYPE = 0xFF000040;
    private static final int BLE_ADV_TYPE_MI = 0xFF000050;
    /**
     * Minimum gap in milliseconds between two deliveries to the listener.
     */
    public static final int HANDLE_TIME = 500;
    public static final String TAG = "BleAdvScanner";

    IBleAdvDataListener listener;
    String[] deviceType;

    /**
     * elapsedRealtime value before which accepted results are dropped. It is shared by every
     * device, not tracked per device.
     */
    private long targetTime;

    /**
     * Substring match, so any configured entry found anywhere in the name passes.
     */
    private boolean isValidName(String name) {
        for (String str : deviceType) {
            if (name.contains(str)) {
                return true;
            }
        }
        return false;
    }

    public void init(IBleAdvDataListener listener, String[] type) {
        this.listener = listener;
        deviceType = type;
    }

    public void startScanner() {
        EspBleUtils.startScanBle(mScanListener);
    }

    private final EspBleUtils.ScanListener mScanListener = new EspBleUtils.ScanListener() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord, ScanResult scanResult) {
            try {
                ScanRecord scanRecord1 = scanResult.getScanRecord();
                // Results without a scan record or a device name are dropped before any parsing.
                if ((scanRecord1 == null || TextUtils.isEmpty(scanRecord1.getDeviceName()))
                        || !isValidName(scanRecord1.getDeviceName())) {
                    return;
                }

                byte[] manufacturerData = scanRecord1.getManufacturerSpecificData(0x3AB);
                if (manufacturerData == null) {
                    return;
                }

                String deviceName = scanRecord1.getDeviceName();
                int size = manufacturerData.length;//length must be 24

                LogUtil.i(TAG, "onScanResult device:" + deviceName + ",adv:" +
                        HexUtil.byteArrToHex(manufacturerData));
                // Records of any other length are logged and skipped before the type and payload
                // are read.
                if (size != 24) {
                    LogUtil.w(TAG, "size != 24, is " + size);
                    return;
                }

                int vendorType = DataUtil.byteArrayToInt(DataUtil.subBytes(manufacturerData, 0, 4), 0);
                if (vendorType == BLE_ADV_TYPE || vendorType == BLE_ADV_TYPE_MI) {
                    // Bytes 4..23 give 20 bytes, a multiple of 4 as decrypt requires, with the
                    // last 4 bytes acting as its trailer.
                    byte[] needDecData = DataUtil.subBytes(manufacturerData, 4);
                    // decData is null when decrypt's length or checksum test fails, and that null
                    // is still passed to the listener.
                    byte[] decData = ControllerAdvEncrypt.decrypt(needDecData, needDecData.length, ControllerAdvEncrypt.PRIVATE_KEY_FIXED);
                    LogUtil.i(TAG, "decData: " + HexUtil.byteArrToHex(decData) + "  rssi = " + scanResult.getRssi());


                    // The clock is monotonic, so wall-clock changes do not affect the throttle.
                    // targetTime moves forward only when a result gets through.
                    long currenTime = SystemClock.elapsedRealtime();
                    if (targetTime > currenTime) {
                        return;
                    }
                    targetTime = currenTime + HANDLE_TIME;
                    // The field is read once, so the null check and the call use the same listener
                    // reference.
                    IBleAdvDataListener handleListener = listener;
                    if (handleListener != null) {
                        handleListener.onHandleData(decData, scanResult);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, e);
                e.printStackTrace();
            }
        }
    };

    /**
     * Must pass the same listener instance that startScanner registered.
     */
    public void stopScanner() {
        EspBleUtils.stopScanBle(mScanListener);
    }

}
