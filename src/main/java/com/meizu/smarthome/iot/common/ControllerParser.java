/*
 * Recognises a controller advertisement by its four-byte header, decrypts the next 20 bytes with
 * TeLinkHelper and returns a pair: a type-match flag and a firmware version string. A header
 * mismatch, a short array or a failed decryption each yield (false, null).
 */
package com.meizu.smarthome.iot.common;

import android.util.Pair;

import com.meizu.smarthome.telink.TeLinkHelper;
import com.meizu.smarthome.util.HexUtil;

public class ControllerParser {

    private final static String COD = "400000FF";
    private final static String COD_MI = "500000FF";//零火 控制器
    public static final int MIN_ADV_LENGTH = 24;

    // 解析控制器广播：返回是否匹配的设备类型以及固件版本
    public static Pair<Boolean, String> parse(byte[] advBytes, boolean orPlus) {
        if (!isMeizuCOD(advBytes)) {
            return new Pair<>(false, null);
        }

        // Bytes 4-23 are the encrypted payload; the 24-byte minimum in isMeizuCOD keeps this copy
        // in bounds.
        byte[] responseStateBytes = new byte[20];
        System.arraycopy(advBytes, 4, responseStateBytes, 0, 20);
        byte[] decodeBytes = TeLinkHelper.decrypt(responseStateBytes);

        if (decodeBytes == null || decodeBytes.length != 20) {
            return new Pair<>(false, null);
        }

        byte DEVICE_M2 = 0x01;
        byte DEVICE_M4 = 0x02;
        byte DEVICE_M2_PLUS = 0x08;
        byte DEVICE_FFFF = (byte) 0xFF;
        // When orPlus is false, every decrypted controller counts as a match; otherwise decoded
        // byte 3 must be 0x01, 0x02, 0x08 or 0xFF.
        boolean isMeshDevice = !orPlus || (decodeBytes[3] == DEVICE_M2 || decodeBytes[3] == DEVICE_M4 || decodeBytes[3] == DEVICE_M2_PLUS || decodeBytes[3] == DEVICE_FFFF);

        // The version reads decoded bytes 2, 1, 0 in that order, each as an unsigned value: 0x0A,
        // 0x01, 0x02 give "10.1.2".
        String version = Integer.parseInt(com.espressif.blemesh.utils.HexUtil.byteArrToHex(decodeBytes[2]), 16) + "."
                + Integer.parseInt(com.espressif.blemesh.utils.HexUtil.byteArrToHex(decodeBytes[1]), 16) + "."
                + Integer.parseInt(com.espressif.blemesh.utils.HexUtil.byteArrToHex(decodeBytes[0]), 16);

        return new Pair<>(isMeshDevice, version);
    }


    private static boolean isMeizuCOD(byte[] advBytes) {

        if (advBytes == null || advBytes.length < MIN_ADV_LENGTH) {
            return false;
        }

        String header = HexUtil.encodeHexStr(new byte[]{advBytes[0], advBytes[1], advBytes[2], advBytes[3]});
        if (!COD.equals(header) && !COD_MI.equals(header)) {
            return false;
        }

        return true;
    }

}
