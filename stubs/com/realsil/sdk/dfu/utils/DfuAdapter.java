/*
 * Stand-in for the Realtek Bluetooth firmware-update (DFU) library, used only by
 * manager/ota/MiBleOTAHelper. A procedure opens its own GATT connection to the configured address
 * and sends the image over the Realtek DFU service (00006287-3c17-d293-8e48-14fe2e4da212): the control
 * point (00006487-...) takes START_DFU [0x01][image size LE32][CRC16 LE16], VALID_FW [0x03] and
 * ACTIVE_IMAGE_RESET [0x04], and answers the first two by notification [0x10][opcode][status, 1 is
 * success]; the image goes to the data characteristic (00006387-...) in 240-byte writes in between.
 * The device restarts into the new image after ACTIVE_IMAGE_RESET. States, process states, progress
 * and errors go to the registered callback on the main thread.
 */
package com.realsil.sdk.dfu.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Drives one firmware image over a GATT connection. startOtaProcedure posts an error for a bad
 * address, an unreadable file or Bluetooth that is off; otherwise it sets mBusy and connects with
 * a Procedure callback. Procedure steps through connecting, service discovery, enabling
 * notifications on the control point, START_DFU, data writes that each post progress, VALID_FW and
 * ACTIVE_IMAGE_RESET, and it treats the disconnect after that reset as success. finish reports at
 * most once per procedure, clears mBusy and closes the connection. abort clears mBusy and
 * disconnects, and close posts STATE_CLOSED before dropping the connection and the callback.
 */
public abstract class DfuAdapter {
    // Adapter states passed to onStateChanged.
    public static final int STATE_INIT_OK = 258;
    public static final int STATE_PREPARED = 527;
    public static final int STATE_DISCONNECTED = 4097;
    public static final int STATE_CLOSED = 4098;
    // Process states passed to onProcessStateChanged.
    public static final int PROCESS_STARTED = 514;
    public static final int PROCESS_TRANSFERRING = 521;
    public static final int PROCESS_COMPLETED = 524;
    // Error types and codes passed to onError.
    public static final int ERROR_TYPE_CONFIG = 1;
    public static final int ERROR_TYPE_CONNECTION = 2;
    public static final int ERROR_TYPE_DEVICE = 3;
    public static final int ERROR_FILE_NOT_FOUND = 4097;
    public static final int ERROR_INVALID_ADDRESS = 4098;
    public static final int ERROR_NO_TRANSPORT = 4099;
    public static final int ERROR_NO_DFU_SERVICE = 4100;
    public static final int ERROR_REJECTED = 4101;

    static final UUID DFU_SERVICE = UUID.fromString("00006287-3c17-d293-8e48-14fe2e4da212");
    static final UUID DFU_DATA = UUID.fromString("00006387-3c17-d293-8e48-14fe2e4da212");
    static final UUID DFU_CONTROL = UUID.fromString("00006487-3c17-d293-8e48-14fe2e4da212");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int OP_START_DFU = 0x01;
    private static final int OP_VALID_FW = 0x03;
    private static final int OP_ACTIVE_RESET = 0x04;
    private static final int CHUNK = 240;

    /** Receives the adapter's reports; every method has an empty default. */
    public abstract static class DfuHelperCallback {
        public void onStateChanged(int state) {
        }

        public void onError(int type, int code) {
        }

        public void onProcessStateChanged(int state) {
        }

