/*
 * Holds one chart's data: a title, a total, an average, a max, a long series and its matching time
 * labels. It can be sent between Android components through a Parcel. Only the constructor and the
 * Parcel constructor set the fields, and the getters read them.
 */
package com.meizu.smarthome.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class OutletChartBean implements Parcelable {
    private final String title;//标题
    private final float total;//总电量或总费用
    private final float average;//日、月平均功耗
    /**
     * An int that the constructor stores as given.
     */
    private final int max;
    private long[] data;
    private String[] time;//y轴

    /**
     * The arrays are stored by reference, so later edits by the caller to data or time show up in
     * this bean and in getData and getTime.
     */
    public OutletChartBean(String title, float total, float average, long[] data, String[] time, int max) {
        this.title = title;
        this.total = total;
        this.average = average;
        this.data = data;
        this.time = time;
        this.max = max;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getAverage() {
        return average;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public long[] getData() {
        return data;
    }

    public int getMax() {
        return max;
    }

    public String[] getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public float getTotal() {
        return total;
    }

    /**
     * Ends with a newline, so several beans logged together print one per line.
     */
    @Override
    public String toString() {
        return "{" +
                "title='" + title + '\'' +
                ", total=" + total +
                ", average=" + average +
                ", data=" + Arrays.toString(data) +
                ", time=" + Arrays.toString(time) +
                ", max=" + max +
                "}\n";
    }

    /**
     * Write order is title, total, average, data, time, max, and the Parcel constructor reads in
     * the same order. A null array is written with a negative length and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeFloat(this.total);
        dest.writeFloat(this.average);
        dest.writeLongArray(this.data);
        dest.writeStringArray(this.time);
        dest.writeInt(this.max);
    }

    protected OutletChartBean(Parcel in) {
        this.title = in.readString();
        this.total = in.readFloat();
        this.average = in.readFloat();
        this.data = in.createLongArray();
        this.time = in.createStringArray();
        this.max = in.readInt();
    }

    public static final Parcelable.Creator<OutletChartBean> CREATOR = new Parcelable.Creator<OutletChartBean>() {
        @Override
        public OutletChartBean createFromParcel(Parcel source) {
            return new OutletChartBean(source);
        }

        @Override
        public OutletChartBean[] newArray(int size) {
            return new OutletChartBean[size];
        }
    };
}
