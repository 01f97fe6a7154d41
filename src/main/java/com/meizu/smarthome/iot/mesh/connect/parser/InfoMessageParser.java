/*
 * Decodes info replies (version, remote-control list, battery, night light, light sleep and timer
 * ids) and hands the values to one registered IInfoCallback. parse chooses a handler by property
 * id. For id 0 it reads a sub-id at data[4] and reuses four handlers on a shortened array.
 * Handlers read fixed byte offsets. The version handler only logs bad data, while the battery,
 * night light, light sleep and timer handlers report fixed defaults instead. The timer handler
 * drops the callback after one call.
 */
package com.meizu.smarthome.iot.mesh.connect.parser;

import com.espressif.blemesh.client.abs.IMessageParser;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.HexUtil;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.data.RemoteControlInfo;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IInfoCallback;
import com.meizu.smarthome.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class InfoMessageParser implements IMessageParser {
    private static final String TAG = "SM_InfoMessageParser";
    /**
     * Package-private, and set through setCallback by the dispatcher; only the timer handler
     * resets it to null.
     */
    IInfoCallback mCallback;

    private void parseDeviceVersion(byte[] payload) {
        try {
            // Takes the high nibble of byte 4, so 0x35 gives 3. The mask also removes the sign
            // bits, so 0xF0 gives 15 rather than a negative number.
            int version = payload[4] >> 4 & 0x0F; // mz设备类型
            LogUtil.i(TAG, "mz device type = " + version);
            // Bytes 15, 16 and 17 become decimal parts, so 01 0A 03 gives "1.10.3". The payload
            // needs at least 18 bytes. A shorter one throws an index exception, which this catch
            // logs.
            String device_version = Integer.parseInt(HexUtil.byteArrToHex(payload[15]), 16) + "." + Integer.parseInt(HexUtil.byteArrToHex(payload[16]), 16) + "." + Integer.parseInt(HexUtil.byteArrToHex(payload[17]), 16);
            LogUtil.i(TAG, "mz device version = " + device_version);

            LogUtil.d(TAG, "mCallback is null ? " + (mCallback == null));
            if (mCallback != null) {
                mCallback.onGetDeviceVersion(device_version);
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException exception) {
            LogUtil.e(TAG, exception);
        }
    }

    /**
     * The tid bytes, read big-endian, become the id passed to the callback. With no callback set,
     * the payload is not parsed at all, and this handler has no catch of its own.
     */
    void parseRcList(byte[] idBytes, byte[] payload) {
        if (mCallback != null) {
            List<RemoteControlInfo> remoteControlInfoList = RemoteControlInfo.from(payload);
            mCallback.onGetRcList((int) MeshUtils.bigEndianBytesToLong(idBytes), remoteControlInfoList);
        }
    }

    /**
     * Reads the level from data[4], the charging flag from data[5] and the wired-charging flag
     * from data[7]; data[6] is skipped. A flag counts as set only when its byte is exactly 1. Any
     * exception, such as a payload under 8 bytes, reports 100, not charging and wired.
     */
    private void parseMeshDeviceBattery(byte[] data) {
        try {
            long value = MeshUtils.bigEndianBytesToLong(new byte[]{data[4]});//电量
            boolean charging = MeshUtils.bigEndianBytesToLong(new byte[]{data[5]}) == 1;
            boolean isWireCharging = MeshUtils.bigEndianBytesToLong(new byte[]{data[7]}) == 1;

            LogUtil.d(TAG, "parseMeshDeviceBattery.." + value + ", " + charging + "," + isWireCharging);
            if (mCallback != null) {
                mCallback.onGetMeshDeviceBattery((int) value, charging, isWireCharging);
            }
        } catch (Exception e) {
            if (mCallback != null) {
                mCallback.onGetMeshDeviceBattery(100, false, true);
            }
        }
    }

    /**
     * Reads the enable flag from data[4] and five single-byte values from data[5] to data[9], so
     * 10 bytes are needed. On any exception it reports disabled with 20, 6, 0, 0, 0.
     */
    private void parseMeshDeviceNightLight(byte[] data) {
        try {
            boolean enable = MeshUtils.bigEndianBytesToLong(new byte[]{data[4]}) == 1;
            int lightness_above_horizon = (int) MeshUtils.littleEndianBytesToLong(new byte[]{data[5]});
            int temperature_above_horizon = (int) MeshUtils.littleEndianBytesToLong(new byte[]{data[6]});
            int lightness_below_horizon = (int) MeshUtils.littleEndianBytesToLong(new byte[]{data[7]});
            int temperature_below_horizon = (int) MeshUtils.littleEndianBytesToLong(new byte[]{data[8]});
            int duration = (int) MeshUtils.littleEndianBytesToLong(new byte[]{data[9]});

            if (mCallback != null) {
                mCallback.onGetMeshDeviceNightLightInfo(enable,
                        lightness_above_horizon,
                        temperature_above_horizon,
                        lightness_below_horizon,
                        temperature_below_horizon,
                        duration);
            }
        } catch (Exception e) {
            if (mCallback != null) {
                mCallback.onGetMeshDeviceNightLightInfo(false, 20, 6, 0, 0, 0);
            }
        }
    }

    /**
     * data[4] gives the id count, and each following byte gives one id. For example, count 3 needs
     * data[5] to data[7], so at least 8 bytes. On any exception an empty list is sent instead, and
     * both paths clear the callback after one call.
     */
    private void parseMeshDeviceTimer(byte[] data) {
        try {
            int timerIdCount = (int) MeshUtils.littleEndianBytesToLong(new byte[]{data[4]});
            List<Long> timerIds = new ArrayList<>();
            for (int i = 0; i < timerIdCount; i++) {
                long timerId = MeshUtils.littleEndianBytesToLong(new byte[]{data[5 + i]});
                timerIds.add(timerId);
            }

            if (mCallback != null) {
                mCallback.onGetMeshDeviceTimerIds(timerIds);
                mCallback = null;
            }
        } catch (Exception e) {
            if (mCallback != null) {
                mCallback.onGetMeshDeviceTimerIds(new ArrayList<>());
                mCallback = null;
            }
        }
    }

    void setCallback(IInfoCallback callback) {
        mCallback = callback;
    }
    /**
     * Start and end are 2-byte little-endian values from data[5..6] and data[7..8], so 1E 00 gives
     * 30. On any exception it reports disabled with 10 and 1440 (24 * 60).
     */
    private void parseMeshDeviceLightSleep(byte[] data) {
        try {
            boolean enable = MeshUtils.bigEndianBytesToLong(new byte[]{data[4]}) == 1;
            byte[] startBytes = new byte[]{data[5], data[6]};
            byte[] endBytes = new byte[]{data[7], data[8]};

            long startTime = MeshUtils.littleEndianBytesToLong(startBytes);
            long endTime = MeshUtils.littleEndianBytesToLong(endBytes);
            if (mCallback != null) {
                mCallback.onGetMeshDeviceLightSleep(enable, (int) startTime, (int) endTime);
            }
        } catch (Exception e) {
            if (mCallback != null) {
                mCallback.onGetMeshDeviceLightSleep(false, 10, 24 * 60);
            }
        }
    }

    @Override
    public void parse(short propId, byte[] tid, byte[] data) {
        if (propId == 3) {
            parseRcList(tid, data);
        } else if (propId == 73) {
            parseMeshDeviceBattery(data);
        }  else if (propId == 71) {
            parseMeshDeviceLightSleep(data);
        } else if (propId == 70) {
            parseMeshDeviceNightLight(data);
        } else if (propId == 69){
            parseMeshDeviceTimer(data);
        }  else if (propId == 1) {
            parseDeviceVersion(data);
        } else if (propId == 0) {
            // 子属性 ID 位于 data[4]，其数据从 data[2] 开始按同样格式解析
            try {
                // A payload under 5 bytes throws here and is logged by the catch below. The
                // handlers catch their own errors, so this catch covers only the sub-id read and
                // the slicing. Sub-ids other than 69, 70, 71 and 73 are ignored.
                long subProp = DataUtil.bigEndianBytesToLong(new byte[]{data[4]});
                LogUtil.d(TAG, "subPropId = " + subProp);
                byte[] value = DataUtil.subBytes(data, 2);
                if(subProp == 73L) {
                    parseMeshDeviceBattery(value);
                } else if (subProp == 71L){
                    parseMeshDeviceLightSleep(value);
                } else if(subProp == 70L) {
                    parseMeshDeviceNightLight(value);
                } else if(subProp == 69L) {
                    parseMeshDeviceTimer(value);
                }
            } catch (Exception e) {
                LogUtil.w(TAG, "parse sub prop id error: " + e.getMessage());
            }
        }
    }
}
