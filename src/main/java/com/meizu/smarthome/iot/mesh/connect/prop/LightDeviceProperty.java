/*
 * Decodes a light's status packet into public fields. from picks the layout by byte 1. Value 0x00
 * carries an info block (name, MAC, version), then a hardware-status block, then an optional
 * remote-control record. Value 0x02 carries only the status block, starting at byte 4. Both
 * layouts use parseHWStatus for power, fade, brightness and temperature. Any other byte 1 value,
 * or any exception while decoding, yields null.
 */
package com.meizu.smarthome.iot.mesh.connect.prop;

import androidx.annotation.NonNull;

import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.HexUtil;
import com.meizu.smarthome.util.LogUtil;

import java.util.Arrays;

public class LightDeviceProperty extends MeshDeviceProperty {
    private static final String TAG = "SM_LightDeviceProperty";
    //所有属性
    public String iotName;
    public String mac;
    public String version;
    //动态属性
    public int deviceType;
    public boolean powerOn;
    public int brightness;
    public int tempPercent;
    /**
     * Set from status bytes 8-9 only when brightness is 0; otherwise it is forced to 0.
     */
    public int brightnessDecimal;

    /** 设备是否支持百万级调光*/
    public boolean isSupportMillionDimming;
    /**
     * Set only when the status block has at least 11 bytes; otherwise it stays false, and so does
     * defaultPowerState.
     */
    public boolean isSupportDefaultPowerState;
    public boolean fade;
    public boolean switchGearOnReboot;
    public int[] tempGear = new int[3];
    public boolean defaultPowerState;
    /**
     * True only in the full layout, when a type 3 record follows whose length byte exceeds 12.
     */
    public boolean hasRcList;

    public LightDeviceProperty() {
    }

