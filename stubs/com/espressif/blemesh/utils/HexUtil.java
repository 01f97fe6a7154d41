// Stand-in for com.espressif.blemesh.utils.HexUtil of the Espressif BLE-mesh library, written from the
// calls in this project: upper-case hex text without separators, and back.
package com.espressif.blemesh.utils;

public class HexUtil {

    public static String byteArrToHex(byte b) {
        return String.format("%02X", b & 0xff);
    }

    public static String byteArrToHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] hexToByteArr(String hex) {
        return DataUtil.hexStringToBigEndianBytes(hex);
    }
}
