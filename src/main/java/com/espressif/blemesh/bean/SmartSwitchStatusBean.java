/*
 * Parses a status packet from a multi-key switch into public fields through the static from
 * method, the only way to get an instance since the constructor is private. The packet holds a
 * parameter block with name, MAC and version, then a data block whose first three bytes pack
 * device type, key count, per-key modes, LED, memory and relay bits. Each key's mode then decides
 * how many tail bytes are read for that key: six for a MAC, two for a mesh address, none
 * otherwise. Keys are read in the order K1, K2, K3 because each one trims the tail for the next.
 */
package com.espressif.blemesh.bean;

import android.util.Log;

import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.HexUtil;

public final class SmartSwitchStatusBean extends MeshDeviceProperty {

    /**
     * Key mode values read from the two-bit mode fields; modes 0 and 3 have no case below, so that
     * key's MAC stays empty and its address stays 0.
     */
    private static final int MODE_WELNONEX = 1;
    private static final int MODE_MESH = 2;

    public String iotName;
    public String mac;
    public String version;
    public int deviceType;
    public int keyCount;
    /**
     * These start at -1, but any successful parse overwrites them with a value from 0 to 3.
     */
    public int modeK1 = -1;
    public int modeK2 = -1;
    public int modeK3 = -1;
    public boolean led;
    public boolean memory;
    public boolean relayK1;
    public boolean relayK2;
    public boolean relayK3;
    public long meshAddrK1;
    public long meshAddrK2;
    public long meshAddrK3;
    public String macK1 = "";
    public String macK2 = "";
    public String macK3 = "";

    private SmartSwitchStatusBean() {
    }

    /**
     * Returns null instead of throwing when anything goes wrong, including an array too short for
     * the offsets read, so callers must check the result.
     */
    public static SmartSwitchStatusBean from(byte[] value) {
        try {
            byte opCode = value[4];
            // Bytes 0 to 3 are skipped, byte 5 is the parameter length (masked to 0..255) and the
            // parameter block starts at 6; the data block header follows right after that block.
            int parameterLen = value[5] & 0xFF;
            byte[] parameter = DataUtil.subBytes(value, 6, parameterLen);
            int dataPos = parameterLen + 6;
            byte dataOpCodeId = value[dataPos];
            int dataLen = value[dataPos + 1] & 0xFF;
            byte[] data = DataUtil.subBytes(value, dataPos + 2, dataLen);
            // This is the tail after the three bit-field bytes of data; the per-key MACs and
            // addresses are taken from its front.
            byte[] otherData = DataUtil.subBytes(data, 3);

            SmartSwitchStatusBean bean = new SmartSwitchStatusBean();
            // Bytes 1 to 4 of the parameter block become a four-character name in the platform
            // default charset.
            bean.iotName = new String(DataUtil.subBytes(parameter, 1, 4));
            bean.mac = (HexUtil.byteArrToHex(parameter[5]) + ":" + HexUtil.byteArrToHex(parameter[6]) + ":"
                    + HexUtil.byteArrToHex(parameter[7]) + ":" + HexUtil.byteArrToHex(parameter[8]) + ":"
                    + HexUtil.byteArrToHex(parameter[9]) + ":" + HexUtil.byteArrToHex(parameter[10])).toUpperCase();

            try {
                // Each of bytes 11 to 13 is turned to hex and read back in base 16, which gives
                // its unsigned decimal value, so 01 02 0A yields "1.2.10"; on failure version
                // stays null and parsing goes on.
                bean.version = Integer.parseInt(HexUtil.byteArrToHex(parameter[11]), 16) + "."
                        + Integer.parseInt(HexUtil.byteArrToHex(parameter[12]), 16) + "."
                        + Integer.parseInt(HexUtil.byteArrToHex(parameter[13]), 16);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // Masking after the shift drops the sign bits that a negative byte brings; for data[0]
            // = 0x23, deviceType is 2 and keyCount is 3, and bit 3 is ignored.
            bean.deviceType = (data[0] >>> 4) & 0x0F;
            bean.keyCount = data[0] & 0x07;
            // data[1] packs the modes in bits 7-6, 5-4 and 3-2, then LED in bit 1 and memory in
            // bit 0; 0x9B gives modes 2, 1 and 2 with LED and memory on.
            bean.modeK1 = (data[1] >>> 6) & 0x03;
            bean.modeK2 = (data[1] >>> 4) & 0x03;
            bean.modeK3 = (data[1] >>> 2) & 0x03;
            bean.led = ((data[1] >>> 1) & 0x1) == 1;
            bean.memory = (data[1] & 0x1) == 1;
            // Relay states for the three keys sit in the low three bits of data[2].
            bean.relayK1 = (data[2] & 0x1) == 1;
            bean.relayK2 = ((data[2] >>> 1) & 0x1) == 1;
            bean.relayK3 = ((data[2] >>> 2) & 0x1) == 1;

            switch (bean.modeK1) {
                case MODE_WELNONEX:
                    bean.macK1 = parseMac(DataUtil.subBytes(otherData, 0, 6));
                    // Drops the six consumed bytes so that K2 reads from the front of what
                    // remains.
                    otherData = DataUtil.subBytes(otherData, 6, otherData.length - 6);
                    break;
                case MODE_MESH:
                    byte[] meshAddr1 = DataUtil.subBytes(otherData, 0, 2);
                    // The two address bytes are read as one hex number, so the first is the high
                    // byte: 01 0A gives 266.
                    bean.meshAddrK1 = Long.parseLong(HexUtil.byteArrToHex(meshAddr1), 16);
                    otherData = DataUtil.subBytes(otherData, 2, otherData.length - 2);
                    break;
            }

            switch (bean.modeK2) {
                case MODE_WELNONEX:
                    bean.macK2 = parseMac(DataUtil.subBytes(otherData, 0, 6));
                    otherData = DataUtil.subBytes(otherData, 6, otherData.length - 6);
                    break;
                case MODE_MESH:
                    byte[] meshAddr2 = DataUtil.subBytes(otherData, 0, 2);
                    bean.meshAddrK2 = Long.parseLong(HexUtil.byteArrToHex(meshAddr2), 16);
                    otherData = DataUtil.subBytes(otherData, 2, otherData.length - 2);
                    break;
            }

            switch (bean.modeK3) {
                case MODE_WELNONEX:
                    // The last key needs no trim, since nothing is parsed after it.
                    bean.macK3 = parseMac(DataUtil.subBytes(otherData, 0, 6));
                    break;
                case MODE_MESH:
                    byte[] meshAddr3 = DataUtil.subBytes(otherData, 0, 2);
                    bean.meshAddrK3 = Long.parseLong(HexUtil.byteArrToHex(meshAddr3), 16);
                    break;
            }

            Log.i("SM_MeshConfig", bean.toString());
            return bean;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Formats six bytes as an upper-case MAC separated by colons, or returns an empty string for
     * null or fewer than six bytes.
     */
    private static String parseMac(byte[] parameter) {
        if (parameter != null && parameter.length >= 6) {
            return (HexUtil.byteArrToHex(parameter[0]) + ":" + HexUtil.byteArrToHex(parameter[1]) + ":"
                    + HexUtil.byteArrToHex(parameter[2]) + ":" + HexUtil.byteArrToHex(parameter[3]) + ":"
                    + HexUtil.byteArrToHex(parameter[4]) + ":" + HexUtil.byteArrToHex(parameter[5])).toUpperCase();
        }
        return "";
    }

    /**
     * This text is what from writes to the log after a successful parse.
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
                '}';
    }
}
