// Stand-in for com.espressif.blemesh.ota.GattOtaController of the Espressif BLE-mesh library: sends a
// firmware image over the ESP BLE OTA service (0x8018): a start command with the image size on the command
// characteristic (0x8022), then 4 KiB sectors in packets [sector index LE16][sequence][data] on the firmware
// characteristic (0x8020), the last packet of each sector (sequence 0xFF) ending with the sector's CRC16;
// each sector waits for the device's acknowledgement; a stop command ends the transfer.
// Callback steps: 0 failed, 1 finished, 2 progress changed.
package com.espressif.blemesh.ota;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

import java.util.UUID;

public class GattOtaController implements GattConnection.Listener {
    private static final String TAG = "GattOtaController";

    public interface Callback {
        void onStep(int step);
    }

    private static final UUID SERVICE = uuid16(0x8018);
    private static final UUID CHAR_FIRMWARE = uuid16(0x8020);
    private static final UUID CHAR_COMMAND = uuid16(0x8022);
    private static final int SECTOR_SIZE = 4096;
    private static final int PACKET_DATA = 200;
    private static final int CMD_START = 0x0001;
    private static final int CMD_STOP = 0x0002;
    private static final int TIMEOUT_MS = 10_000;

    private final GattConnection mConnection;
    private final Handler mHandler;
    private volatile Callback mCallback;
    private byte[] mFirmware;
    private int mSector;
    private int mOffsetInSector;
    private int mProgress;
    private boolean mStopSent;
    private boolean mDone;
    private final Runnable mTimeout = () -> finish(false);

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    public GattOtaController(GattConnection connection, HandlerThread thread) {
        mConnection = connection;
        mHandler = new Handler(thread.getLooper());
        connection.setListener(this);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /** Percent of the image acknowledged so far. */
    public int getOtaProgress() {
        return mProgress;
    }

    public void begin(byte[] firmware) {
        mHandler.post(() -> {
            mFirmware = firmware;
            mSector = 0;
            mOffsetInSector = 0;
            mProgress = 0;
            mStopSent = false;
            mDone = false;
            BluetoothGattCharacteristic fw = mConnection.getCharacteristic(SERVICE, CHAR_FIRMWARE);
            BluetoothGattCharacteristic cmd = mConnection.getCharacteristic(SERVICE, CHAR_COMMAND);
            if (firmware == null || firmware.length == 0 || fw == null || cmd == null) {
                Log.w(TAG, "ota service or firmware missing");
                finish(false);
                return;
            }
            mConnection.enableNotification(fw);
            // The start command is sent once the notification descriptor is written (onWrite).
            armTimeout();
        });
    }

    private void armTimeout() {
        mHandler.removeCallbacks(mTimeout);
        mHandler.postDelayed(mTimeout, TIMEOUT_MS);
    }

    private void sendCommand(int id, byte[] payload) {
        byte[] body = new byte[18];
        byte[] head = DataUtil.mergeBytes(MeshUtils.longToLittleEndianBytes(id, 2), payload);
        System.arraycopy(head, 0, body, 0, Math.min(head.length, 18));
        byte[] cmd = DataUtil.mergeBytes(body, MeshUtils.longToLittleEndianBytes(crc16(body, body.length), 2));
        if (!mConnection.write(mConnection.getCharacteristic(SERVICE, CHAR_COMMAND), cmd)) {
            finish(false);
        }
    }

    private void sendNextPacket() {
        int sectorStart = mSector * SECTOR_SIZE;
        int sectorLen = Math.min(SECTOR_SIZE, mFirmware.length - sectorStart);
        int len = Math.min(PACKET_DATA, sectorLen - mOffsetInSector);
        boolean last = mOffsetInSector + len >= sectorLen;
        int seq = last ? 0xFF : mOffsetInSector / PACKET_DATA;
        byte[] data = DataUtil.subBytes(mFirmware, sectorStart + mOffsetInSector, len);
        byte[] packet = DataUtil.mergeBytes(MeshUtils.longToLittleEndianBytes(mSector, 2), new byte[]{(byte) seq}, data);
        if (last) {
            byte[] sector = DataUtil.subBytes(mFirmware, sectorStart, sectorLen);
            packet = DataUtil.mergeBytes(packet, MeshUtils.longToLittleEndianBytes(crc16(sector, sectorLen), 2));
        }
        mOffsetInSector += len;
        armTimeout();
        if (!mConnection.write(mConnection.getCharacteristic(SERVICE, CHAR_FIRMWARE), packet)) {
            finish(false);
        }
    }

    @Override
    public void onWrite(UUID characteristic, int status) {
        if (mDone || mFirmware == null) {
            return;
        }
        if (status != 0) {
            finish(false);
            return;
        }
        if (CHAR_FIRMWARE.equals(characteristic)) {
            if (mOffsetInSector == 0 && mSector == 0 && !mStopSent) {
                // Notification enabled: start.
                sendCommand(CMD_START, MeshUtils.longToLittleEndianBytes(mFirmware.length, 4));
            } else if (mOffsetInSector < Math.min(SECTOR_SIZE, mFirmware.length - mSector * SECTOR_SIZE)) {
                sendNextPacket();
            }
            // After the last packet of a sector the device's acknowledgement is awaited.
        } else if (CHAR_COMMAND.equals(characteristic) && !mStopSent) {
            sendNextPacket();
        }
    }

    @Override
    public void onNotify(UUID characteristic, byte[] value) {
        if (mDone || mFirmware == null || value == null || value.length < 4) {
            return;
        }
        if (CHAR_FIRMWARE.equals(characteristic)) {
            int index = (int) MeshUtils.littleEndianBytesToLong(DataUtil.subBytes(value, 0, 2));
            int status = (int) MeshUtils.littleEndianBytesToLong(DataUtil.subBytes(value, 2, 2));
            if (index != mSector || status != 0) {
                finish(false);
                return;
            }
            mSector++;
            mOffsetInSector = 0;
            int sent = Math.min(mFirmware.length, mSector * SECTOR_SIZE);
            mProgress = (int) (sent * 100L / mFirmware.length);
            notifyStep(2);
            if (sent >= mFirmware.length) {
                mStopSent = true;
                sendCommand(CMD_STOP, new byte[0]);
                armTimeout();
            } else {
                sendNextPacket();
            }
        } else if (CHAR_COMMAND.equals(characteristic) && mStopSent) {
            int status = (int) MeshUtils.littleEndianBytesToLong(DataUtil.subBytes(value, 2, 2));
            finish(status == 0);
        }
    }

    @Override
    public void onDisconnected() {
        if (!mDone) {
            finish(false);
        }
    }

    private void finish(boolean success) {
        if (mDone) {
            return;
        }
        mDone = true;
        mHandler.removeCallbacks(mTimeout);
        notifyStep(success ? 1 : 0);
    }

    private void notifyStep(int step) {
        Callback cb = mCallback;
        if (cb != null) {
            cb.onStep(step);
        }
    }

    /** CRC-16/CCITT (polynomial 0x1021, initial 0). */
    private static int crc16(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }
}
