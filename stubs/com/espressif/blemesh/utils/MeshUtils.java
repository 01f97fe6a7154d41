// Stand-in for com.espressif.blemesh.utils.MeshUtils of the Espressif BLE-mesh library, written from the
// calls in this project: number/byte conversions, keys from hex strings and mesh advertising data.
package com.espressif.blemesh.utils;

public class MeshUtils {

    private static final int UUID_MESH_PROVISIONING = 0x1827;

    public static byte[] longToBigEndianBytes(long value, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (value >> (8 * (length - 1 - i)));
        }
        return result;
    }

    public static byte[] longToLittleEndianBytes(long value, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (value >> (8 * i));
        }
        return result;
    }

    public static long bigEndianBytesToLong(byte[] data) {
        long result = 0;
        for (byte b : data) {
            result = (result << 8) | (b & 0xff);
        }
        return result;
    }

    public static long littleEndianBytesToLong(byte[] data) {
        long result = 0;
        for (int i = data.length - 1; i >= 0; i--) {
            result = (result << 8) | (data[i] & 0xff);
        }
        return result;
    }

    /** A mesh address as two bytes, least significant first. */
    public static byte[] addressLongToLittleEndianBytes(long address) {
        return longToLittleEndianBytes(address, 2);
    }

    /** A 128-bit key from its hex text; a missing or malformed key gives 16 zero bytes. */
    public static byte[] generateKeyByte(String hexKey) {
        byte[] key = new byte[16];
        if (hexKey == null || !hexKey.matches("[0-9a-fA-F]+")) {
            return key;
        }
        byte[] bytes = DataUtil.hexStringToBigEndianBytes(hexKey);
        System.arraycopy(bytes, 0, key, 0, Math.min(16, bytes.length));
        return key;
    }

    /** The 16-byte device UUID from the Mesh Provisioning service data of an advertisement, or null. */
    public static byte[] getProvisioningUUID(byte[] scanRecord) {
        byte[] serviceData = findServiceData(scanRecord, UUID_MESH_PROVISIONING);
        if (serviceData == null || serviceData.length < 16) {
            return null;
        }
        return DataUtil.subBytes(serviceData, 0, 16);
    }

    /** Whether the advertisement offers the Mesh Provisioning service (an unprovisioned device). */
    public static boolean isMeshProvisioning(byte[] scanRecord) {
        if (findServiceData(scanRecord, UUID_MESH_PROVISIONING) != null) {
            return true;
        }
        int pos = 0;
        while (scanRecord != null && pos + 1 < scanRecord.length) {
            int len = scanRecord[pos] & 0xff;
            if (len == 0 || pos + 1 + len > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xff;
            if (type == 0x02 || type == 0x03) {
                for (int i = pos + 2; i + 1 < pos + 1 + len; i += 2) {
                    if (((scanRecord[i] & 0xff) | (scanRecord[i + 1] & 0xff) << 8) == UUID_MESH_PROVISIONING) {
                        return true;
                    }
                }
            }
            pos += len + 1;
        }
        return false;
    }

    /** The bytes after the 16-bit UUID of the first service data (AD type 0x16) entry for uuid16. */
    private static byte[] findServiceData(byte[] scanRecord, int uuid16) {
        int pos = 0;
        while (scanRecord != null && pos + 1 < scanRecord.length) {
            int len = scanRecord[pos] & 0xff;
            if (len == 0 || pos + 1 + len > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xff;
            if (type == 0x16 && len >= 3) {
                int uuid = (scanRecord[pos + 2] & 0xff) | (scanRecord[pos + 3] & 0xff) << 8;
                if (uuid == uuid16) {
                    return DataUtil.subBytes(scanRecord, pos + 4, len - 3);
                }
            }
            pos += len + 1;
        }
        return null;
    }
}
