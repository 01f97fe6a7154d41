/*
 * Drives a firmware update from GATT write callbacks. startOta writes the start packet. Each
 * successful onCharacteristicWrite on the OTA characteristic then calls sendNext, which writes the
 * next data packet and updates progress. After the last data packet, the next callback writes the
 * end packet. Success is reported when the end packet's write completes, or on a disconnect after
 * it was sent. Failure is reported when a write cannot be queued, when a write returns an error
 * status, or on a disconnect before the end packet. mOtaRunning limits the handling of write and
 * disconnect events to a running update.
 */
package com.meizu.smarthome.telink.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.meizu.smarthome.ble.connect.BleConnectDevice;
import com.meizu.smarthome.ble.connect.BleConnectionPool;
import com.meizu.smarthome.util.LogUtil;

import java.util.List;
import java.util.UUID;

/**
 * A Telink controller being updated over the air. It is added as a GATT callback to the
 * connection and writes the firmware to the OTA characteristic: a start packet (FF01), then
 * packets of [index LE16][16 data bytes, padded with FF][CRC16 LE], then an end packet
 * (FF02, last index and its complement). Each packet waits for the previous write.
 * OTA states: 0 failed, 1 succeeded, 2 in progress (progress changed).
 */
@SuppressLint("MissingPermission")
public class Device extends BluetoothGattCallback {
    private static final String TAG = "IOT_TeLinkDevice";

    public static final UUID CHARACTERISTIC_UUID_WRITE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");

    public static final int STATE_FAILURE = 0;
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_PROGRESS = 2;

    /**
     * With the 2-byte index and the 2-byte CRC, every data packet is 20 bytes.
     */
    private static final int PACKET_DATA_SIZE = 16;

    public interface DeviceStateCallback {
        void onConnected(Device device);

        void onDisconnected(Device device);

        void onServicesDiscovered(Device device, List<BluetoothGattService> gattServices);

        void onOtaStateChanged(Device device, int state);
    }

    /** The service holding CHARACTERISTIC_UUID_WRITE, set by the caller once services are known. */
    public UUID SERVICE_UUID;

    private final BluetoothDevice mDevice;
    private final byte[] mAdvData;
    private final int mRssi;
    private BluetoothGatt mGatt;
    private DeviceStateCallback mCallback;

    private byte[] mFirmware;
    private int mPacketCount;
    /**
     * Index of the next data packet to write; it equals mPacketCount once all data packets are
     * out.
     */
    private int mNextPacket;
    private int mProgress;
    private boolean mOtaRunning;
    /**
     * Set once the end packet is written, so that a later write callback or a disconnect counts as
     * success.
     */
    private boolean mEndSent;

    public Device(BluetoothDevice device, byte[] advData, int rssi) {
        mDevice = device;
        mAdvData = advData;
        mRssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public byte[] getAdvData() {
        return mAdvData;
    }

    public int getRssi() {
        return mRssi;
    }

    /** The connection's gatt: the one seen in a callback, else the pooled connection's. */
    public BluetoothGatt getGatt() {
        // Filled lazily from the connection pool and then kept; callbacks overwrite it with their
        // gatt.
        if (mGatt == null && mDevice != null) {
            BleConnectDevice pooled = BleConnectionPool.find(mDevice.getAddress());
            if (pooled != null) {
                mGatt = pooled.getGatt();
            }
        }
        return mGatt;
    }

    public void setDeviceStateCallback(DeviceStateCallback callback) {
        mCallback = callback;
    }

    /** Percent of the firmware packets written. */
    public int getOtaProgress() {
        return mProgress;
    }

    public void startOta(byte[] firmware) {
        mFirmware = firmware;
        // Ceiling division: 100 bytes gives (100 + 15) / 16 = 7 packets, and the last one holds 4
        // bytes plus 12 padding bytes. Zero-length firmware gives 0 packets, so the end packet
        // follows the start packet directly.
        mPacketCount = (firmware.length + PACKET_DATA_SIZE - 1) / PACKET_DATA_SIZE;
        mNextPacket = 0;
        mProgress = 0;
        mEndSent = false;
        mOtaRunning = true;
        LogUtil.i(TAG, "startOta, packets: " + mPacketCount);
        // If the write cannot be queued, failure is reported at once, and no write callback will
        // arrive to continue.
        if (!write(new byte[]{0x01, (byte) 0xFF})) {
            onOtaFailed();
        }
    }

    private boolean write(byte[] value) {
        BluetoothGatt gatt = getGatt();
        // With no gatt or no SERVICE_UUID, nothing is written and the caller treats the write as
        // failed.
        if (gatt == null || SERVICE_UUID == null) {
            return false;
        }
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID_WRITE);
        if (c == null) {
            return false;
        }
        // The default write type asks for a response, so every write ends in
        // onCharacteristicWrite, which sends the next packet.
        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        c.setValue(value);
        return gatt.writeCharacteristic(c);
    }

