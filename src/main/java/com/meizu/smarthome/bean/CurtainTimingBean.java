/*
 * Holds a device's list of curtain timings with an update time; each Timing carries days, a mode
 * and open and close times, and moves between components as a Parcelable whose write and read
 * order must match.
 */
package com.meizu.smarthome.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

@Keep
public class CurtainTimingBean implements Serializable {

    public String deviceId;
    public List<Timing> timings;
    public long lastUpdateTime;

    public static class Timing implements Parcelable {
        public int id;
        public String[] days;
        public int mode;
        public String openTime;
        public String closeTime;

        /**
         * Not written to the parcel, so it comes back false after a round trip.
         */
        public boolean checked;

        /**
         * New timings start at 8:00 open, 18:00 close and mode 1, with days left null.
         */
        public Timing(int id) {
            this.id = id;

            this.openTime = "8:00";
            this.closeTime = "18:00";
            this.mode = 1;
        }

        public static final Creator<Timing> CREATOR = new Creator<Timing>() {
            @Override
            public Timing createFromParcel(Parcel p) {
                return new Timing(p);
            }

            @Override
            public Timing[] newArray(int size) {
                return new Timing[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            // Equality and hashCode use only id, so two timings with id 3 but different times are
            // equal and collections treat them as one.
            final Timing other = (obj instanceof Timing) ? (Timing) obj : null;
            return other != null && this.id == other.id;
        }

        @Override
        public int hashCode() {
            return id;
        }

        @NonNull
        @Override
        public String toString() {
            return "Timing{" +
                    "id=" + id +
                    ", days=" + Arrays.toString(days) +
                    ", mode=" + mode +
                    ", openTime='" + openTime + '\'' +
                    ", closeTime='" + closeTime + '\'' +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields go out as days, mode, openTime, closeTime, id; Timing(Parcel) reads them back
            // in exactly this order, so a change here needs the same change there.
            dest.writeStringArray(days);
            dest.writeInt(mode);
            dest.writeString(openTime);
            dest.writeString(closeTime);
            dest.writeInt(id);
        }

        public Timing(Parcel p) {
            this.days = p.createStringArray();
            this.mode = p.readInt();
            this.openTime = p.readString();
            this.closeTime = p.readString();
            this.id = p.readInt();
        }
    }

    @NonNull
    @Override
    public String toString() {
        // timings is printed through List.toString, which calls each Timing.toString.
        return "CurtainTimingBean{" +
                "deviceId='" + deviceId + '\'' +
                ", timings=" + timings +
                ", lastUpdateTime=" + lastUpdateTime +
                '}';
    }
}
