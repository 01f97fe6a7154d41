/*
 * Models a timer-task response from the server and the timers in it: Gson fills message, success,
 * code and the "data" list of Timing objects. Each Timing holds a Schedule of weekdays,
 * hour-minute time and event codes, plus its id, light-mode index, active flag, device address and
 * mac. A Timing can also be built locally from an id and event list, turned into a JSON string
 * with toJson, or passed through a Parcel, where its Schedule travels as a Serializable.
 */
package com.meizu.smarthome.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

@Keep
public class TimingTaskBean implements Serializable {

    public static final Integer CODE_FAIL = -1; // 指令错误

    public String message;
    public boolean success;
    public String code;

    @SerializedName("data")
    public List<Timing> timings;

    public static class Schedule implements Serializable {
        public List<Integer> days; // Array	否	定时器任务开启时间（周日:0,周一:1,周二:2,周三:3,周四:4,周五:5,周六:6。如: [2,4]或[0,2,3,4,5]。
        // 如果该字段为空,表示一次性任务
        public List<Integer> time; // Array	是	定时器任务开启时间（小时[0-23],分钟[0-59]。如: 8时34分,其值为[8,34]），必须为长度为2的整数数组
        public List<Integer> evt; // Array	是	定时器任务事件回调（0:关灯；1:开灯；2:灯光模式）

        /**
         * Sets only evt. Days and time stay null, and per the field notes a null days list means a
         * one-time task.
         */
        public Schedule(List<Integer> evt) {
            this.evt = evt;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Schedule schedule = (Schedule) o;
            // Objects.equals makes two null lists match, so two schedules built from equal evt
            // lists with no days or time set are equal.
            return Objects.equals(days, schedule.days) &&
                    Objects.equals(time, schedule.time) &&
                    Objects.equals(evt, schedule.evt);
        }

        @Override
        public int hashCode() {
            return Objects.hash(days, time, evt);
        }

        @Override
        public String toString() {
            return "Schedule{" +
                    ", days=" + days +
                    ", time=" + time +
                    ", evt=" + evt +
                    '}';
        }
    }

    public static class Timing implements Parcelable {
        public Schedule schedule;   // Schedule	是	定时器信息
        public long id; // 定时器编号
        public int select; // int	是	选择的光模式下标，当evt数组中包含2的时候，此字段生效
        public Boolean active; // Boolean	是	定时器功能是否开启
        public long addr;		//Number 是 设备地址
        public String mac;      //String 是 设备mac

        /**
         * keys becomes the schedule's evt list. The timer starts active, with light-mode index 0,
         * address 0 and an empty mac.
         */
        public Timing(long id, List<Integer> keys) {
            super();
            this.id = id;
            this.schedule = new Schedule(keys);
            this.active = true;
            this.select = 0;
            this.addr = 0;
            this.mac = "";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Timing timing = (Timing) o;
            return id == timing.id &&
                    select == timing.select &&
                    addr == timing.addr &&
                    Objects.equals(mac, timing.mac) &&
                    Objects.equals(schedule, timing.schedule) &&
                    Objects.equals(active, timing.active);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, schedule, active, select, addr, mac);
        }

        /**
         * Builds the JSON by hand, with active and id as quoted strings and addr as a bare number,
         * then embeds Gson's output for schedule. Gson drops null fields, so id 7, addr 12, mac
         * "AB" and evt [1] give
         * {"active":"true","id":"7","addr":12,"mac":"AB","schedule":{"evt":[1]}}. Locale.ENGLISH
         * keeps the %d digits in ASCII.
         */
        public String toJson() {
            return String.format(Locale.ENGLISH, "{\"active\":\"%s\",\"id\":\"%s\",\"addr\":%d,\"mac\":\"%s\",\"schedule\":%s}",
                    active,
                    id,
                    addr,
                    mac,
                    new Gson().toJson(schedule));
        }

        @Override
        public String toString() {
            return "Timing{" +
                    "id=" + id +
                    ", addr=" + addr +
                    ", mac=" + mac +
                    ", active=" + active +
                    ", schedule=" + schedule +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order here must match the Parcel constructor: schedule, id, select, active, addr,
         * mac. active is written as 1 or 0 and read back as true only for 1.
         */
        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeSerializable(this.schedule);
            dest.writeLong(this.id);
            dest.writeInt(this.select);
            dest.writeInt(this.active ? 1 : 0);
            dest.writeLong(this.addr);
            dest.writeString(this.mac);
        }

        public Timing(Parcel in) {
            // readSerializable returns Object, so the cast to Schedule relies on writeToParcel
            // having written a Schedule first.
            this.schedule = (Schedule) in.readSerializable();
            this.id = in.readLong();
            this.select = in.readInt();
            this.active = in.readInt() == 1;
            this.addr = in.readLong();
            this.mac = in.readString();
        }

        public static final Creator<Timing> CREATOR = new Creator<Timing>() {
            @Override
            public Timing createFromParcel(Parcel source) {
                return new Timing(source);
            }

            @Override
            public Timing[] newArray(int size) {
                return new Timing[size];
            }
        };
    }

    @Override
    public String toString() {
        return "TimingTaskBean{" +
                "code=" + code +
                ", timings=" + timings +
                '}';
    }
}
