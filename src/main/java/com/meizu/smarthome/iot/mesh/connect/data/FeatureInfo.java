/*
 * Decodes device capability flags from a single byte of an advertised payload into five booleans.
 * The getters then report them, and toString logs them.
 */
package com.meizu.smarthome.iot.mesh.connect.data;

import com.meizu.smarthome.util.LogUtil;

public class FeatureInfo {

    private static final String TAG = "IOT_FeatureInfo";

    private boolean bleEnable;

    private boolean gatewayEnable;

    private boolean isMatterEnable;

    private boolean isSupportGroup;

    private boolean wifiEnable;

    /**
     * Logs the decoded result through toString before returning; nothing is cached, so each call
     * builds a fresh instance.
     */
    public static FeatureInfo from(byte[] payloadData) {
        FeatureInfo info = new FeatureInfo();

        // payloadData must have at least 8 bytes or this throws. Each flag is one bit of byte 7,
        // from bit 0 for the gateway up to bit 4 for Matter. For 0x0B, gateway, BLE and group are
        // true while Wi-Fi and Matter are false.
        byte featureByte = payloadData[7];
        info.gatewayEnable = (featureByte & 0x01) == 1;
        info.bleEnable = ((featureByte & 0x02) >>> 1) == 1;
        info.wifiEnable = ((featureByte & 0x04) >>> 2) == 1;
        info.isSupportGroup = ((featureByte & 0x08) >>> 3) == 1;
        info.isMatterEnable = ((featureByte & 0x10) >>> 4) == 1;

        LogUtil.i(TAG, "FeatureInfo from: " + info);
        return info;
    }

    public boolean isBleEnable() {
        return bleEnable;
    }

    public boolean isGatewayEnable() {
        return gatewayEnable;
    }

    public boolean isSupportGroup() {
        return isSupportGroup;
    }

    public boolean isWifiEnable() {
        return wifiEnable;
    }

    @Override
    public String toString() {
        return "FeatureInfo{" +
                "gatewayEnable=" + gatewayEnable +
                ", bleEnable=" + bleEnable +
                ", wifiEnable=" + wifiEnable +
                ", isSupportGroup=" + isSupportGroup +
                ", isMatterEnable=" + isMatterEnable +
                '}';
    }
}
