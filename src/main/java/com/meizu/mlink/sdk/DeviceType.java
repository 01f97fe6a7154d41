/*
 * Integer codes naming device categories, shared as plain interface constants.
 */
package com.meizu.mlink.sdk;

/**
 * 设备类型
 */
public interface DeviceType {

    int LIGHT_DEVICE = 0xff000001;

    /** 基础物联网设备 */
    int BASE_IOT_DEVICE = 0xff000000;

    int AUDIO_DEVICE = 0x200704;

    int WATCH_DEVICE = 0x20070c;
}
