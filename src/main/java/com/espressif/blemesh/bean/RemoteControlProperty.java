/*
 * Parses a frame listing the remote controls bound to a device into records holding MAC, version,
 * display name and position. Byte 5 gives the record count, and each record is read at the same
 * fixed offsets after the frame is re-sliced for it. Parsing stops at the first exception, but the
 * records parsed so far are still returned, so the result is never null though it may be short or
 * empty. Parsing never sets the timestamp; it stays 0 until setTimestamp is called.
 */
package com.espressif.blemesh.bean;

import android.util.Log;

import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.HexUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RemoteControlProperty {

    private static final String TAG = "SM_RemoteControlProperty";

    private static final String TYPE_SWITCH_1 = "T1K1";
    private static final String TYPE_SWITCH_2 = "T1K2";
    private static final String TYPE_SWITCH_3 = "T1K3";
    private static final String TYPE_SWITCH_L_1 = "T2K1";
    private static final String TYPE_SWITCH_L_2 = "T2K2";
    private static final String TYPE_SWITCH_L_3 = "T2K3";
    private static final String TYPE_DEFAULT = "T3K1";
    private static final String TYPE_FAN_LIGHT = "T4K0";
    private static final String TYPE_LIGHT = "T5K1";

    private long timestamp;
    private String name;
    private String address;
    private String version;
    private int bindIndex;

    public static List<RemoteControlProperty> from(byte[] data) {
        List<RemoteControlProperty> rcList = new ArrayList<>();
        try {
            // Read as a signed byte, so a count of 0x80 or more is negative and produces an empty
            // list.
            int number_of_mac = data[5];
            for (int i = 0; i < number_of_mac; i++) {
                if (i > 0) {
                    // Each record after the first re-slices data with DataUtil.subBytes at 19, and
                    // the offsets below are then read on the shortened array. Records are
                    // therefore taken to be 19 bytes apart.
                    data = DataUtil.subBytes(data, 19);
                }

                RemoteControlProperty rcProp = new RemoteControlProperty();
                String mac = (HexUtil.byteArrToHex(data[6])+":"
                        + HexUtil.byteArrToHex(data[7])+":"
                        + HexUtil.byteArrToHex(data[8])+":"
                        + HexUtil.byteArrToHex(data[9])+":"
                        + HexUtil.byteArrToHex(data[10])+":"
                        + HexUtil.byteArrToHex(data[11])).toUpperCase();
                String version =
                        Integer.parseInt(HexUtil.byteArrToHex(data[12]), 16)+"."
                                + Integer.parseInt(HexUtil.byteArrToHex(data[13]), 16)+"."
                                + Integer.parseInt(HexUtil.byteArrToHex(data[14]), 16);
                // Bytes 20 to 23 hold a four-character ASCII type code; bytes 15 to 19 are not
                // read.
                byte[] name = {data[20], data[21], data[22], data[23]};
                rcProp.name = getRcNameByType(new String(name, StandardCharsets.US_ASCII));
                // The record's position within the frame, counting from 0.
                rcProp.bindIndex = i;
                rcProp.address = mac;
                rcProp.version = version;
                rcList.add(rcProp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "parse rcList = " + rcList);
        return rcList;
    }

    private static String getRcNameByType(String type) {
        // Maps type codes to display strings. The T2K codes share one name and the T1K codes share
        // another, while T3K1 and any unrecognised code get the generic name.
        switch (type) {
            case TYPE_SWITCH_L_1:
            case TYPE_SWITCH_L_2:
            case TYPE_SWITCH_L_3: {
                return "智能开关（单火版）";
            }
            case TYPE_SWITCH_1:
            case TYPE_SWITCH_2:
            case TYPE_SWITCH_3: {
                return "智能开关（零火版）";
            }
            case TYPE_LIGHT: {
                return "智能调光控制器";
            }
            case TYPE_FAN_LIGHT: {
                return "风扇灯遥控器";
            }
            case TYPE_DEFAULT:
            default: {
                return "智能控制器";
            }
        }
    }

    public String getAddress() {
        // Getters turn null fields into empty strings, so callers need no null checks.
        return address == null ? "" : address;
    }

    public int getBindIndex() {
        return bindIndex;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getVersion() {
        return version == null ? "" : version;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBindIndex(int bindIndex) {
        this.bindIndex = bindIndex;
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
    public String toString() {
        return "RemoteControlProperty{" +
                "name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", address='" + address + '\'' +
                ", timestamp=" + timestamp +
                ", bindIndex=" + bindIndex +
                '}';
    }
}
