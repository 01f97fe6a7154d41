package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

/**
 * @hide
 */
@Keep
public class RemoteAllotInfo {

    /**
     * 遥控器设备id
     */
    public String remoteDeviceId = "";

    /**
     * 遥控器设备码(遥控器序列号)
     */
    public String remoteId = "";

    /**
     * 网关设备id(由于手环,空调复用该对象,手环和空调会为null)
     */
    public String gatewayDeviceId = "";

}
