/*
 * Holds a room list and an Order of two strings; each Room has a name, id, orders text, an int def
 * and modification data.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class AllRoomsBean {

    public List<Room> rooms;
    public Order order;

    @Keep
    public static class Room {

        public String name;
        public long roomId;
        public String orders;
        public int def;
        public String lastModifyBy;
        public long lastModifyAt;
    }

    @Keep
    public static class Order {

        public String device;
        public String room;
    }
}
