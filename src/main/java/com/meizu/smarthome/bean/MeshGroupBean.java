/*
 * Plain data holder for one mesh group entry: room, names, type, serial and device id. @Keep keeps
 * its fields from being removed or renamed by code shrinking, so reflection-based JSON mapping
 * still matches the field names.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

@Keep
public class MeshGroupBean {


    /**
     * 房间名称
     */
    public String roomName;

    /**
     * 设备名称
     */
    public String name;

    public String iotName;

    /**
     * 房间 Id
     */
    public long roomId;

    /**
     * Mesh的类型
     */
    public String type;

    public String serial;

    public String deviceId;

    @Override
    public String toString() {
        // Debug text only; strings are quoted except type and deviceId.
        return "MeshGroupBean{" +
                "roomName='" + roomName + '\'' +
                ", name='" + name + '\'' +
                ", iotName='" + iotName + '\'' +
                ", roomId=" + roomId +
                ", type=" + type +
                ", serial='" + serial + '\'' +
                ", deviceId=" + deviceId +
                '}';
    }
}