    private byte[] packet(int index) {
        byte[] p = new byte[PACKET_DATA_SIZE + 4];
        // Little-endian index. Indices above 65535 wrap in these two bytes.
        p[0] = (byte) index;
        p[1] = (byte) (index >> 8);
        int offset = index * PACKET_DATA_SIZE;
        for (int i = 0; i < PACKET_DATA_SIZE; i++) {
            p[2 + i] = offset + i < mFirmware.length ? mFirmware[offset + i] : (byte) 0xFF;
        }
        // The CRC covers the first 18 bytes (index and data) and is stored low byte first.
        int crc = crc16(p, PACKET_DATA_SIZE + 2);
        p[PACKET_DATA_SIZE + 2] = (byte) crc;
        p[PACKET_DATA_SIZE + 3] = (byte) (crc >> 8);
        return p;
    }

    private void sendNext() {
        boolean ok;
        if (mNextPacket < mPacketCount) {
            ok = write(packet(mNextPacket));
            // The index advances even when the write fails; onOtaFailed then ends the update.
            mNextPacket++;
            // With 7 packets, the first write gives 1 * 100 / 7 = 14 and the seventh gives 100.
            // Listeners are told only when the integer percent changes.
            int progress = mNextPacket * 100 / mPacketCount;
            if (progress != mProgress) {
                mProgress = progress;
                notifyState(STATE_PROGRESS);
            }
        } else {
            int last = mPacketCount - 1;
            mEndSent = true;
            // With 7 packets, last is 6 and the packet is 02 FF 06 00 F9 FF, because ~6 is
            // 0xFFFFFFF9.
            ok = write(new byte[]{0x02, (byte) 0xFF, (byte) last, (byte) (last >> 8),
                    (byte) ~last, (byte) (~last >> 8)});
        }
        if (!ok) {
            onOtaFailed();
        }
    }

    private void onOtaFailed() {
        mOtaRunning = false;
        notifyState(STATE_FAILURE);
    }

    private void notifyState(int state) {
        DeviceStateCallback cb = mCallback;
        if (cb != null) {
            cb.onOtaStateChanged(this, state);
        }
    }

    /** CRC-16 (polynomial 0xA001 reflected, initial 0xFFFF) over the index and data bytes. */
    private static int crc16(byte[] data, int len) {
        // Reflected CRC-16: each byte is XORed into the low bits, then 8 shift steps follow, each
        // XORing 0xA001 when the dropped bit was 1.
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc & 0xFFFF;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // The gatt from the callback replaces any gatt taken from the pool.
        mGatt = gatt;
        DeviceStateCallback cb = mCallback;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (cb != null) {
                cb.onConnected(this);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (mOtaRunning) {
                // The controller restarts once the end packet is taken.
                mOtaRunning = false;
                notifyState(mEndSent ? STATE_SUCCESS : STATE_FAILURE);
            }
            if (cb != null) {
                cb.onDisconnected(this);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        mGatt = gatt;
        DeviceStateCallback cb = mCallback;
        // Listeners hear about discovery only when it succeeded.
        if (cb != null && status == BluetoothGatt.GATT_SUCCESS) {
            cb.onServicesDiscovered(this, gatt.getServices());
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Writes to other characteristics, and writes that arrive when no update is running, are
        // ignored.
        if (!mOtaRunning || !CHARACTERISTIC_UUID_WRITE.equals(characteristic.getUuid())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            onOtaFailed();
        } else if (mEndSent) {
            // Cleared before notifying, so a disconnect that follows does not report the result a
            // second time.
            mOtaRunning = false;
            notifyState(STATE_SUCCESS);
        } else {
            sendNext();
        }
    }
}
