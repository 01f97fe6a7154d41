package com.meizu.smarthome.iot.pair;

/**
 * Pairing result codes. OK is 0, and failures run from 204 to 235 with gaps (206–219 unused), so
 * match the named constants rather than assuming a continuous range.
 */
public interface MqttErrCode {

    /**
     * 成功
     */
    int OK = 0;
    /**
     * 密码错误
     */
    int ERR_WIFI_PWD_INVALID = 204;
    /**
     * 连接热点失败
     */
    int ERR_WIFI_CONNECTING_AP = 205;
    /**
     * 配网过程中 WIFI 中断
     */
    int ERR_WIFI_INTERRUPT = 220;
    /**
     * IP异常
     */
    int ERR_WRONG_IP = 221;
    /**
     * 获取 IP 超时
     */
    int ERR_GET_IP_TIMEOUT = 222;
    /**
     * 时间同步失败
     */
    int ERR_SNTP_SYNC = 223;
    /**
     * 下载证书资源失败
     */
    int ERR_CERT_DOWNLOAD = 224;
    /**
     * MQTT证书配置错误
     */
    int ERR_MQTT_CERT = 225;
    /**
     * MQTT TLS连接错误
     */
    int ERR_MQTT_TLS = 226;
    /**
     * MQTT其他错误
     */
    int ERR_MQTT_OTHER = 227;
    /**
     * MQTT 断开连接
     */
    int ERR_MQTT_DISCONNECT = 228;
    /**
     * 设备未授权
     */
    int ERR_DEVICE_UNAUTHORIZED = 229;
    /**
     * 网络质量差
     */
    int ERR_POOR_NETWORK = 230;
    /**
     * 超时
     */
    int ERR_TIMEOUT = 231;
    /**
     * 参数异常
     */
    int ERR_INVALID_PARAMS = 232;
    /**
     * Gatt 连接失败
     */
    int ERR_GATT_CONNECT = 233;
    /**
     * Gatt 操作失败
     */
    int ERR_GATT_OPERATION = 234;
    /**
     * Gatt 断开连接
     */
    int ERR_GATT_DISCONNECT = 235;
}
