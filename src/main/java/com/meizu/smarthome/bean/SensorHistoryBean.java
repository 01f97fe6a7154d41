/*
 * Holds one sensor history point: a long time t and a string value v. Lists of points can be
 * joined into comma-separated JSON objects for an HTTP body. Points can also be sent through a
 * Parcel. Equality and hashing use both fields.
 */
package com.meizu.smarthome.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

@Keep
public class SensorHistoryBean implements Parcelable {
    // 暂时统一使用 t 做时间
    public long t; // 时间
    public String v; // 状态值

    public SensorHistoryBean(long t, String v) {
        this.t = t;
        this.v = v;
    }

    public static List<SensorHistoryBean> generateTestData() {
        List<SensorHistoryBean> results = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 10; i++) {
            long param = now - i * 24 * 60 * 60 * 1000L;
            results.add(new SensorHistoryBean(param - 1 * 60 * 60 * 1000L, i % 2 == 0 ? "0102" : "0000"));
            results.add(new SensorHistoryBean(param - 2 * 60 * 60 * 1000L, i % 2 == 0 ? "0000" : "0102"));
            results.add(new SensorHistoryBean(param - 3 * 60 * 60 * 1000L, i % 2 == 0 ? "0102" : "0000"));
            results.add(new SensorHistoryBean(param - 5 * 60 * 60 * 1000L, i % 2 == 0 ? "0000" : "0102"));
        }
        // the generated list is not handed out
        return null;
    }

    /**
     * 数组转json，自行拼接
     *
     * @param beans 数组
     * @return json
     */
    public static String toHttpString(List<SensorHistoryBean> beans) {
        StringBuilder sb = new StringBuilder();
        int size = beans.size();
        for (int i = 0; i < size; i++) {
            SensorHistoryBean bean = beans.get(i);
            sb.append(
                    String.format(
                            Locale.US,
                            "{\"t\": %s, \"v\": \"%s\"}",
                            bean.t == 0 ? "" : bean.t,
                            bean.v
                    )
            );
            if (i != (size - 1)) {
                // 不是最后一个就添加逗号
                sb.append(",");
            }
        }
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Points are equal when t matches and v matches, with Objects.equals allowing two null values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SensorHistoryBean bean = (SensorHistoryBean) o;
        return this.t == bean.t && Objects.equals(this.v, bean.v);
    }

    @Override
    public int hashCode() {
        return Objects.hash(t, v);
    }

    @NonNull
    @Override
    public String toString() {
        return "val{" +
                "t=" + t +
                ", v='" + v + '\'' +
                '}';
    }

    /**
     * Writes t and then v, the same order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.t);
        dest.writeString(this.v);
    }

    protected SensorHistoryBean(Parcel in) {
        this.t = in.readLong();
        this.v = in.readString();
    }

    public static final Creator<SensorHistoryBean> CREATOR = new Creator<SensorHistoryBean>() {
        @Override
        public SensorHistoryBean createFromParcel(Parcel source) {
            return new SensorHistoryBean(source);
        }

        @Override
        public SensorHistoryBean[] newArray(int size) {
            return new SensorHistoryBean[size];
        }
    };
}
