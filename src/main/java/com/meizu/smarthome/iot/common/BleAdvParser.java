/*
 * Reads fields out of a BLE advertisement at fixed byte offsets: a pid from bytes 8-9, a version
 * from bytes 10-12, an sku from byte 20, and flag bits from bytes 21 and 22. Each method returns
 * an empty string or false when the array is null or too short. getIotName turns the hex pid and
 * sku into a name through IotNameParser.
 */
package com.meizu.smarthome.iot.common;

import com.meizu.smarthome.util.HexUtil;

public class BleAdvParser {

    /**
     * Indices up to 21 need 22 bytes; isFactoryMode reads byte 22 and so requires one more.
     */
    public static final int MIN_ADV_LENGTH = 22;

    // 获取pid和sku拼接的字符串
    public static String getPidSku(byte[] advData) {
        if (advData == null || advData.length < BleAdvParser.MIN_ADV_LENGTH) {
            return "";
        }
        // Concatenates the hex of bytes 8-9 and of byte 20, the same strings getIotName hands to
        // IotNameParser.
        String pid = HexUtil.encodeHexStr(new byte[]{advData[8], advData[9]});
        String sku = HexUtil.encodeHexStr(new byte[]{advData[20]});

        return pid + sku;
    }

    /**
     * 获取device name
     */
    public static String getIotName(byte[] advData) {
        String iotName = "";
        if (advData == null || advData.length < BleAdvParser.MIN_ADV_LENGTH) {
            return iotName;
        }

        String pid = HexUtil.encodeHexStr(new byte[]{advData[8], advData[9]});
        String sku = HexUtil.encodeHexStr(new byte[]{advData[20]});
        iotName = IotNameParser.from(pid, sku);
        return iotName;
    }

    public static String getVersion(byte[] advData) {
        String version = "";
        if (advData == null || advData.length < BleAdvParser.MIN_ADV_LENGTH) {
            return version;
        }

        // Bytes are signed, so a value above 0x7F prints negative; bytes 1, 2, 3 give "1.2.3".
        int v1 = advData[10];
        int v2 = advData[11];
        int v3 = advData[12];

        version = "" + v1 + "." + v2 + "." + v3;
        return version;
    }

    /**
     * 第22字节第1位 : 厂测模式
     */
    public static boolean isFactoryMode(byte[] advData) {
        boolean factoryMode = false;
        if (advData == null || advData.length < BleAdvParser.MIN_ADV_LENGTH + 1) {
            return factoryMode;
        }

        int value = advData[22];
        // Shifting right by one and then masking keeps bit 1: 0x02 gives 1 and so true, while 0x01
        // gives 0.
        value = (value >> 1) & 1;

        if (value == 1) {
            factoryMode = true;
        }

        return factoryMode;
    }


    /**
     * 第21字节第2位 : 表示用户设置，0-解绑，1-绑定
     */
    public static boolean isBound(byte[] advData) {
        boolean isBound = false;
        if (advData == null || advData.length < BleAdvParser.MIN_ADV_LENGTH) {
            return isBound;
        }

        int value = advData[21];
        // Masks bit 2: 0x24 is bound (and, through bit 5, mesh-capable), while 0x20 is not bound.
        isBound = ((value & 0x04) >> 2) == 1;
        return isBound;
    }

    /**
     * 第21字节第5位 : Mesh配网能力
     */
    public static boolean isMeshEnable(byte[] advData) {
        boolean meshEnable = false;
        if (advData == null || advData.length < BleAdvParser.MIN_ADV_LENGTH) {
            return meshEnable;
        }

        int value = advData[21];
        meshEnable = ((value & 0x20) >> 5) == 1;
        return meshEnable;
    }

}
