/*
 * Immutable, serializable pairing of an FAQ type with its display name, device type and device
 * config; EMPTY, with type -1 and null fields, is a shared placeholder instance.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class FAQTypeBean implements Serializable {

    public static final FAQTypeBean EMPTY = new FAQTypeBean(-1, null, null, null);

    public final long faqType; // 故障类型
    public final String faqTypeName; // 故障类型中文名字
    public final String deviceType;
    /**
     * Java serialization includes this config, so a non-null one must itself be serializable.
     */
    public final DeviceConfigBean deviceConfig;

    public FAQTypeBean(long faqType, String faqTypeName, String deviceType, DeviceConfigBean deviceConfig) {
        this.faqType = faqType;
        this.faqTypeName = faqTypeName;
        this.deviceType = deviceType;
        this.deviceConfig = deviceConfig;
    }
}
