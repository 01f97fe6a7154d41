/*
 * Holds a room: its id, name, default flag, the list of device entries and last edit time, plus a
 * checked flag for selection in the UI only. Identity is the roomId alone, so equals and hashCode
 * ignore every other field.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@Keep
public class RoomBean {
    public long roomId;
    public String name; // 房间名称
    public int def; // 是否默认 1：默认房间
    public List<String> deviceList; // 设备列表
    public long lastModifyAt; // 最后编辑时间
    /**
     * Being transient, checked is left out of Java serialization and, by default, out of Gson too.
     */
    public transient boolean checked; // 是否选中

    /**
     * Starts deviceList empty, so a newly built room has a non-null list.
     */
    public RoomBean() {
        deviceList = new ArrayList<>();
    }

    /**
     * Two rooms with the same roomId are equal even if their names or device lists differ, and
     * hashCode follows the same rule.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RoomBean roomBean = (RoomBean) o;
        return this.roomId == roomBean.roomId;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return Objects.hash(roomId);
    }

    @Override
    public String toString() {
        return "RoomBean{" +
                "roomId=" + roomId +
                ", name='" + name + '\'' +
                ", def='" + def + '\'' +
                ", deviceList=" + deviceList +
                ", lastModifyAt=" + lastModifyAt +
                ", checked=" + checked +
                '}';
    }
}
