/*
 * Holds a device list plus an Order of two strings; the nested types also carry @Keep, so their
 * fields survive shrinking.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class AllDevicesBean {

    public List<Device> devices;
    public Order order;

    @Keep
    public static class Device {

        public String iotName;
        public String deviceId;
        public String deviceName;
        public String type;
        public String model;
        public String physicalModel;
        public String productId;
        public String roomName;
        public long roomId;
        /**
         * group and irRemote are boxed, so each stays null when absent rather than defaulting to
         * false.
         */
        public Boolean group;
        public Boolean irRemote;
        public String serial;
        public String lastModifyBy;
        public long lastModifyAt;
    }

    @Keep
    public static class Order {

        public String device;
        public String room;
    }
}
