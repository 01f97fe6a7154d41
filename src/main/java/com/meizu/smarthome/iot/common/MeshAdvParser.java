/*
 * Decodes a mesh device UUID of at least 16 bytes: byte 8 holds the device type, bytes 9-11 the
 * pid and sku, bytes 12-14 the version, and bytes 14 and 15 carry flag bits. Each method first
 * rejects null or short arrays with a default: -1, 0, an empty string or false. Several methods
 * build on one another: getVersion consults isNetConfigByMesh and isWifiEnable, and
 * getSubDeviceType uses getDeviceType, getPid and getSku. The name-based checks go through
 * parseIotName and thus IotNameParser.
 */
package com.meizu.smarthome.iot.common;

import com.meizu.smarthome.util.HexUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class MeshAdvParser {
    //这些设备直接视为支持百万丰度调节
    private static final List<String> FIX_RULE = Arrays.asList("T2P3", "T2P4", "T2P5", "T2P6", "T2PA", "T2PB", "T2PC", "T2PD", "T2G2");
    public static final int MIN_MESH_UUID_LENGTH = 16;

    /**
     * 获取pid
     *
     * @return pid
     */
    public static int getPid(byte[] uuidBytes) {
        if (uuidBytes == null || uuidBytes.length < MIN_MESH_UUID_LENGTH) {
            return -1;
        }
        // The high byte is sign-extended: 0x88, 0x30 gives 0xFFFF8830, a negative int. Callers mask with
        // 0xffff to get 0x8830.
        return uuidBytes[9] << 8 | (uuidBytes[10] & 0xff);
    }

    /**
     * 获取sku
     *
     * @return sku
     */
    public static int getSku(byte[] uuidBytes) {
        if (uuidBytes == null || uuidBytes.length < MIN_MESH_UUID_LENGTH) {
            return -1;
        }
        // Returned as a signed byte, so values of 0x80 and above come out negative.
        return uuidBytes[11];
    }

    /**
     * 获取device name
     */
    public static String parseIotName(byte[] uuidBytes) {
        String iotName = "";
        if (uuidBytes == null || uuidBytes.length < MIN_MESH_UUID_LENGTH) {
            return iotName;
        }

        // Uses the same pid and sku bytes as parseMeshDeviceType, but split into two strings for
        // the name lookup.
        String pid = HexUtil.encodeHexStr(new byte[]{uuidBytes[9], uuidBytes[10]});
        String sku = HexUtil.encodeHexStr(new byte[]{uuidBytes[11]});
        iotName = IotNameParser.from(pid, sku);
        return iotName;
    }

    /**
     * 获取device 的type
     */
    public static String parseMeshDeviceType(byte[] uuidBytes) {
        String meshDeviceType = "";
        if (uuidBytes == null || uuidBytes.length < MIN_MESH_UUID_LENGTH) {
            return meshDeviceType;
        }
        // The three bytes are hex-encoded as one string, pid followed by sku.
        meshDeviceType = HexUtil.encodeHexStr(new byte[]{uuidBytes[9], uuidBytes[10], uuidBytes[11]});
        return meshDeviceType;
    }

    /**
     * 获取device 的type
     */
    public static int getDeviceType(byte[] uuidBytes) {
        int deviceType = -1;
        if (uuidBytes == null || uuidBytes.length < MIN_MESH_UUID_LENGTH) {
            return deviceType;
        }
        // Returned as a signed byte; 3 is the value getSubDeviceType treats specially.
        deviceType = uuidBytes[8];
        return deviceType;
    }

    /**
     * 获取device 的绑定状态
     */
    public static boolean isBound(byte[] uuidBytes) {
        boolean isBound = false;
        if (uuidBytes == null || uuidBytes.length < MIN_MESH_UUID_LENGTH) {
            return isBound;
        }

        int value = uuidBytes[15];
        // Bit 7 of byte 15: a byte of 0x80 sign-extends to a negative int, but masking with 0x80
        // and shifting by 7 still yields 1.
        isBound = ((value & 0x80) >> 7) == 1;
        return isBound;
    }

    /**
     * 获取device 的version
     */
    public static String getVersion(byte[] uuidBytes) {
        String version = "";
        if (uuidBytes == null || uuidBytes.length < MIN_MESH_UUID_LENGTH) {
            return version;
        }
        boolean isNetConfigByMesh = isNetConfigByMesh(uuidBytes);
        boolean isWifiEnable = isWifiEnable(uuidBytes);
        // The patch part becomes "x" when either flag holds; byte 14 also carries the bits read by
        // isFeatureEnable and isNetConfigByMesh. Bytes 7, 2, 5 with the Wi-Fi bit set give
        // "7.2.x".
        version = "" + uuidBytes[12] + "." + uuidBytes[13] + "." + (isNetConfigByMesh || isWifiEnable? "x" : uuidBytes[14]);
        return version;
    }

    /**
     * 获取device 的subDeviceType
     * 不适用的设备返回-1
     */
    public static int getSubDeviceType(byte[] uuidBytes) {
        // Short input returns 0 here, unlike the -1 used for a device with no sub-type.
        int subDeviceType = 0;
        if (uuidBytes == null || uuidBytes.length < MIN_MESH_UUID_LENGTH) {
            return subDeviceType;
        }

        //3：一键开关遥控器
        if (3 == getDeviceType(uuidBytes)) {
            // Takes bits 3-5 of byte 15, giving 0-7: 0x18 gives (0x18 & 0x38) >> 3 = 3.
            subDeviceType = ((uuidBytes[15] & 0x38) >> 3) & 0xff;
        } else if ((getPid(uuidBytes) & 0xffff) == 0x8830) {
            subDeviceType = getSku(uuidBytes);
        } else {
            subDeviceType = -1;
        }

        return subDeviceType;
    }

    /**
     * 获取device 的factoryMode（第15字节第5位）
     */
    public static boolean isFactoryMode(byte[] uuidBytes) {
        boolean isFactoryMode = false;

        if (uuidBytes == null || uuidBytes.length < MIN_MESH_UUID_LENGTH) {
            return isFactoryMode;
        }

        int value = uuidBytes[15];
        isFactoryMode = (value & 0x20) != 0;
        return isFactoryMode;
    }

    /**
     * 获取device 的featureEnable（第14字节第5位）
     */
    public static boolean isFeatureEnable(byte[] uuidBytes) {
        boolean isFeatureEnable = false;

        if (uuidBytes == null || uuidBytes.length < MIN_MESH_UUID_LENGTH) {
            return isFeatureEnable;
        }

        int value = uuidBytes[14];
        isFeatureEnable = (value & 0x20) != 0;
        return isFeatureEnable;
    }

    /**
     * 设备是否支持百万丰度调节
     */
    public static boolean isMillionDimming(byte[] uuidBytes) {
        boolean isNotMillionDimming = false;
        if (uuidBytes == null || uuidBytes.length < MIN_MESH_UUID_LENGTH) {
            // Short or null input counts as not supporting it.
            return isNotMillionDimming;
        }

        String meshDeviceType = parseIotName(uuidBytes);
        // Listed names win outright. Otherwise bit 1 of byte 15 decides, except for M2W1, where
        // isEtherConnected reads that same bit as Ethernet state.
        if (FIX_RULE.contains(meshDeviceType)) {
            return true;
        }
        return !Objects.equals(meshDeviceType, "M2W1") && (uuidBytes[15] & 0x2) != 0;
    }

    /**
     * 第15字节第2位 : 配网状态
     *
     * @param uuidBytes 广播数据
     * @return true，已配网
     */
    public static boolean isNetConfigured(byte[] uuidBytes) {

        if (uuidBytes == null || uuidBytes.length < MIN_MESH_UUID_LENGTH) {
            return false;
        }

        int value = uuidBytes[15];
        return (value & 0x4) != 0;
    }

    /**
     * 是否通过mesh配网：
     * 第15字节第0位为1，第12字节版本不小于7，第14字节第7位为1
     *
     * @param adv 广播数据
     * @return true，三者同时满足
     */
    public static boolean isNetConfigByMesh(byte[] adv) {
        boolean isSuit = false;
        if (adv == null || adv.length < MIN_MESH_UUID_LENGTH) {
            return isSuit;
        }

        //当前hub是否已经配网成功
        boolean isNetConfigureDone = (adv[15] & 0x1) == 1;

        //版本是否支持，这里是7有效
        boolean supportFromVersion = adv[12] >= 7;

        //是否支持MESH配网
        boolean supportFromSku = ((adv[14] & 0x80) >> 7) == 1;

        // All three must hold: adv[12] = 7, adv[14] = 0x80 and adv[15] = 0x01 give true; a version
        // byte of 0x80 or more is negative and fails the >= 7 test.
        return isNetConfigureDone && supportFromVersion && supportFromSku;
    }


    /**
     * 第15字节第6位 : wifi配网已启用
     *
     * @param uuidBytes 广播数据
     * @return true，已启用
     */
    public static boolean isWifiEnable(byte[] uuidBytes) {

        if (uuidBytes == null || uuidBytes.length < MIN_MESH_UUID_LENGTH) {
            return false;
        }

        int value = uuidBytes[15];
        // Bit 6 of byte 15; together with isNetConfigByMesh, it decides whether getVersion hides
        // the patch number.
        return (value & 0x40) != 0;
    }


    /**
     * 以太网连接状态
     * <p>
     * 仅对M2W1，第15字节第1位为1表示以太网已连接
     *
     * @param uuidBytes 广播数据
     * @return true，以太网已连接
     */
    public static boolean isEtherConnected(byte[] uuidBytes) {

        if (uuidBytes == null || uuidBytes.length < MIN_MESH_UUID_LENGTH) {
            return false;
        }

        // Needs IotNameParser to be initialised; without a resolver the name is empty and the
        // result is false.
        String iotName = parseIotName(uuidBytes);

        if ("M2W1".equals(iotName)) {
            //第15字节，第1位为1，表明以太网已连接
            int value = uuidBytes[15];
            return (value & 0x02) != 0;
        }

        return false;
    }
}
