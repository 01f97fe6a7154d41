/*
 * Decodes a switch device's raw property frame into a SwitchDeviceProperty through the static
 * from(), the only way to build one since the constructor is private. The frame holds a
 * length-prefixed summary block (name, MAC, version) followed by a length-prefixed relay block
 * (type, key count, key modes, flags, relay states and per-key addresses). Each key's 2-bit mode
 * decides whether a mesh address, a MAC or nothing is read for that key. Any exception while
 * decoding makes from() return null.
 */
package com.meizu.smarthome.iot.mesh.connect.prop;

import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.HexUtil;
import com.meizu.smarthome.util.LogUtil;

/**
 * 开关属性、蓝牙MESH未注册详细设备基础信息
 */
public final class SwitchDeviceProperty extends MeshDeviceProperty {

    private static final String TAG = "IOT_SwitchDeviceProperty";
    /**
     * Values of the 2-bit modeK fields; 0 and 3 match neither, so such a key gets no address.
     */
    private static final int MODE_WELNONEX = 1;
    private static final int MODE_MESH = 2;
    /**
     * IOT名称
     */
    public String iotName;
    /**
     * MAC地址，高位在前，低位在后
     */
    public String mac;
    /**
     * 设备版本号
     */
    public String version;
    /**
     * 设备类型
     */
    public int deviceType;
    /**
     * 总按键数量，1 2 3
     */
    public int keyCount;
    /**
     * 按键映射模式，1-WELNONEX，2-MESH
     */
    public int modeK1 = -1;
    /**
     * Same 2-bit encoding as modeK1; -1 until from() fills it, after which it is always 0 to 3.
     */
    public int modeK2 = -1;
    public int modeK3 = -1;

    /**
     * 是否需要状态灯
     */
    public boolean led;

    /**
     * 是否支持断电记忆
     */
    public boolean memory;

    /**
     * 开关输出继电器1的状态
     */
    public boolean relayK1;

    /**
     * Bit 1 of the relay block's third byte.
     */
    public boolean relayK2;

    /**
     * Bit 2 of the relay block's third byte.
     */
    public boolean relayK3;

    /**
     * MESH模式下按键对应的mesh地址
     */
    public long meshAddrK1;

    /**
     * Set only when modeK2 is MESH, otherwise stays 0.
     */
    public long meshAddrK2;

    public long meshAddrK3;

    /**
     * Upper-case colon-separated MAC, set only in WELNONEX mode for that key, otherwise left
     * empty.
     */
    public String macK1 = "";

    public String macK2 = "";

    public String macK3 = "";

    /**
     * 是否是开关子设备
     *
     * <b>true为子设备，false为主设备。</b>
     */
    public boolean isDeputy;

    /**
     * 开关按键是否配对满
     */
    public boolean pairKeyFull;

    private SwitchDeviceProperty() {}

