/*
 * Integer error codes for service binding, device scan and connection, missing permissions,
 * disabled Bluetooth or location, and data transfer; as interface fields they are implicitly
 * public static final.
 */
package com.meizu.mlink.sdk;

public interface ErrorCode {
    /**
     * 未bind到mLink服务
     */
    int SERVICE_NOT_BOUND = -1000;

    /**
     * 超时
     */
    int TIMEOUT_DEVICE_SCAN = -1001;

    /**
     * 扫描异常
     */
    int ERR_DEVICE_SCAN = -1002;

    /**
     * 连接超时
     */
    int TIMEOUT_DEVICE_CONNECT = 1003;
    /**
     * 连接异常
     */
    int ERR_DEVICE_CONNECT = -1004;

    /**
     * 缺少所需的权限
     */
    int ERR_NO_PERMISSIONS = -1005;
    /**
     * 蓝牙未启用
     */
    int ERR_BT_NOT_ENABLED = -1006;
    /**
     * 定位服务未开启
     */
    int ERR_LOCATION_NOT_ENABLED = -1007;

    /**
     * 数据传输异常
     */
    int ERR_DATA_TRANSPORT = -1010;
}
