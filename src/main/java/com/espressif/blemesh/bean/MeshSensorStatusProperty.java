/*
 * Decodes a sensor status frame into public fields, choosing the layout from byte 1 as the light
 * parser does. Layout 0 reads name and MAC from a length-prefixed block before the hardware-status
 * block; layout 2 takes six hardware-status bytes from offset 4. parseHWStatus supplies type,
 * version and the state flags. Any other layout byte, or any exception, gives null.
 */
package com.espressif.blemesh.bean;

import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.HexUtil;

public class MeshSensorStatusProperty extends MeshDeviceProperty {

    private static final String TAG = "SM_MeshSensorStatus";

    public String iotName;
    public String mac;
    public String version;

    public int deviceType;
    public boolean lowBattery;
    public boolean dark;
    public boolean activated;
    public boolean valid;

    public static MeshSensorStatusProperty from(byte[] data) {
        try {
            MeshSensorStatusProperty sensorStatus = null;

            boolean isType0 = (0xFF & data[1]) == 0x00;
            boolean isType2 = (0xFF & data[1]) == 0x02;
            if (isType0) {
                sensorStatus = new MeshSensorStatusProperty();
                byte correspondType = data[4];
                int powerState_len = 0xFF & data[5];
                byte[] powerState_val = DataUtil.subBytes(data, 6, powerState_len);
                int index = 6 + powerState_len;

                byte connectState = data[index];
                int hardwareStatus_len = (0xFF & data[1+index]);
                byte[] hardwareStatus_val = DataUtil.subBytes(data, 2+index, hardwareStatus_len);

                // The name comes from the four bytes at position 1 and the MAC from bytes 5 to 10
                // of the power-state block. Version is not read here; it comes from the
                // hardware-status block instead.
                sensorStatus.iotName = new String(DataUtil.subBytes(powerState_val, 1, 4));
                sensorStatus.mac = (HexUtil.byteArrToHex(powerState_val[5])+":"
                        + HexUtil.byteArrToHex(powerState_val[6])+":"
                        + HexUtil.byteArrToHex(powerState_val[7])+":"
                        + HexUtil.byteArrToHex(powerState_val[8])+":"
                        + HexUtil.byteArrToHex(powerState_val[9])+":"
                        + HexUtil.byteArrToHex(powerState_val[10])).toUpperCase();

                parseHWStatus(sensorStatus, hardwareStatus_val);
            } else if (isType2) {
                sensorStatus = new MeshSensorStatusProperty();
                byte[] hardwareStatus_val = DataUtil.subBytes(data, 4, 6);
                parseHWStatus(sensorStatus, hardwareStatus_val);
            }

            return sensorStatus;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void parseHWStatus(MeshSensorStatusProperty mdp, byte[] hdwStatusVal) {
        mdp.deviceType =(hdwStatusVal[0] >> 4)&0xf;
        try {
            // Bytes 1 to 3 are parsed as in the light parser, so 0x02, 0x00, 0x0F give "2.0.15". A
            // parse failure leaves version null.
            mdp.version =
                    Integer.parseInt(HexUtil.byteArrToHex(hdwStatusVal[1]), 16)+"."
                    +Integer.parseInt(HexUtil.byteArrToHex(hdwStatusVal[2]), 16)+"."
                    +Integer.parseInt(HexUtil.byteArrToHex(hdwStatusVal[3]), 16);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Byte 4 is a state code: 0x01 sets dark and 0xFF sets valid. The two are never both true,
        // and any other value leaves both false.
        mdp.dark = hdwStatusVal[4] == 0x01;
        mdp.valid = (0xFF & hdwStatusVal[4]) == 0xFF;
        // Bit 0 of byte 5 is the low-battery flag.
        mdp.lowBattery = ((hdwStatusVal[5]) &0x01) == 1;
        // The left operand evaluates to 1, so this keeps bit 1 of byte 5. A value of 0x03 sets
        // both activated and low battery; 0x02 sets only activated.
        mdp.activated = ((0xFFFFFFFF >>> 31) & ((hdwStatusVal[5]) >>> 1)) == 1;
    }

    @Override
    public String toString() {
        return "MeshSensorStatusProperty{" +
                "iotName='" + iotName + '\'' +
                ", mac='" + mac + '\'' +
                ", version='" + version + '\'' +
                ", deviceType=" + deviceType +
                ", lowBattery=" + lowBattery +
                ", dark=" + dark +
                ", activated=" + activated +
                '}';
    }
}
