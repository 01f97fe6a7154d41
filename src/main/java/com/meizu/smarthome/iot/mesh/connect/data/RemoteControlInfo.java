/*
 * Parses a list of remote controls or wall switches, as packed in one payload, into
 * RemoteControlInfo entries. from reads a shared header, then walks each record, decoding MAC,
 * version, key count, type code and an optional extra byte. getRcNameByType turns the type code
 * into a display name. Any parse exception ends the walk, and the entries decoded so far are
 * returned.
 */
package com.meizu.smarthome.iot.mesh.connect.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.HexUtil;
import com.meizu.smarthome.util.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RemoteControlInfo {

    private static final String TAG = "SM_RemoteControlProperty";
    /**
     * Compared with the high nibble of the flags byte to decide whether a record carries the
     * trailing byte stored as selfIndex.
     */
    private static final int REMOTE_TYPE_SWITCH = 0x03;

    private static final String TYPE_FAN_LIGHT = "T4K0";
    private static final String TYPE_SWITCH_1 = "T1K1";
    private static final String TYPE_SWITCH_2 = "T1K2";
    private static final String TYPE_SWITCH_3 = "T1K3";
    private static final String TYPE_SWITCH_L_1 = "T2K1";
    private static final String TYPE_SWITCH_L_2 = "T2K2";
    private static final String TYPE_SWITCH_L_3 = "T2K3";
    private static final String TYPE_LIGHT = "T5K1";
    private static final String TYPE_DEFAULT = "T3K1";

    /**
     * Type codes taken from the digits between "T" and "K" of a record's type text, and matched in
     * getRcNameByType.
     */
    public interface MzSwitchType {
        int TYPE_T21J8 = 1;
        int TYPE_T21JD = 2;
        int TYPE_T21K1 = 3;
        int TYPE_T22K1 = 4;
        int TYPE_T22K2 = 5;
        int TYPE_T21JC = 6;
        int TYPE_T21JE = 7;
    }

    private String name;
    private String version;
    private String address;
    private long timestamp;
    private int bindIndex;
    private int keyCount;
    private int bindKeyIndex;
    private int selfIndex;

    /**
     * Returns an empty list, never null, when nothing parses or rcNumber is zero or negative.
     */
    public static List<RemoteControlInfo> from(byte[] payloadData) {
        List<RemoteControlInfo> rcList = new ArrayList<>();
        try {
            int index = 0;
            // Byte 4 holds the protocol version in its high nibble and capacity flags in its low
            // nibble. Masking before the shift keeps a negative signed byte from corrupting either
            // nibble.
            int flags = payloadData[4];
            int protocolVer = (flags & 0xF0) >>> 4;
            int capacityFlags = flags & 0x0F;
            // rcNumber is a signed byte, so values above 127 read as negative and the loop does
            // not run.
            byte rcNumber = payloadData[5];
            byte[] dataBytes = payloadData;

            while (index < rcNumber) {
                if (index > 0) {
                    // From the second record on, dataBytes is replaced by
                    // DataUtil.subBytes(dataBytes, 19), and the same fixed offsets are read again.
                    dataBytes = DataUtil.subBytes(dataBytes, 19);
                }
                RemoteControlInfo remoteControlInfo = new RemoteControlInfo();

                String mac =
                        HexUtil.byteArrToHex(dataBytes[6])
                                + ":"
                                + HexUtil.byteArrToHex(dataBytes[7])
                                + ":"
                                + HexUtil.byteArrToHex(dataBytes[8])
                                + ":"
                                + HexUtil.byteArrToHex(dataBytes[9])
                                + ":"
                                + HexUtil.byteArrToHex(dataBytes[10])
                                + ":"
                                + HexUtil.byteArrToHex(dataBytes[11]);

                // Parsing the two-digit hex text back in base 16 yields the unsigned byte value.
                // Bytes 1, 2 and 0x0A give the version "1.2.10".
                int majorVer = Integer.parseInt(HexUtil.byteArrToHex(dataBytes[12]), 16);
                int minorVer = Integer.parseInt(HexUtil.byteArrToHex(dataBytes[13]), 16);
                int revisionVer = Integer.parseInt(HexUtil.byteArrToHex(dataBytes[14]), 16);
                String version = majorVer + "." + minorVer + "." + revisionVer;

                // The high nibble is stored as bindKeyIndex, not keyCount. The low nibble gives
                // how many ASCII bytes of type text follow at offset 20.
                int keyCountAndTypeLen = dataBytes[19];
                int keyCount = (keyCountAndTypeLen & 0xF0) >>> 4;
                int buttonTypeLen = (keyCountAndTypeLen & 0x0F);
                byte[] stampBytes = new byte[buttonTypeLen];
                System.arraycopy(dataBytes, 20, stampBytes, 0, buttonTypeLen);
                String keyTypeStr = new String(stampBytes, StandardCharsets.US_ASCII);
                // The type text is split at the first "K". For "T2K3", the key count is 3 and the
                // type code is 2. Text without "K" or with non-digits makes parseInt throw, which
                // ends the whole parse.
                int k = keyTypeStr.indexOf("K");
                int rcKeyCount = 0;
                if (!TextUtils.isEmpty(keyTypeStr)) {
                    rcKeyCount = Integer.parseInt(keyTypeStr.substring(k + 1));
                }

                int rcTypeval = 0;
                if (!TextUtils.isEmpty(keyTypeStr)) {
                    rcTypeval = Integer.parseInt(keyTypeStr.substring(1, k));
                }

                int rcTimestamp = 0;
                // The byte just after the type text is read only for protocol version 3 with
                // nonzero capacity flags. It keeps its sign, so 0xFF becomes -1; in every other
                // case it stays 0.
                if ((protocolVer == REMOTE_TYPE_SWITCH) && (capacityFlags >= 1)) {
                    rcTimestamp = dataBytes[20 + buttonTypeLen];
                }

                String name = getRcNameByType(rcKeyCount, rcTypeval);
                remoteControlInfo.name = name;

                remoteControlInfo.bindIndex = index;  // 表示数组该元素的下标
                remoteControlInfo.address = mac.toUpperCase(); // 表示遥控器Mac地址
                remoteControlInfo.version = version; // 表示遥控器版本号
                remoteControlInfo.keyCount = rcKeyCount; // 表示遥控器是几键
                // bindKeyIndex comes from the header nibble, while keyCount comes from the digit
                // after "K"; the two can differ.
                remoteControlInfo.bindKeyIndex = keyCount;
                remoteControlInfo.selfIndex = rcTimestamp;

                rcList.add(remoteControlInfo);

                index++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.i(TAG, "parse rcList = " + rcList);
        return rcList;
    }

    /**
     * keyCount picks a one-, two- or three-key label and stays empty for any other count. Only the
     * two powered switch types embed that label in their name.
     */
    private static String getRcNameByType(int keyCount, int keyTypeVal) {
        String result = "";
        String buttonType = "";
        if (keyCount == 1) {
            buttonType = "一开";
        } else if (keyCount == 2) {
            buttonType = "二开";
        } else if (keyCount == 3) {
            buttonType = "三开";
        }

        switch (keyTypeVal) {
            case MzSwitchType.TYPE_T21J8: // 零火版
                result = "智能" + buttonType + "开关零火版";
                break;
            case MzSwitchType.TYPE_T21JD: // 单火版
                result = "智能" + buttonType + "开关单火版";
                break;
            // The battery and fan-light names are fixed and ignore keyCount.
            case MzSwitchType.TYPE_T21JE: // 电池开关
                result = "智能四开开关电池版";
                break;
            case MzSwitchType.TYPE_T21JC: // 电池开关
                result = "智能一二开关电池版";
                break;
            case MzSwitchType.TYPE_T22K1: // 风扇灯
                result = "风扇灯遥控器";
                break;
            // Covers code 0 from empty type text and every code without its own case, including 3,
            // 5 and 7 (the MzSwitchType values TYPE_T21K1, TYPE_T22K2 and TYPE_T21JE).
            default:
                result = "智能控制器";
                break;
        }
        return result;
    }

    public String getAddress() {
        return (address == null) ? "" : address;
    }

    public int getBindIndex() {
        return bindIndex;
    }

    public int getBindKeyIndex() {
        return bindKeyIndex;
    }

    public int getKeyCount() {
        return keyCount;
    }

    public String getName() {
        return (name == null) ? "" : name;
    }

    public int getSelfIndex() {
        return selfIndex;
    }

    /**
     * from never sets timestamp, so it stays 0 unless setTimestamp is called.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public String getVersion() {
        return (version == null) ? "" : version;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    @NonNull
    public String toString() {
        return "RemoteControlProperty{"
                + "name='"
                + name
                + '\''
                + ", version='"
                + version
                + '\''
                + ", address='"
                + address
                + '\''
                + ", timestamp="
                + timestamp
                + ", bindIndex="
                + bindIndex
                + ", keyCount="
                + keyCount
                + ", bindKeyIndex="
                + bindKeyIndex
                + ", selfIndex="
                + selfIndex
                + '}';
    }
}
