/*
 * Describes a firmware release for a device type: its version, release time, size in bytes,
 * expected update duration, description and download URL. toString prints the size in megabytes.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import java.util.Locale;

@Keep
public class OtaInfoBean {

    public String deviceType;//设备类型
    public String firmwareVersion;//固件版本
    public boolean latestVersionFlag;//是否是最新版本
    public String releaseTime;//发布时间
    public String version = ""; //版本号
    public int size;//文件大小，以字节为单位
    public long expectedUpdateTime;//升级时长，以秒为单位
    public String desc;//描述
    public String firmwareUrl;//固件地址

    /**
     * 将byte转换为MB
     */
    private static float byteToMB(int byteValue) {
        // Divides by 1024 twice in float, so 2621440 bytes gives 2.5. An int size can represent at
        // most about 2048 MB.
        return byteValue / 1024f / 1024f;
    }

    /**
     * size is shown through byteToMB with two decimals in Locale.US. For example, 1048576 gives
     * 1048576 / 1024 / 1024 = "1.00MB".
     */
    @Override
    public String toString() {
        return "OtaInfoBean{" +
                "deviceType='" + deviceType + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", latestVersionFlag=" + latestVersionFlag +
                ", releaseTime='" + releaseTime + '\'' +
                ", version='" + version + '\'' +
                ", size='" + String.format(Locale.US, "%.2fMB", byteToMB(size)) + '\'' +
                ", expectedUpdateTime=" + expectedUpdateTime +
                ", desc='" + desc + '\'' +
                '}';
    }
}