    /**
     * Frame offsets follow the two length bytes, e.g. bytes[5] = 14 puts the summary at 6-19, the
     * relay length at 21 and the relay body from 22; both lengths are masked with 0xff so values
     * above 127 stay positive.
     */
    public static SwitchDeviceProperty from(byte[] bytes) {
        try {

            byte deviceTypeByte = bytes[4];
            int propSumLen = bytes[5] & 0x00ff;
            byte[] propSum = DataUtil.subBytes(bytes, 6, propSumLen);

            byte propRelayByte = bytes[6 + propSumLen];
            int propRelayLen = ((int) bytes[7 + propSumLen]) & 0x00ff;
            byte[] propRelay = DataUtil.subBytes(bytes, 8 + propSumLen, propRelayLen);

            // Address entries start at offset 3 of the relay block, after the three bytes decoded
            // below.
            byte[] propRelayAddr = DataUtil.subBytes(propRelay, 3);

            SwitchDeviceProperty deviceStatus = new SwitchDeviceProperty();

            // Summary bytes 1-4 become the name in the platform default charset.
            deviceStatus.iotName = new String(DataUtil.subBytes(propSum, 1, 4));
            deviceStatus.mac = (HexUtil.byteArrToHex(propSum[5]) + ":" +
                    HexUtil.byteArrToHex(propSum[6]) + ":" +
                    HexUtil.byteArrToHex(propSum[7]) + ":" +
                    HexUtil.byteArrToHex(propSum[8]) + ":" +
                    HexUtil.byteArrToHex(propSum[9]) + ":" +
                    HexUtil.byteArrToHex(propSum[10])).toUpperCase();
            // Each version byte is turned to hex and parsed back in base 16, giving decimal parts,
            // e.g. 0x01 0x02 0x0A becomes "1.2.10"; if parsing fails, version stays null and
            // decoding goes on.
            try {
                deviceStatus.version =
                        Integer.parseInt(HexUtil.byteArrToHex(propSum[11]), 16) + "." +
                                Integer.parseInt(HexUtil.byteArrToHex(propSum[12]), 16) + "." +
                                Integer.parseInt(HexUtil.byteArrToHex(propSum[13]), 16);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }


            // High nibble is the type and the low three bits the key count, e.g. 0x23 gives type 2
            // and 3 keys; the masks also drop the sign extension of a negative byte.
            deviceStatus.deviceType = (propRelay[0] >>> 4) & 0x0f;
            deviceStatus.keyCount = (propRelay[0]) & 0x07;

            // Bits 7-6, 5-4 and 3-2 are the K1, K2 and K3 modes, bit 1 the LED and bit 0 memory;
            // e.g. 0x9B gives MESH, WELNONEX, MESH with LED and memory on.
            int byte32 = (propRelay[1]);
            deviceStatus.modeK1 = (byte32 >>> 6) & 0x03;
            deviceStatus.modeK2 = (byte32 >>> 4) & 0x03;
            deviceStatus.modeK3 = (byte32 >>> 2) & 0x03;
            deviceStatus.led = (((byte32) & 0x02) >> 1) == 1;
            deviceStatus.memory = (((byte32) & 0x01) >> 0) == 1;
            // Bits 0-2 are the relay states, bit 7 the deputy flag and bit 6 the pairing-full
            // flag.
            int byte33 = (propRelay[2]);
            deviceStatus.relayK1 = (((byte33) & 0x01) >> 0) == 1;
            deviceStatus.relayK2 = (((byte33) & 0x02) >> 1) == 1;
            deviceStatus.relayK3 = (((byte33) & 0x04) >> 2) == 1;
            deviceStatus.isDeputy = (((byte33) & 0x80) >> 7) == 1;
            deviceStatus.pairKeyFull = (((byte33) & 0x40) >> 6) == 1;

            // Addresses are packed in key order, and each entry's size depends on its mode: MESH
            // takes 2 bytes, WELNONEX takes 6, and other modes take none. Each key's slot starts
            // after the previous key's, so a handled entry is cut off the front before the next
            // key is read. For example, modes MESH, WELNONEX put K1 at bytes 0-1 and the K2 MAC at
            // bytes 2-7.
            switch (deviceStatus.modeK1) {
                case MODE_MESH: {
                    // The two address bytes are read big-endian as an unsigned value, e.g. 0x00
                    // 0x05 gives 5.
                    deviceStatus.meshAddrK1 = Long.parseLong(HexUtil.byteArrToHex(DataUtil.subBytes(propRelayAddr, 0, 2)), 16);
                    propRelayAddr = DataUtil.subBytes(propRelayAddr, 2, propRelayAddr.length - 2);
                    break;
                }
                case MODE_WELNONEX: {
                    deviceStatus.macK1 = parseMac(DataUtil.subBytes(propRelayAddr, 0, 6));
                    propRelayAddr = DataUtil.subBytes(propRelayAddr, 6, propRelayAddr.length - 6);
                    break;
                }
            }
            switch (deviceStatus.modeK2) {
                case MODE_MESH: {
                    deviceStatus.meshAddrK2 = Long.parseLong(HexUtil.byteArrToHex(DataUtil.subBytes(propRelayAddr, 0, 2)), 16);
                    propRelayAddr = DataUtil.subBytes(propRelayAddr, 2, propRelayAddr.length - 2);
                    break;
                }
                case MODE_WELNONEX: {
                    deviceStatus.macK2 = parseMac(DataUtil.subBytes(propRelayAddr, 0, 6));
                    propRelayAddr = DataUtil.subBytes(propRelayAddr, 6, propRelayAddr.length - 6);
                    break;
                }
            }
            // K3 is the last entry, so nothing is trimmed after it.
            switch (deviceStatus.modeK3) {
                case MODE_MESH: {
                    deviceStatus.meshAddrK3 = Long.parseLong(HexUtil.byteArrToHex(DataUtil.subBytes(propRelayAddr, 0, 2)), 16);
                    break;
                }
                case MODE_WELNONEX: {
                    deviceStatus.macK3 = parseMac(DataUtil.subBytes(propRelayAddr, 0, 6));
                    break;
                }
            }

            LogUtil.i(TAG, deviceStatus.toString());
            return deviceStatus;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Formats the first six bytes as an upper-case MAC; shorter or null input yields "".
     */
    private static String parseMac(byte[] bytes) {
        if (bytes == null || bytes.length < 6) {
            return "";
        }
        return ( HexUtil.byteArrToHex(bytes[0]) + ":" +
                HexUtil.byteArrToHex(bytes[1]) + ":" +
                HexUtil.byteArrToHex(bytes[2]) + ":" +
                HexUtil.byteArrToHex(bytes[3]) + ":" +
                HexUtil.byteArrToHex(bytes[4]) + ":" +
                HexUtil.byteArrToHex(bytes[5])).toUpperCase();
    }


    /**
     * Uses the label SmartSwitchStatusBean and shows pairKeyFull as switchFull.
     */
    @Override
    public String toString() {
        return "SmartSwitchStatusBean{" +
                "iotName='" + iotName +
                ", mac='" + mac +
                ", version='" + version +
                ", deviceType=" + deviceType +
                ", keyCount=" + keyCount +
                ", modeK1=" + modeK1 +
                ", modeK2=" + modeK2 +
                ", modeK3=" + modeK3 +
                ", led=" + led +
                ", memory=" + memory +
                ", relayK1=" + relayK1 +
                ", relayK2=" + relayK2 +
                ", relayK3=" + relayK3 +
                ", meshAddrK1=" + meshAddrK1 +
                ", meshAddrK2=" + meshAddrK2 +
                ", meshAddrK3=" + meshAddrK3 +
                ", macK1='" + macK1 +
                ", macK2='" + macK2 +
                ", macK3='" + macK3 +
                ", isDeputy='" + isDeputy +
                ", switchFull='" + pairKeyFull +
                '}';
    }
}
