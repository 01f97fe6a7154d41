/*
 * Carries the request for creating a mesh group under a gateway: the constructor fills every field
 * once, and toString renders them as JSON-shaped object text.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.NonNull;

import com.meizu.smarthome.util.ArrayUtil;

import java.util.List;
import java.util.Map;

public class AddMeshGroupParam {
    private String gatewaySerial;
    private String gatewayMac;
    private String groupRootBleMac;
    private String type;
    private String productId;
    private long roomId;
    private String name;
    private String room;
    private String groupId;
    private List<MeshDeviceParams> meshGroupDeviceList;
    private Map<String, String> extensions;

    /**
     * Arguments arrive in a different order from the field list; roomName lands in the field room,
     * and the list and map are stored as given.
     */
    public AddMeshGroupParam(String gatewaySerial, String gatewayMac, String groupRootBleMac, String groupId, String name, String type, String productId, long roomId, String roomName, List<MeshDeviceParams> meshGroupDeviceList, Map<String, String> extensions) {
        this.gatewaySerial = gatewaySerial;
        this.gatewayMac = gatewayMac;
        this.groupRootBleMac = groupRootBleMac;
        this.groupId = groupId;
        this.name = name;
        this.type = type;
        this.productId = productId;
        this.roomId = roomId;
        this.room = roomName;
        this.meshGroupDeviceList = meshGroupDeviceList;
        this.extensions = extensions;
    }

    @NonNull
    @Override
    public String toString() {
        // Each scalar is wrapped in double quotes as is, so roomId 12 becomes "roomId":"12" and a
        // null name becomes "name":"null"; the device list and extensions map are spliced in from
        // ArrayUtil.toString without surrounding quotes.
        return "{" +
                "\"gatewaySerial\":" + "\"" + gatewaySerial +"\","+
                "\"gatewayMac\":" + "\"" + gatewayMac +"\","+
                "\"groupRootBleMac\":" + "\"" + groupRootBleMac +"\","+
                "\"type\":" + "\"" + type + "\"," +
                "\"productId\":" + "\"" + productId +"\","+
                "\"roomId\":" + "\"" + roomId +"\","+
                "\"name\":" + "\"" + name +"\","+
                "\"room\":" + "\"" + room +"\","+
                "\"groupId\":" + "\"" + groupId +"\","+
                "\"meshGroupDeviceList\":" + ArrayUtil.toString(meshGroupDeviceList) +
                ","+"\"extensions\":" + ArrayUtil.toString(extensions) +"}";
    }
}
