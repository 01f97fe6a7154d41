/*
 * Decodes a light's status frame into public fields. Byte 1 of the frame picks the layout. Layout
 * 0 carries a length-prefixed block with name, MAC and version, followed by a length-prefixed
 * hardware-status block; layout 2 carries only a hardware-status block at offset 4. Both paths end
 * in parseHWStatus, which unpacks the bit flags, brightness and colour-temperature gears. Any
 * other layout byte, or any exception while reading, yields null.
 */
package com.espressif.blemesh.bean;

import android.util.Log;

import androidx.annotation.NonNull;

import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.HexUtil;

import java.util.Arrays;

public class LightDeviceProperty extends MeshDeviceProperty {

    private static final String TAG = "SM_LightDeviceProperty";

    public String iotName;
    public String mac;
    public String version;

    public int deviceType;
    public boolean powerOn;
    public int brightness;
    public int tempPercent;
    public boolean fade;
    public boolean switchGearOnReboot;
    /**
     * Gear values in the order warm, neutral, cold, filled from hardware-status bytes 4 to 6.
     */
    public int[] tempGear = new int[3];

    /**
     * Set from bytes 8 and 9 only when the whole-number brightness byte is 0; otherwise it is
     * reset to 0.
     */
    public int brightnessDecimal;

    public static LightDeviceProperty from(byte[] data) {
        try {
            LightDeviceProperty lightDeviceProperty = null;

            boolean isType0 = (0xFF & data[1]) == 0x00;
            boolean isType2 = (0xFF & data[1]) == 0x02;
            if (isType0) {
                lightDeviceProperty = new LightDeviceProperty();
                byte correspondType = data[4];
                // The power-state block begins at offset 6 and its length comes from byte 5. index
                // then points just past it, where a connect-state byte and the hardware-status
                // length byte come before the hardware-status block.
                int powerState_len = 0xFF & data[5];
                byte[] powerState_val = DataUtil.subBytes(data, 6, powerState_len);
                int index = 6 + powerState_len;

                byte connectState = data[index];
                int hardwareStatus_len = (0xFF & data[1+index]);
                byte[] hardwareStatus_val = DataUtil.subBytes(data, 2+index, hardwareStatus_len);

                // Name characters are the four bytes from position 1 of the power-state block,
                // decoded with the platform default charset. Bytes 5 to 10 below form the MAC as
                // six colon-separated upper-case hex pairs.
                lightDeviceProperty.iotName = new String(DataUtil.subBytes(powerState_val, 1, 4));
                lightDeviceProperty.mac = (HexUtil.byteArrToHex(powerState_val[5])+":"
                        + HexUtil.byteArrToHex(powerState_val[6])+":"
                        + HexUtil.byteArrToHex(powerState_val[7])+":"
                        + HexUtil.byteArrToHex(powerState_val[8])+":"
                        + HexUtil.byteArrToHex(powerState_val[9])+":"
                        + HexUtil.byteArrToHex(powerState_val[10])).toUpperCase();
                // Bytes 11 to 13 are turned into hex text and parsed back in base 16, giving
                // decimal parts, so 0x01, 0x0A, 0x03 give "1.10.3". A parse failure only leaves
                // version null.
                try {
                    lightDeviceProperty.version =
                            Integer.parseInt(HexUtil.byteArrToHex(powerState_val[11]), 16) + "."
                            + Integer.parseInt(HexUtil.byteArrToHex(powerState_val[12]), 16) + "."
                            + Integer.parseInt(HexUtil.byteArrToHex(powerState_val[13]), 16);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                parseHWStatus(lightDeviceProperty, hardwareStatus_val);
            } else if (isType2) {
                lightDeviceProperty = new LightDeviceProperty();
                // The type-2 frame has a fixed ten-byte hardware-status block starting at offset
                // 4, which is enough for parseHWStatus to reach index 9.
                byte[] hardwareStatus_val = DataUtil.subBytes(data, 4, 10);
                parseHWStatus(lightDeviceProperty, hardwareStatus_val);
            }

            if (lightDeviceProperty != null) {
                Log.d(TAG, lightDeviceProperty.toString());
            }
            return lightDeviceProperty;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void parseHWStatus(LightDeviceProperty mdp, byte[] hdwStatusVal) {
        // Byte 0 packs the flags: the upper nibble is the device type, and bits 3, 2 and 1 are
        // power, fade and gear-on-reboot. The mask after the shift drops sign extension, so 0xB8
        // gives type 11 with power on and fade and gear-on-reboot off.
        mdp.deviceType = (hdwStatusVal[0] >> 4) &0xf;
        mdp.powerOn = ((hdwStatusVal[0] >> 3) &1) == 1;
        mdp.fade = ((hdwStatusVal[0] >> 2) &1) == 1;
        mdp.switchGearOnReboot = ((hdwStatusVal[0] >> 1) &1) == 1;
        mdp.tempPercent = 0xFF & hdwStatusVal[3];
        int warmGear = 0xFF & hdwStatusVal[4];
        int neutralGear = 0xFF & hdwStatusVal[5];
        int coldGear = 0xFF & hdwStatusVal[6];
        mdp.tempGear[0] = warmGear;
        mdp.tempGear[1] = neutralGear;
        mdp.tempGear[2] = coldGear;
        int brightness = 0xFF & hdwStatusVal[2];
        mdp.brightness = brightness;
        // A brightness byte of 0 switches to the 16-bit big-endian value in bytes 8 and 9, so 0x01
        // and 0x2C give 300.
        if (brightness < 1) {
            mdp.brightnessDecimal = (0xFF & hdwStatusVal[8]) * 256 + (0xFF & hdwStatusVal[9]);
        } else {
            mdp.brightnessDecimal = 0;
        }
        Log.d(TAG, "brightness origin value = " + HexUtil.byteArrToHex(hdwStatusVal[2]) + ", "
                + HexUtil.byteArrToHex(hdwStatusVal[8]) + HexUtil.byteArrToHex(hdwStatusVal[9]));
        Log.d(TAG, "parse brightness = " + mdp.brightness + ", brightnessDecimal = " + mdp.brightnessDecimal);
    }

    @NonNull
    @Override
    public String toString() {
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
