/*
 * Holds a device type's display title, icon and type key; only the title appears in its string
 * form.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

@Keep
public class DeviceTypeInfo {

    //设备名称
    public String title;

    //图标
    public String icon;

    //设备类型
    public String deviceType;

    @Override
    public String toString() {
        return "DeviceTypeInfo{" +
                "title='" + title + '\'' +
                '}';
    }
}
