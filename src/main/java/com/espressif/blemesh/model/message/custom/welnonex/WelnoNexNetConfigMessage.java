/*
 * Builds a network configuration set request: id 0x000F, a four-byte sequence, then
 * type-length-value entries for SSID, password, the flymeId string and network type, and finally a
 * 0 result byte. The constructor makes every string non-null, so building the payload never meets
 * a null.
 */
package com.espressif.blemesh.model.message.custom.welnonex;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropSetMessage;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

@SuppressWarnings("FieldCanBeLocal")
public class WelnoNexNetConfigMessage extends WelnoNexUserPropSetMessage {

    public static int TYPE_WIFI = 0;
    public static int TYPE_ETHERNET = 1;

    // { 0x1F, "wifi-ssid" },
    // { 0x20, "wifi-password" },
    // { 0x21, "flymeid" },
    // { 0x22, "location-lat" },
    // { 0x23, "location-lng" },
    // { 0x24, "net-type" }
    private static final int MZ_MESH_PROP_NET_CONFIG = 0x000F;
    /**
     * Key bytes that open each entry of the payload.
     */
    private static final int DATA_WIFI_SSID = 0x1F;
    private static final int DATA_WIFI_PASSWORD = 0x20;
    private static final int DATA_FLYMEID = 0x21;
    private static final int DATA_LOCATION_LAT = 0x22;
    private static final int DATA_LOCATION_LNG = 0x23;
    private static final int DATA_NET_TYPE = 0x24;
    private static final int DATA_SEQ = 0x0F;

    private int seq;
    private int type;
    private String ssid;
    private String pwd;
    private String flymeId;
    private String lat;
    private String lng;

    public WelnoNexNetConfigMessage(App app,
                                 Node dstNode,
                                 int type,
                                 String ssid,
                                 String pwd,
                                 String flymeId,
                                 String lat,
                                 String lng, int seq) {
        super(app, dstNode);
        this.seq = seq;
        this.type = type;
        // Null inputs become empty strings, which encode as an entry with length 0 and no content,
        // for example 1F 00 for a missing SSID.
        this.ssid = ssid == null ? "" : ssid;
        this.pwd = pwd == null ? "" : pwd;
        this.flymeId = flymeId == null ? "" : flymeId;
        this.lat = lat == null ? "" : lat;
        this.lng = lng == null ? "" : lng;
    }

    @Override
    public byte[] getParameters() {

        byte[] propIdBytes = MeshUtils.longToLittleEndianBytes(MZ_MESH_PROP_NET_CONFIG, 2);
        byte[] resultBytes = MeshUtils.longToBigEndianBytes(0, 1);

        // seq 只取低 8 位，按符号扩展写入 4 字节
        byte[] seqBytes = MeshUtils.longToLittleEndianBytes((byte) seq, 4);

        // 每项数据按 类型、长度、内容 排列
        byte[] ssidKey = new byte[]{(byte) DATA_WIFI_SSID};
        // getBytes uses the platform default charset, which is UTF-8 on Android, so non-ASCII text
        // takes more than one byte per character.
        byte[] ssidBytes = ssid.getBytes();
        // The length is one byte, so only its low 8 bits survive: a 300-byte value would be
        // labelled 44.
        byte[] ssidLength = {(byte) ssidBytes.length};

        byte[] pwdKey = new byte[]{(byte) DATA_WIFI_PASSWORD};
        byte[] pwdBytes = pwd.getBytes();
        byte[] pwdLength = {(byte) pwdBytes.length};

        byte[] flymeIdKey = new byte[]{(byte) DATA_FLYMEID};
        byte[] flymeIdBytes = flymeId.getBytes();
        byte[] flymeIdLength = {(byte) flymeIdBytes.length};

        byte[] netTypeKey = new byte[]{(byte) DATA_NET_TYPE};
        // The network type is always a one-byte entry; for example, TYPE_ETHERNET gives 24 01 01.
        byte[] netTypeBytes = {(byte) type};
        byte[] netTypeLength = {(byte) netTypeBytes.length};

        // The order is fixed: id, sequence, SSID, password, flymeId, network type, result; the
        // empty arrays add no bytes. An SSID of "abc" contributes 1F 03 61 62 63.
        return DataUtil.mergeBytes(
                propIdBytes,
                new byte[]{},
                seqBytes,
                ssidKey, ssidLength, ssidBytes,
                pwdKey, pwdLength, pwdBytes,
                flymeIdKey, flymeIdLength, flymeIdBytes,
                netTypeKey, netTypeLength, netTypeBytes,
                new byte[]{},
                resultBytes
        );
    }
}
