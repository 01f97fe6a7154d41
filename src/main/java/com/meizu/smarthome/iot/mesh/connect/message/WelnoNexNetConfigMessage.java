/*
 * Builds a user property set for property 15 that hands network settings to a node as a sequence
 * number followed by key-length-value records. The constructor turns null strings into empty ones
 * so getParameters can call getBytes on every field. getParameters concatenates the id, the
 * sequence, and the records for ssid, pwd, flymeId and network type, then a zero byte.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;

public class WelnoNexNetConfigMessage extends WelnoNexUserPropSetMessage {
    private static final int MZ_MESH_PROP_NET_CONFIG = 15;
    private int seq;
    private int type;
    private String ssid;
    private String pwd;
    private String flymeId;
    private String lat;
    private String lng;

    /**
     * Values for the netType argument, written as the single value byte of the type record.
     */
    public static int TYPE_WIFI                 = 0;
    public static int TYPE_ETHERNET             = 1;

    /**
     * Record keys. Each record written is one key byte, one length byte, then the value bytes.
     */
    private static final int DATA_SEQ =         15;
    private static final int DATA_WIFI_SSID =   31;
    private static final int DATA_WIFI_PASSWORD = 32;
    private static final int DATA_FLYMEID =     33;
    private static final int DATA_LOCATION_LAT = 34;
    private static final int DATA_LOCATION_LNG = 35;
    private static final int DATA_NET_TYPE =     36;

    public WelnoNexNetConfigMessage(App app, Node node,
                                 int netType,
                                 String ssid, String pwd, String flymeId, String lat, String lng, int seq) {
        super(app, node);

        this.seq = seq;
        this.type = netType;

        this.ssid = ssid == null ? "" : ssid;
        this.pwd = pwd == null ? "" : pwd;
        this.flymeId = flymeId == null ? "" : flymeId;

        this.lat = lat == null ? "" : lat;
        this.lng = lng == null ? "" : lng;
    }


    @Override
    public byte[] getParameters() {
        byte[] intData = MeshUtils.longToLittleEndianBytes(MZ_MESH_PROP_NET_CONFIG, 2);
        byte[] flag = MeshUtils.longToBigEndianBytes(0, 1);


         byte dataInSeq = (byte) seq;

        // The sequence takes four little-endian bytes, so seq 5 becomes 05 00 00 00.
        byte[] seqUserData = MeshUtils.longToLittleEndianBytes(dataInSeq, 4);
        // getBytes uses the platform default charset, so the lengths below count encoded bytes,
        // not characters.
        byte data_ssid[] = this.ssid.getBytes();
        byte data_pwd[] = this.pwd.getBytes();
        byte data_flymeId[] = this.flymeId.getBytes();
        // Each length is cast to one byte, so every string value must encode to at most 255 bytes
        // for its record to be read back correctly.
        byte data_ssid_length = (byte) data_ssid.length;
        byte data_pwd_length = (byte) data_pwd.length;;
        byte data_flymeId_length = (byte) data_flymeId.length;;

        byte[] ssidKey = new byte[]{DATA_WIFI_SSID};
        byte[] ssidLength = new byte[]{data_ssid_length};
        byte[] pwdKey = new byte[]{DATA_WIFI_PASSWORD};
        byte[] pwdLength = new byte[]{data_pwd_length};
        byte[] flymeIdKey = new byte[]{DATA_FLYMEID};
        byte[] flymeIdLength = new byte[]{data_flymeId_length};
        byte[] netTypeKey = new byte[]{DATA_NET_TYPE};
        // The network type record always has length 1: key 36, length 1, then the type value.
        byte[] netTypeLength = new byte[]{1};
        byte[] data_netType = new byte[]{(byte) type};


        byte[] end = MeshUtils.longToBigEndianBytes(0, 1);
        // For ssid "ab", empty pwd and flymeId, seq 5 and TYPE_WIFI the payload is 0F 00 05 00 00
        // 00 1F 02 61 62 20 00 21 00 24 01 00 00.
        return DataUtil.mergeBytes(intData, seqUserData,
                    ssidKey, ssidLength, data_ssid,
                    pwdKey, pwdLength, data_pwd,
                    flymeIdKey, flymeIdLength, data_flymeId,
                    netTypeKey, netTypeLength, data_netType,
                    end);



    }
}
