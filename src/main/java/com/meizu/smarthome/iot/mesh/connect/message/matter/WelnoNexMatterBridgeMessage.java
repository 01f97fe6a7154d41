/*
 * Builds the set message for user property 59, which carries one device record and its list of
 * bridge configs. getParameters places the record from getMatterDeviceProp between a 2-byte
 * property id and a trailing zero byte. getMatterDeviceProp writes fixed-width fields from the
 * constructor values, then appends the config bytes that getConfigs flattens. All fields are set
 * once in the constructor, so the bytes depend only on them.
 */
package com.meizu.smarthome.iot.mesh.connect.message.matter;

import android.text.TextUtils;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.HexUtil;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;
import com.meizu.smarthome.iot.mesh.provision.data.MatterBridgeConfig;
import com.meizu.smarthome.util.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public class WelnoNexMatterBridgeMessage extends WelnoNexUserPropSetMessage {
    private static final String TAG = "SM_WelnoNexMatterSetupMessage";
    private final String mac;
    private final int productId;
    private final int deviceType;
    private final long meshAddr;
    private final String iotName;
    private final String label;
    private final boolean isGroup;
    private final List<MatterBridgeConfig> bridgeConfigs;

    public WelnoNexMatterBridgeMessage(App app, Node node, long msgId, String mac, int productId, int deviceType, long meshAddr,
                                   String iotName, String label, boolean isGroup, List<MatterBridgeConfig> bridgeConfigs) {
        super(msgId, app, node);
        this.mac = mac;
        this.productId = productId;
        this.deviceType = deviceType;
        this.meshAddr = meshAddr;
        this.iotName = iotName;
        this.label = label;
        this.isGroup = isGroup;
        this.bridgeConfigs = bridgeConfigs;
    }

    /**
     * Concatenates every config as a 2-byte big-endian type followed by its attribute decoded from
     * hex, or by a single 0x00 when the attribute is null or empty. For example, type 5 with
     * "0A01" gives 00 05 0A 01, and type 5 with no attribute gives 00 05 00. An empty list yields
     * an empty array.
     */
    private byte[] getConfigs() {
        byte[] data = new byte[0];
        for(MatterBridgeConfig matterBridgeConfig : bridgeConfigs){
            byte[] configType = MeshUtils.longToBigEndianBytes(matterBridgeConfig.getType(), 2);
            String attribute = matterBridgeConfig.getAttribute();
            if (!TextUtils.isEmpty(attribute)) {
                // The hex text is lowercased first, so upper-case input reaches the decoder as
                // lowercase.
                byte[] content = HexUtil.hexToByteArr(attribute.toLowerCase(Locale.ROOT));
                data = DataUtil.mergeBytes(data, configType, content);
            } else {
                data = DataUtil.mergeBytes(data, configType, new byte[]{0x00});
            }
        }
        return data;
    }

    public byte[] getMatterDeviceProp() {
        // Field order: command byte 2, a zero byte, 6 MAC bytes, the 2-byte mesh address, the IoT
        // name with no length prefix, the 4-byte product id, the 1-byte device type, the role, the
        // label length and label, then the config count and configs.
        byte[] cmd = MeshUtils.longToBigEndianBytes(2, 1);
        byte[] reserved = new byte[]{0x00};
        byte[] macBytes = new byte[6];
        // The MAC text is split on colons and each part is parsed as hex. Parts past the sixth are
        // ignored, and with fewer parts the remaining bytes stay zero. A non-hex part throws
        // NumberFormatException.
        String[] split = mac.split(":");
        for (int i = 0; i < split.length && i < 6; i++) {
            String s = split[i];
            macBytes[i] = (byte) Integer.parseInt(s, 16);
        }
        byte[] meshAddrBytes = MeshUtils.longToBigEndianBytes(meshAddr, 2);
        byte[] iotNameBytes = iotName.getBytes(StandardCharsets.UTF_8);
        byte[] productIdBytes = MeshUtils.longToBigEndianBytes(productId, 4);
        byte[] deviceTypeBytes = MeshUtils.longToBigEndianBytes(deviceType, 1);
        byte[] roleBytes = new byte[]{(byte) (isGroup ? 3 : 1)};
        byte[] labelBytes = label.getBytes(StandardCharsets.UTF_8);
        // This single byte counts UTF-8 bytes, not characters, so a label of two CJK characters
        // counts 6.
        byte[] labelLen = new byte[]{(byte) labelBytes.length};
        byte[] configNum = MeshUtils.longToBigEndianBytes(bridgeConfigs.size(), 1);
        byte[] configsBytes = getConfigs();


        byte[] mergeBytes = DataUtil.mergeBytes(cmd, reserved, macBytes, meshAddrBytes, iotNameBytes, productIdBytes, deviceTypeBytes,
                roleBytes, labelLen,labelBytes, configNum, configsBytes);

        LogUtil.i(TAG,"matter bri msg = " + HexUtil.byteArrToHex(mergeBytes));
        return mergeBytes;
    }

    @Override
    public byte[] getParameters() {
        byte[] propId = MeshUtils.longToLittleEndianBytes(59L, 2);
        byte[] matterDeviceProp = getMatterDeviceProp();
        byte[] len = MeshUtils.longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(propId, matterDeviceProp, len);
    }

    @Override
    public String toString() {
        return "WelnoNexMatterSetupMessage{" +
                "mac='" + mac + '\'' +
                ", productId=" + productId +
                ", meshAddr=" + meshAddr +
                ", iotName='" + iotName + '\'' +
                ", label='" + label + '\'' +
                '}';
    }
}
