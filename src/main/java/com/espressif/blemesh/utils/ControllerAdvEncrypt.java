/*
 * Validates and unmasks a payload whose last 4 bytes form a trailer. A 16-bit checksum over the
 * bytes before the trailer is computed, and one byte of it must equal the trailer's first byte.
 * Each 4-byte word before the trailer is then XORed with a key built from key and the trailer's
 * last two bytes. The trailer is copied through unchanged.
 */
package com.espressif.blemesh.utils;

import android.util.Log;

public class ControllerAdvEncrypt {

    private static final String TAG = "ControllerAdvEncrypt";
    public static final int CRC_POLY_SICK = 0x8005;
    public static final int CRC_START_SICK = 0x0000;
    public static final int PRIVATE_KEY_FIXED = 0x5200D300;

    /**
     * Shift-register checksum that handles one byte per step. The register shifts left and XORs in
     * the polynomial when bit 15 was set, then XORs in the previous byte shifted up by 8 together
     * with the current byte. The return value has its two low bytes swapped and is cast to short.
     * For the one-byte input [0x01], the register ends at 0x0001 and the function returns 0x0100.
     */
    private static int crc_sick(byte[] bData, int len) {
        int wCRCin = CRC_START_SICK;
        int wCPoly = CRC_POLY_SICK;

        int wChar = 0;
        int wPrevChar = 0;

        // bData must hold at least len bytes, otherwise arraycopy throws.
        byte[] data = new byte[len];
        System.arraycopy(bData, 0, data, 0, len);

        for (int i = 0; i < len; i++) {
            if (i == len - 1) {
                wChar = (data[i]) & 0xFF;
            } else {
                wChar = (data[i]) & 0xFF | ((data[i + 1]) & 0xFF) << 8;
            }
            // This mask keeps only the current byte, so the next-byte term built above does not
            // reach the register.
            wChar &= 0x0000FF;
            if ((wCRCin & 0x8000) > 0) {
                wCRCin = (wCRCin << 1) ^ wCPoly;
            } else {
                wCRCin <<= 1;
            }
            wCRCin ^= (wPrevChar | wChar);
            wPrevChar = wChar << 8;
        }
        int result = wCRCin & 0x0000FF;
        return ((short) ((result << 8) | ((wCRCin & 0x00FF00) >> 8)));
    }

    /**
     * Decrypts a payload whose last 4 bytes hold the CRC byte and the two key bytes;
     * those 4 bytes are copied unchanged.
     *
     * @return the decrypted data, or null if the length or the CRC is invalid
     */
    public static byte[] decrypt(byte[] content, int len, int key) {

        if (content == null) {
            return null;
        }

        // The input must split into whole 4-byte words.
        if (len <= 0 || len % 4 != 0) {
            return null;
        }

        int crc_num = crc_sick(content, len - 4);
        // After the swap, the low byte holds bits 8..15 of the register, and that is the byte
        // compared with content[len-4].
        crc_num = crc_num & 0x000000FF;
        boolean is_crc_ok = false;
        Log.d(TAG, "crc_calc:" + Integer.toHexString(crc_num));
        if (crc_num == (((int) content[len - 4]) & 0x000000FF)) {
            is_crc_ok = true;
        }

        if (is_crc_ok == false) {
            return null;
        }

        // Only the trailer's last two bytes feed the key, and content[len-3] is not used here.
        long long_temp = get_key(key, (byte) ((int) content[len - 2] & 0xFF), (byte) ((int) content[len - 1] & 0xFF));

        byte[] temp = new byte[len];

        // A 20-byte input gives 4 words (16 bytes) to unmask before the 4-byte trailer.
        int payload_len = len / 4 - 1;
        int data_pos = 0;
        for (int i = 0; i < payload_len; i++) {
            int data = 0;
            data = DataUtil.byteArrayToInt(content, data_pos);
            // The word is widened to long before the XOR with the 64-bit key.
            long data_decrypt = (long) data ^ long_temp;
            byte[] data_decrypt_byte = DataUtil.intToByteArrayBest(data_decrypt);

            System.arraycopy(data_decrypt_byte, 0, temp, data_pos, data_decrypt_byte.length);

            data_pos += 4;
        }
        System.arraycopy(content, len - 4, temp, len - 4, 4);

        return temp;
    }

    /**
     * The key combines the bytes by both OR and addition, so carries can mix bits. For loc_key
     * 0x10 with bytes 0x01 and 0x02: 0x10 | 0x10000 | 0x02 = 0x10012, then adding 0x1000000 and
     * 0x200 gives 0x1010212.
     */
    public static long get_key(int loc_key, byte byte1, byte byte2) {
        int temp1 = (((int) byte1) & 0xFF);
        int temp2 = (((int) byte2) & 0xFF);

        return (loc_key | temp1 << 16 | temp2) + ((long) temp1 << 24) + (temp2 << 8);
    }
}