    public static LightDeviceProperty from(byte[] value) {
        try {
            boolean isFullEvent = (value[1] & 0xff) == 0x00;
            boolean isDynamicEvent = (value[1] & 0xff) == 0x02;
            LightDeviceProperty status = null;
            if (isFullEvent) {
                byte event_length = value[4];
                int sub_info_length = value[5] & 0xff;
                // The info block starts at byte 6 with its length in byte 5; the status record's
                // type and length bytes follow directly after it.
                byte[] sub_info = DataUtil.subBytes(value, 6, sub_info_length);
                int offset = 6;
                byte sub_status_type = value[offset + sub_info_length];
                int sub_status_length = value[offset + sub_info_length + 1] & 0xff;
                byte[] sub_status = DataUtil.subBytes(value, offset + sub_info_length + 2, sub_status_length);
                status = new LightDeviceProperty();

                // Info byte 0 is skipped; bytes 1-4 become the name in the platform default
                // charset, and bytes 5-10 become the MAC.
                status.iotName = new String(DataUtil.subBytes(sub_info, 1, 4));
                status.mac = (HexUtil.byteArrToHex(sub_info[5]) + ":" + HexUtil.byteArrToHex(sub_info[6]) + ":" +
                        HexUtil.byteArrToHex(sub_info[7]) + ":" +
                        HexUtil.byteArrToHex(sub_info[8]) + ":" + HexUtil.byteArrToHex(sub_info[9]) + ":" +
                        HexUtil.byteArrToHex(sub_info[10])).toUpperCase();
                try {
                    // Each byte's hex text is parsed back in base 16, so 0x0A prints as 10. If
                    // parsing fails, version stays null and decoding goes on.
                    status.version = Integer.parseInt(HexUtil.byteArrToHex(sub_info[11]),16) + "." +
                            Integer.parseInt(HexUtil.byteArrToHex(sub_info[12]),16) +"." +
                            Integer.parseInt(HexUtil.byteArrToHex(sub_info[13]),16);
                } catch (NumberFormatException  e) {
                    e.printStackTrace();
                }

                parseHWStatus(status, sub_status);
                // Index just past the status block, where a remote-control record may begin.
                int rcListStartIndex = offset + sub_info_length + 2 + sub_status_length;
                // Requires at least three bytes from this index before peeking at the type and
                // length.
                if (rcListStartIndex + 2 < value.length) {
                    byte type = value[rcListStartIndex];
                    byte len = value[rcListStartIndex + 1];
                    // len is signed, so a length above 0x7F reads as negative and fails the > 12
                    // test.
                    if (type == 3 && len > 12) {
                        status.hasRcList = true;
                    }
                }
                LogUtil.d(TAG, "all property:" + status);

            } else if (isDynamicEvent) {
                // This layout has no info block, so name, MAC and version stay null and hasRcList
                // stays false.
                byte[] sub_status = DataUtil.subBytes(value, 4, value.length - 4);
                status = new LightDeviceProperty();
                parseHWStatus(status, sub_status);
                LogUtil.d(TAG, "dynamic property:" + status);
            }
            if (status != null) {
                LogUtil.d(TAG, status.toString());
            }
            return status;
        } catch (Exception e) {
            e.printStackTrace();
            // A short or malformed packet that indexes past the array lands here and yields null.
            return null;
        }
    }
    private static void parseHWStatus(LightDeviceProperty status, byte[] subHWStatus) {
        LogUtil.i(TAG, "parseHWStatus: " + HexUtil.byteArrToHex(subHWStatus));
        // Byte 0 packs flags: bits 7-4 type, bit 3 power, bit 2 fade, bit 1 gear-on-reboot. E.g.
        // 0x1A gives type 1, power on, fade off, gear-on-reboot on.
        status.deviceType = (subHWStatus[0] >> 4) & 0x0F;
        status.powerOn = ((subHWStatus[0] >> 3) & 0x01) == 1;
        status.fade = ((subHWStatus[0] >> 2) & 0x01) == 1;
        status.switchGearOnReboot = ((subHWStatus[0] >> 1) & 0x01) == 1;
        // Byte 1 is not read; byte 3 is the temperature percentage, unsigned 0-255.
        status.tempPercent = subHWStatus[3] & 0xFF;
        int gear0 = subHWStatus[4] & 0xFF, gear1 = subHWStatus[5] & 0xFF,
                gear2 = subHWStatus[6] & 0xFF;
        status.tempGear[0] = gear0;
        status.tempGear[1] = gear1;
        status.tempGear[2] = gear2;
        status.brightness = subHWStatus[2] & 0xFF;
        // A block of 10 or more bytes marks finer dimming support; shorter blocks leave
        // brightnessDecimal at its default.
        if (subHWStatus.length >= 10) {
            if (status.brightness < 1) {
                // Big-endian 16-bit value; e.g. 0x01 0x2C gives 1*256 + 44 = 300.
                status.brightnessDecimal = (subHWStatus[8] & 0xFF)*256 + (subHWStatus[9] & 0xFF);
            } else {
                status.brightnessDecimal = 0;
            }
            if (subHWStatus.length >= 11) {
                // Byte 10: bit 3 tells whether a default power state is supported, and bit 4 holds
                // that state.
                status.isSupportDefaultPowerState = ((subHWStatus[10] >> 3) & 0x01) == 1;
                status.defaultPowerState = ((subHWStatus[10] >> 4) & 0x01) == 1;
            }
            status.isSupportMillionDimming = true;
        } else {
            status.isSupportMillionDimming = false;
            LogUtil.d(TAG, "设置不支持万级调光...");
        }
        LogUtil.d(TAG, "parse brightness = " + status.brightness + ", brightnessDecimal = " + status.brightnessDecimal);
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out brightnessDecimal, the dimming flags, defaultPowerState and hasRcList.
        return "LightDeviceProperty{" +
                "iotName='" + iotName + '\'' +
                ", mac='" + mac + '\'' +
                ", version='" + version + '\'' +
                ", deviceType=" + deviceType +
                ", powerOn=" + powerOn +
                ", brightness=" + brightness +
                ", tempPercent=" + tempPercent +
                ", fade=" + fade +
                ", switchGearOnReboot=" + switchGearOnReboot +
                ", tempGear=" + Arrays.toString(tempGear) +
                '}';
    }
}
