/*
 * Builds a gateway's status from a mesh status bean. The static from first lets DeviceStatus.from
 * fill the shared fields into a new GatewayDeviceStatus, then sets each gateway field through one
 * static reader per property. Each reader looks up a single property string and converts it. The
 * JSON list readers decode with DeviceStatus.GSON and return an empty list when the string is
 * empty or fails to parse, while the schedule count falls back to -1. The feature flags are bits
 * of the numeric feature property, and hasWindowBind tests the two codes that from stores.
 */
package com.meizu.smarthome.bean.status;

import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import com.google.gson.reflect.TypeToken;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotMeshStatusBean;
import com.meizu.smarthome.bean.MatterFabric;
import com.meizu.smarthome.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GatewayDeviceStatus extends DeviceStatus {

    public boolean windowSta = false;
    public boolean isMatterEnable = false;
    public boolean isTimingEnable = false;
    public String qrCode = "";
    public String manualCode = "";
    /**
     * -1 stands for an unknown count; getScheCount returns it when sch_cnts is absent, empty or
     * cannot be decoded.
     */
    public int schCount = -1;
    public List<MatterFabric> fabricList = new ArrayList<>();

    public List<Integer> bridgeDeviceList = new ArrayList<>();
    public List<String> subDeviceList = new ArrayList<>();

    /**
     * Returns null for a null bean. Otherwise every gateway field is assigned below, so the
     * initial values above only last until from runs.
     */
    @WorkerThread
    public static DeviceStatus from(IotMeshStatusBean statusBean, DeviceInfo deviceInfo) {
        if (statusBean == null) {
            return null;
        }
        GatewayDeviceStatus gatewayDeviceStatus = DeviceStatus.from(statusBean, deviceInfo, new GatewayDeviceStatus());
        gatewayDeviceStatus.subDeviceList = getSubDeviceList(statusBean);
        gatewayDeviceStatus.isMatterEnable = isMatterEnable(statusBean);
        gatewayDeviceStatus.isTimingEnable = isTimingEnable(statusBean);
        gatewayDeviceStatus.windowSta = getWindowSta(statusBean);
        gatewayDeviceStatus.qrCode = getQrCode(statusBean);
        gatewayDeviceStatus.manualCode = getManualCode(statusBean);
        gatewayDeviceStatus.bridgeDeviceList = getBridgeDeviceList(statusBean);
        gatewayDeviceStatus.fabricList = getFabricList(statusBean);
        gatewayDeviceStatus.schCount = getScheCount(statusBean);
        return gatewayDeviceStatus;
    }

    public static List<Integer> getBridgeDeviceList(IotMeshStatusBean statusBean) {
        // mBriDev holds a JSON array of integers, so "[12,40]" decodes to [12, 40]. A parse error
        // is logged as a warning and an empty list is returned instead.
        String mBriDev = statusBean.findDeviceInfoProperty("mBriDev");
        if (!TextUtils.isEmpty(mBriDev)) {
            try {
                return DeviceStatus.GSON.fromJson(mBriDev, new TypeToken<List<Integer>>() {
                }.getType());
            } catch (Exception e) {
                LogUtil.w("SM_DeviceStatus", e.getMessage());
            }
        }
        return new ArrayList<>();
    }

    public static List<MatterFabric> getFabricList(IotMeshStatusBean statusBean) {
        // mFabric is decoded the same way as mBriDev, but into MatterFabric objects; empty or
        // undecodable text gives an empty list.
        String mFabric = statusBean.findDeviceInfoProperty("mFabric");
        if (!TextUtils.isEmpty(mFabric)) {
            try {
                return DeviceStatus.GSON.fromJson(mFabric, new TypeToken<List<MatterFabric>>() {
                }.getType());
            } catch (Exception e) {
                LogUtil.w("SM_DeviceStatus", e.getMessage());
            }
        }
        return new ArrayList<>();
    }

    public static String getManualCode(IotMeshStatusBean statusBean) {
        return statusBean.findDeviceInfoProperty("mManualCode");
    }

    public static String getQrCode(IotMeshStatusBean statusBean) {
        return statusBean.findDeviceInfoProperty("mQrCode");
    }

    public static int getScheCount(IotMeshStatusBean statusBean) {
        // Both a null and an empty property give the -1 "unknown" count without attempting to
        // parse.
        String sch_cnts = statusBean.findDeviceInfoProperty("sch_cnts");
        if (sch_cnts == null || sch_cnts.isEmpty()) {
            return -1;
        }
        try {
            // Only the first element of the JSON array is used, so "[4,9]" gives 4. An empty array
            // makes get(0) throw, and the catch turns that, like any other decoding failure, into
            // -1.
            return ((List<Integer>) DeviceStatus.GSON.fromJson(sch_cnts, new TypeToken<List<Integer>>() {
            }.getType())).get(0);
        } catch (Exception e) {
            LogUtil.e("SM_DeviceStatus", e);
            return -1;
        }
    }

    public static List<String> getSubDeviceList(IotMeshStatusBean statusBean) {
        // Unlike the other readers, this one uses a node property rather than a device-info
        // property; its value is a JSON array of strings.
        String subDeviceList = statusBean.findNodePropertyValue("subDeviceList");
        if (!TextUtils.isEmpty(subDeviceList)) {
            try {
                return DeviceStatus.GSON.fromJson(subDeviceList, new TypeToken<List<String>>() {
                }.getType());
            } catch (Exception e) {
                LogUtil.w("SM_DeviceStatus", e.getMessage());
            }
        }
        return new ArrayList<>();
    }

    private static List<MatterFabric> getTestData() {
        MatterFabric matterFabric = new MatterFabric();
        matterFabric.setName("Google");
        matterFabric.idx = 1;
        MatterFabric matterFabric2 = new MatterFabric();
        matterFabric2.setName("Apple");
        matterFabric2.idx = 2;
        MatterFabric matterFabric3 = new MatterFabric();
        matterFabric3.setName("Samsung");
        matterFabric3.idx = 3;
        List<MatterFabric> infoList = new ArrayList<>();
        infoList.add(matterFabric);
        infoList.add(matterFabric2);
        infoList.add(matterFabric3);
        return infoList;
    }

    private static List<Integer> getTestBriList() {
        return Arrays.asList(816);
    }

    public static boolean getWindowSta(IotMeshStatusBean statusBean) {
        String mWindowSta = statusBean.findDeviceInfoProperty("mWindowSta");
        // Both "1" and "1.0" count as on, so a value sent as a decimal number is still recognised.
        // Anything else, including null, is false.
        return "1".equals(mWindowSta) || "1.0".equals(mWindowSta);
    }

    public static boolean isMatterEnable(IotMeshStatusBean statusBean) {
        boolean isEnable = false;
        String feature = statusBean.findDeviceInfoProperty("feature");
        if (TextUtils.isEmpty(feature)) return false;
        try {
            // The feature text is parsed as a double and truncated, so "144.0" and "144" both give
            // 144 (0x90). Bit 4 (0x10) of 144 is set, so Matter is reported enabled. An unparsable
            // value is printed and leaves the result false.
            int feat = (int) Double.parseDouble(feature);
            int bit4 = (feat & 0x10) >>> 4;
            isEnable = bit4 == 1;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return isEnable;
    }

    public static boolean isTimingEnable(IotMeshStatusBean statusBean) {
        boolean isEnable = false;
        String feature = statusBean.findDeviceInfoProperty("feature");
        if (TextUtils.isEmpty(feature)) return false;
        try {
            int feat = (int) Double.parseDouble(feature);
            // Uses the same parse as isMatterEnable but tests bit 7 (0x80). For 144 that bit is
            // set, so timing is enabled; for 16 it is clear.
            int bit7 = (feat & 0x80) >>> 7;
            isEnable = bit7 == 1;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return isEnable;
    }

    public boolean hasWindowBind() {
        // A window binding is reported only when both the QR code and the manual code are
        // non-empty; TextUtils.isEmpty also treats null as empty.
        return !TextUtils.isEmpty(qrCode) && !TextUtils.isEmpty(manualCode);
    }
}