        public void onProgressChanged(DfuProgressInfo progressInfo) {
        }
    }

    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());
    protected DfuHelperCallback mCallback;
    protected OtaDeviceInfo mOtaDeviceInfo;
    private volatile boolean mBusy;
    private volatile BluetoothGatt mGatt;

    /** The context connections are opened with. */
    protected abstract Context context();

    /** Registers the callback and reports STATE_INIT_OK on the main thread. */
    public boolean initialize(DfuHelperCallback callback) {
        mCallback = callback;
        postState(STATE_INIT_OK);
        return true;
    }

    /**
     * Checks the configuration, then connects to the device and sends the image (see the top of
     * this file). Returns false for a missing config or while a procedure runs.
     */
    public boolean startOtaProcedure(DfuConfig config, OtaDeviceInfo deviceInfo, boolean active) {
        if (config == null || mBusy) {
            return false;
        }
        String address = config.getAddress();
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            postError(ERROR_TYPE_CONFIG, ERROR_INVALID_ADDRESS);
            return true;
        }
        File file = config.getFilePath() == null ? null : new File(config.getFilePath());
        byte[] image;
        try {
            image = file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            image = null;
        }
        if (image == null) {
            postError(ERROR_TYPE_CONFIG, ERROR_FILE_NOT_FOUND);
            return true;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            postError(ERROR_TYPE_CONNECTION, ERROR_NO_TRANSPORT);
            return true;
        }
        mBusy = true;
        mOtaDeviceInfo = new OtaDeviceInfo(address);
        mGatt = adapter.getRemoteDevice(address).connectGatt(context(), false, new Procedure(image));
        return true;
    }

    /** One image sent over one connection. */
    private final class Procedure extends BluetoothGattCallback {
        private final byte[] mImage;
        private int mSent;
        private boolean mDone;
        private boolean mResetSent;

        Procedure(byte[] image) {
            mImage = image;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (mResetSent) {
                    finish(gatt, true, 0, 0);
                } else {
                    finish(gatt, false, ERROR_TYPE_CONNECTION, ERROR_NO_TRANSPORT);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(DFU_SERVICE);
            BluetoothGattCharacteristic control = service == null ? null : service.getCharacteristic(DFU_CONTROL);
            if (control == null || service.getCharacteristic(DFU_DATA) == null) {
                finish(gatt, false, ERROR_TYPE_CONNECTION, ERROR_NO_DFU_SERVICE);
                return;
            }
            gatt.setCharacteristicNotification(control, true);
            BluetoothGattDescriptor ccc = control.getDescriptor(CCC);
            ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(ccc);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            postState(STATE_PREPARED);
            postProcess(PROCESS_STARTED);
            int crc = crc16(mImage);
            control(gatt, new byte[]{OP_START_DFU, (byte) mImage.length, (byte) (mImage.length >> 8),
                    (byte) (mImage.length >> 16), (byte) (mImage.length >> 24), (byte) crc, (byte) (crc >> 8)});
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (!DFU_CONTROL.equals(characteristic.getUuid()) || value.length < 3 || value[0] != 0x10) {
                return;
            }
            if (value[2] != 0x01) {
                finish(gatt, false, ERROR_TYPE_DEVICE, ERROR_REJECTED);
            } else if (value[1] == OP_START_DFU) {
                postProcess(PROCESS_TRANSFERRING);
                sendNext(gatt);
            } else if (value[1] == OP_VALID_FW) {
                mResetSent = true;
                control(gatt, new byte[]{OP_ACTIVE_RESET});
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                finish(gatt, false, ERROR_TYPE_CONNECTION, ERROR_NO_TRANSPORT);
            } else if (DFU_DATA.equals(characteristic.getUuid())) {
                postProgress(new DfuProgressInfo(mSent, mImage.length));
                if (mSent < mImage.length) {
                    sendNext(gatt);
                } else {
                    control(gatt, new byte[]{OP_VALID_FW});
                }
            }
        }

        private void sendNext(BluetoothGatt gatt) {
            int len = Math.min(CHUNK, mImage.length - mSent);
            BluetoothGattCharacteristic data = gatt.getService(DFU_SERVICE).getCharacteristic(DFU_DATA);
            data.setValue(Arrays.copyOfRange(mImage, mSent, mSent + len));
            mSent += len;
            gatt.writeCharacteristic(data);
        }

        private void control(BluetoothGatt gatt, byte[] value) {
            BluetoothGattCharacteristic c = gatt.getService(DFU_SERVICE).getCharacteristic(DFU_CONTROL);
            c.setValue(value);
            gatt.writeCharacteristic(c);
        }

        private synchronized void finish(BluetoothGatt gatt, boolean success, int errorType, int errorCode) {
            if (mDone) {
                return;
            }
            mDone = true;
            mBusy = false;
            if (success) {
                postProcess(PROCESS_COMPLETED);
            } else {
                postError(errorType, errorCode);
            }
            gatt.close();
            postState(STATE_DISCONNECTED);
        }
    }

    /** CRC-16/CCITT (polynomial 0x1021, initial 0) of the whole image. */
    static int crc16(byte[] data) {
        int crc = 0;
        for (byte d : data) {
            crc ^= (d & 0xff) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    public OtaDeviceInfo getOtaDeviceInfo() {
        return mOtaDeviceInfo;
    }

    /** Work modes the connected device supports; none without a device. */
    public List<Integer> getSupportedModes() {
        return new ArrayList<>();
    }

    public void abort() {
        mBusy = false;
        BluetoothGatt gatt = mGatt;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void close() {
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        if (gatt != null) {
            gatt.close();
        }
        mOtaDeviceInfo = null;
        postState(STATE_CLOSED);
        mCallback = null;
    }

    protected void postState(int state) {
        DfuHelperCallback cb = mCallback;
        if (cb != null) mMainHandler.post(() -> cb.onStateChanged(state));
    }

    protected void postProcess(int state) {
        DfuHelperCallback cb = mCallback;
        if (cb != null) mMainHandler.post(() -> cb.onProcessStateChanged(state));
    }

    protected void postProgress(DfuProgressInfo info) {
        DfuHelperCallback cb = mCallback;
        if (cb != null) mMainHandler.post(() -> cb.onProgressChanged(info));
    }

    protected void postError(int type, int code) {
        DfuHelperCallback cb = mCallback;
        if (cb != null) mMainHandler.post(() -> cb.onError(type, code));
    }
}
