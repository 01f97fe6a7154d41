/*
 * Describes a remembered remote control: its name, firmware version, Bluetooth address, last-use
 * time and key layout. getKeyIndexName builds a display name from the key count and the 1-based
 * key index. equals and hashCode both use only name, address, keyindex and selfIndex. getShowTime
 * formats the timestamp once and caches the result.
 */
package com.meizu.smarthome.bean;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.meizu.smarthome.R;

import java.text.SimpleDateFormat;
import java.util.Objects;

/**
 * 历史遥控器
 *
 * @hide
 */
@Keep
public class RemoteControlBean {
    /**
     * Key positions are 1-based; keyindex is compared against these four values.
     */
    public static final int INDEX_K1 = 1;
    public static final int INDEX_K2 = 2;
    public static final int INDEX_K3 = 3;
    public static final int INDEX_K4 = 4;

    public String name;             // 遥控器名称
    public String version;          // 遥控器固件版本
    public String address;          // 蓝牙mac
    public long timestamp;          // 最近使用该遥控器的时间，用于排序
    public int keyindex;            // 绑定索引位置
    public int keycount;            // 两键/四键模式（2/4）
    public int selfIndex;           // 当前键位索引

    public int bindIndex;           // 占位用，暂时无用

    /**
     * 拼接按键名称
     */
    public static String getKeyIndexName(Context context, RemoteControlBean remote) {
        String keyName = "";
        if (2 == remote.keycount) {
            if (INDEX_K1 == remote.keyindex) {
                keyName = context.getString(R.string.txt_left_key);
            } else if (INDEX_K2 == remote.keyindex) {
                keyName = context.getString(R.string.txt_right_key);

            }
        } else if (3 == remote.keycount) {
            if (INDEX_K1 == remote.keyindex) {
                keyName = context.getString(R.string.txt_left_key);
            } else if (INDEX_K2 == remote.keyindex) {
                keyName = context.getString(R.string.txt_middle_key);

            } else if (INDEX_K3 == remote.keyindex) {
                keyName = context.getString(R.string.txt_right_key);
            }
        } else if (4 == remote.keycount) {
            if (INDEX_K1 == remote.keyindex) {
                keyName = context.getString(R.string.txt_left_key) + " 1";
            } else if (INDEX_K2 == remote.keyindex) {
                keyName = context.getString(R.string.txt_left_key) + " 2";
            } else if (INDEX_K3 == remote.keyindex) {
                keyName = context.getString(R.string.txt_right_key) + " 1";
            } else if (INDEX_K4 == remote.keyindex) {
                keyName = context.getString(R.string.txt_right_key) + " 2";
            }
        }

        //拼接完整的遥控器名字信息
        String devName = remote.name;
        if (!TextUtils.isEmpty(keyName)) {
            return devName + " - " + keyName;
        } else {
            return devName;
        }
    }

    /**
     * Compares keyindex, name, address and selfIndex, matching hashCode. version, timestamp and
     * keycount do not affect equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RemoteControlBean remote = (RemoteControlBean) o;
        return this.keyindex == remote.keyindex
                && this.name.equals(remote.name)
                && this.address.equals(remote.address)
                && this.selfIndex == remote.selfIndex;
    }

    /**
     * Filled on the first getShowTime call and then reused.
     */
    private String showTime;

    @SuppressLint("SimpleDateFormat")
    public String getShowTime() {
        if (showTime == null) {
            showTime = timestamp > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timestamp) : "Unknown";
        }
        return showTime;
    }

    /**
     * Uses the same four fields as equals, so equal remotes hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, address, keyindex, selfIndex);
    }

    @NonNull
    @Override
    public String toString() {
        return "RemoteControlBean{" +
                "name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", address='" + address + '\'' +
                ", timestamp=" + timestamp +
                ", keyindex=" + keyindex +
                ", keyCount=" + keycount +
                ", selfIndex=" + selfIndex +
                '}';
    }
}
