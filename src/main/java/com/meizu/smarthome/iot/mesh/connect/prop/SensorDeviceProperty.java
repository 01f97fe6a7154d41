/*
 * Decodes a sensor's status packet using the same two layouts as the light decoder. Byte 1 equal
 * to 0x00 means an info block (name, MAC) followed by a status block. Byte 1 equal to 0x02 means
 * only a status block, starting at byte 4. parseHWStatus reads the device type, a three-part
 * version and three flag bits from that block. Any other layout, or an exception while decoding,
 * yields null.
 */
package com.meizu.smarthome.iot.mesh.connect.prop;

import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.HexUtil;
import com.meizu.smarthome.util.LogUtil;

public class SensorDeviceProperty extends MeshDeviceProperty {
    private static final String TAG = "SM_MeshSensorStatus";
    //ALL
    public String iotName;
    public String mac;
    public String version;
    //用以定义设备具体型号
    public int deviceType;
    //dynamic
    public boolean lowBattery;//低电量
    public boolean dark;//明暗
    public boolean activated;//人体红外

    public SensorDeviceProperty() {

    }

    public static SensorDeviceProperty from(byte[] value) {
        try {
            boolean isFullEvent = (value[1] & 0xff) == 0x00;
            boolean isDynamicEvent = (value[1] & 0xff) == 0x02;
            SensorDeviceProperty status = null;
            if (isFullEvent) {
                byte event_length = value[4];
                int sub_info_length = value[5] & 0xff;
                byte[] sub_info = DataUtil.subBytes(value, 6, sub_info_length);
                int offset = 6;
                byte sub_status_type = value[offset + sub_info_length];
                int sub_status_length = value[offset + sub_info_length + 1] & 0xff;
                byte[] sub_status = DataUtil.subBytes(value, offset + sub_info_length + 2, sub_status_length);
                status = new SensorDeviceProperty();

                // Info byte 0 is skipped; bytes 1-4 become the name, and bytes 5-10 become the MAC
                // as upper-case hex joined by colons.
                status.iotName = new String(DataUtil.subBytes(sub_info, 1, 4));
                status.mac = (HexUtil.byteArrToHex(sub_info[5]) + ":" + HexUtil.byteArrToHex(sub_info[6]) + ":" +
                        HexUtil.byteArrToHex(sub_info[7]) + ":" +
                        HexUtil.byteArrToHex(sub_info[8]) + ":" + HexUtil.byteArrToHex(sub_info[9]) + ":" +
                        HexUtil.byteArrToHex(sub_info[10])).toUpperCase();
                parseHWStatus(status, sub_status);
                LogUtil.d(TAG, "all statusBean:" + status);

            } else if (isDynamicEvent) {
                // The dynamic layout always takes a fixed six bytes from offset 4, whatever the
                // packet length.
                byte[] sub_status = DataUtil.subBytes(value, 4, 6);
                status = new SensorDeviceProperty();
                parseHWStatus(status, sub_status);
                LogUtil.d(TAG, "dynamic statusBean:" + status);
            }
            return status;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void parseHWStatus(SensorDeviceProperty status, byte[] subHWStatus) {
        // The upper nibble of status byte 0 is the type, masked so that it cannot go negative.
        status.deviceType = (subHWStatus[0] >> 4) & 0x0F;
        try {
            // Bytes 1-3 print in decimal through a hex round trip, e.g. 0x01 0x00 0x0C gives
            // 1.0.12. Because version comes from the status block, the dynamic layout sets it too,
            // unlike in the light decoder. If parsing fails, version stays null.
            status.version = Integer.parseInt(HexUtil.byteArrToHex(subHWStatus[1]),16) + "." +
                    Integer.parseInt(HexUtil.byteArrToHex(subHWStatus[2]),16) +"." +
                    Integer.parseInt(HexUtil.byteArrToHex(subHWStatus[3]),16);

        } catch (NumberFormatException  e) {
            e.printStackTrace();
        }

        byte sensorLevelConfig = subHWStatus[4];
        // Byte 4 flags: bit 2 dark, bit 1 activated, bit 0 low battery; e.g. 0x05 gives dark and
        // low battery, not activated.
        status.dark = (((int) sensorLevelConfig & 0x04) >>> 2) == 1;
        status.activated = (((int) sensorLevelConfig & 0x02) >>> 1) == 1;
        status.lowBattery = (((int) sensorLevelConfig & 0x01) >>> 0) == 1;
    }

    @Override
    public String toString() {
        return "SensorDeviceProperty{" +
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
