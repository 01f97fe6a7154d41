/*
 * Holds one device being added as public fields; @Keep stops code shrinking from renaming or
 * removing them.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class AddDeviceBean {

    public String serial;
    public String deviceId;
    public String name;
    public String type;
    public String roomName;
    public long roomId;
    public String iotName;
    public String productId;
    public String phyModel;

    @NonNull
    @Override
    public String toString() {
        // Prints only serial through roomId; iotName, productId and phyModel are left out, and
        // roomId is quoted like a string.
        return "AddDeviceBean{" +
                "serial='" + serial + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", roomName='" + roomName + '\'' +
                ", roomId='" + roomId + '\'' +
                '}';
    }
}
