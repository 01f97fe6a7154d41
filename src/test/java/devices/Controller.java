// Stands in for a Bluetooth remote controller (or a test panel advertising the same way; not rebuilt:
// only what the app sees of it). Its adverts carry the company's manufacturer data: the controller
// header, then a 20-byte state block (firmware version, device type) XOR-ed with a key made from the
// fixed controller key and two key bytes of the block, checked by the block's CRC byte, as
// ControllerAdvEncrypt reads it. Over GATT it takes a firmware update on its OTA characteristic: a
// start packet, packets of 16 bytes with their index and CRC, and an end packet naming the last
// index; it checks each packet and the image's header (its own model), then restarts on the new
// version, which its adverts show from then on. A test panel (a scene panel T21K1, T3W1 or T3W2)
// advertises the same block with the command of the key held down in place of the device type.
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.espressif.blemesh.utils.ControllerAdvEncrypt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Controller extends GattDevice {
    private static final UUID OTA_SERVICE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    private static final UUID OTA_CHAR = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");
    /** Device type in the state block: M2 remote. */
    private static final int TYPE_M2 = 0x01;

    private final String mModel;
    private volatile int[] mVersion;
    private final BluetoothGattCharacteristic mOta;
    private final ByteArrayOutputStream mImage = new ByteArrayOutputStream();
    private int mNextIndex;
    private boolean mFailed;
    private volatile int mKey = -1;

    /** A controller of this model (its Bluetooth name, as the cloud's controller firmware list names it). */
    public Controller(String mac, String model, int... version) {
        super(mac, model);
        mModel = model;
        mVersion = version;
        BluetoothGattService ota = service(OTA_SERVICE);
        mOta = new BluetoothGattCharacteristic(OTA_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        ota.addCharacteristic(mOta);
        offer(ota);
    }

    /** A panel's key held down: the adverts carry its command (16 power … 25 colour temperature up). */
    public void press(int command) {
        mKey = command;
    }

    public void release() {
        mKey = -1;
    }

    public String version() {
        return mVersion[0] + "." + mVersion[1] + "." + mVersion[2];
    }

    @Override
    public List<ScanResult> adverts() {
        byte[] plain = new byte[16];
        plain[0] = (byte) mVersion[2];
        plain[1] = (byte) mVersion[1];
        plain[2] = (byte) mVersion[0];
        plain[3] = (byte) (mKey >= 0 ? mKey : TYPE_M2);
        byte k1 = 0x5A;
        byte k2 = 0x3C;
        long key = ControllerAdvEncrypt.get_key(ControllerAdvEncrypt.PRIVATE_KEY_FIXED, k1, k2);
        byte[] block = new byte[20];
        for (int w = 0; w < 4; w++) {
            int word = (plain[w * 4] & 0xff) | (plain[w * 4 + 1] & 0xff) << 8
                    | (plain[w * 4 + 2] & 0xff) << 16 | (plain[w * 4 + 3] & 0xff) << 24;
            long cipher = (word ^ key) & 0xffffffffL;
            for (int b = 0; b < 4; b++) {
                block[w * 4 + b] = (byte) (cipher >> (8 * b));
            }
        }
        block[16] = (byte) crcSick(block, 16);
        block[18] = k1;
        block[19] = k2;
        ByteBuffer data = ByteBuffer.allocate(24);
        data.put(new byte[]{0x40, 0x00, 0x00, (byte) 0xFF}).put(block);
        // The advert and its scan response (which names the model), as a scan result holds both.
        byte[] name = mModel.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(3 + 4 + 24 + 2 + name.length);
        record.put(new byte[]{2, 0x01, 0x06});
        record.put((byte) 27).put((byte) 0xFF).put((byte) 0xAB).put((byte) 0x03).put(data.array());
        record.put((byte) (1 + name.length)).put((byte) 0x09).put(name);
        return Collections.singletonList(new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -58, 0));
    }

    /** The CRC of the encrypted state block (CRC-SICK, poly 0x8005), whose low byte the block carries. */
    private static int crcSick(byte[] data, int len) {
        int crc = 0;
        int prev = 0;
        for (int i = 0; i < len; i++) {
            int ch = data[i] & 0xff;
            if ((crc & 0x8000) != 0) {
                crc = (crc << 1) ^ 0x8005;
            } else {
                crc <<= 1;
            }
            crc ^= (prev | ch);
            prev = ch << 8;
        }
        return (crc >> 8) & 0xff;
    }

    @Override
    protected void onWrite(Link link, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!OTA_CHAR.equals(characteristic.getUuid()) || value.length < 2) {
            return;
        }
        if (value[0] == 0x01 && value[1] == (byte) 0xFF && value.length == 2) {
            mImage.reset();
            mNextIndex = 0;
            mFailed = false;
        } else if (value[0] == 0x02 && value[1] == (byte) 0xFF && value.length == 6) {
            int last = (value[2] & 0xff) | (value[3] & 0xff) << 8;
            int check = (value[4] & 0xff) | (value[5] & 0xff) << 8;
            if (!mFailed && last == mNextIndex - 1 && ((~last) & 0xffff) == check) {
                restartWith(mImage.toByteArray());
            }
        } else if (value.length == 20) {
            int index = (value[0] & 0xff) | (value[1] & 0xff) << 8;
            int crc = (value[18] & 0xff) | (value[19] & 0xff) << 8;
            if (index != mNextIndex || crc != crc16(value, 18)) {
                mFailed = true;
                return;
            }
            mImage.write(value, 2, 16);
            mNextIndex++;
        }
    }

    /** The image is taken if its header names this model; the controller then runs its version. */
    private void restartWith(byte[] image) {
        String head = new String(image, 0, Math.min(64, image.length), StandardCharsets.US_ASCII).split("\n")[0];
        String[] parts = head.split(" ");
        if (parts.length >= 3 && "MZFW".equals(parts[0]) && mModel.equals(parts[1])) {
            String[] numbers = parts[2].split("\\.");
            mVersion = new int[]{Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1]), Integer.parseInt(numbers[2])};
        }
    }

    /** CRC-16 (0xA001 reflected, initial 0xFFFF) over a packet's index and data. */
    private static int crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc & 0xFFFF;
    }
}
