/*
 * Holds a timing-task response: a success flag, message and string code, plus the list of mesh
 * timings that Gson reads from the JSON key "data". Each Timing carries an id, schedule JSON text,
 * an active flag, a mesh address and a MAC. A Timing can move between Android components through a
 * Parcel, and equals and hashCode compare all five of its fields.
 */
package com.meizu.smarthome.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

@Keep
public class MeshTimingTaskBean implements Serializable {

    public static final Integer CODE_FAIL = -1;
    public String message;
    public boolean success;
    /**
     * Gson maps the JSON key "data" onto this field, so renaming the field does not change the
     * wire name.
     */
    @SerializedName(value = "data")
    public List<Timing> timings;
    public String code;

    /**
     * Only code and timings are printed; message and success are left out of the log text.
     */
    @Override
    public String toString() {
        return "TimingTaskBean{" +
                "code=" + code +
                ", timings=" + timings +
                '}';
    }

    public static class Timing implements Parcelable {
        public long id; // 定时任务ID
        public String scheduleJson; // 定时任务具体内容
        public Boolean active; // 定时任务是否有效
        public long addr; // mesh地址
        public String mac; // mesh设备MAC地址

        /**
         * Sets the given id with defaults: empty schedule and MAC, address 0, and active true.
         */
        public Timing(long id, List<Integer> targetIndexList) {
            this.id = id;
            this.scheduleJson = "";
            this.active = true;
            this.addr = 0;
            this.mac = "";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Two timings are equal only when id, addr, mac, scheduleJson and active all match;
         * Objects.equals lets null strings or a null active compare equal to null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Timing timing = (Timing) o;
            return id == timing.id && addr == timing.addr && Objects.equals(mac, timing.mac) &&
                    Objects.equals(scheduleJson, timing.scheduleJson) && Objects.equals(active, timing.active);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, scheduleJson, active, addr, mac);
        }

        @NonNull
        @Override
        public String toString() {
            return "Timing{" +
                    "id=" + id +
                    ", addr=" + addr +
                    ", mac=" + mac +
                    ", active=" + active +
                    ", schedule=" + scheduleJson +
                    '}';
        }

        /**
         * The write order is scheduleJson, id, active, addr, mac, and the Parcel constructor reads
         * in the same order. Reordering one side alone shifts every later field.
         */
        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(this.scheduleJson);
            dest.writeLong(this.id);
            // active travels as an int: true is written as 1 and false as 0.
            dest.writeInt(this.active ? 1 : 0);
            dest.writeLong(this.addr);
            dest.writeString(this.mac);
        }

        public Timing(Parcel in) {
            this.scheduleJson = in.readString();
            this.id = in.readLong();
            // Only a stored 1 reads back as true; any other int gives false.
            this.active = in.readInt() == 1;
            this.addr = in.readLong();
            this.mac = in.readString();
        }

        /**
         * Android needs this static CREATOR to rebuild Timing objects and arrays from a Parcel.
         */
        public static final Creator<Timing> CREATOR = new Creator<Timing>() {
            @Override
            public Timing createFromParcel(Parcel in) {
                return new Timing(in);
            }

            @Override
            public Timing[] newArray(int size) {
                return new Timing[size];
            }
        };
    }

}
