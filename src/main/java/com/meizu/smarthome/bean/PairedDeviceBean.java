package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

/**
 * Plain JSON holder, kept through minification so its fields still match by name.
 */
@Keep
public class PairedDeviceBean {

    public String iotId;    // 内部使用，配对主键
    public String deviceType;//设备类型
    public String iotName;//产品名称
    public String iotType;//下一个子设备iot id
}
