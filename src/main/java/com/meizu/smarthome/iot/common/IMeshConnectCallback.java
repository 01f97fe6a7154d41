package com.meizu.smarthome.iot.common;

import com.meizu.smarthome.iot.mesh.connect.prop.MeshDeviceProperty;

/**
 * Passed to MzIot.connectByAddress. On failure, isWifiPairing tells whether the failure happened
 * during Wi-Fi configuration.
 */
public interface IMeshConnectCallback {

    /**
     * 连接失败
     *
     * @param errMsg 错误原因
     * @param isWifiPairing 是否wifi配置期间
     */
    void onConnectFailure(String errMsg, boolean isWifiPairing);

    /**
     * 建立连接成功
     *
     * @param property 设备属性
     */
    void onConnectSuccess(MeshDeviceProperty property);

    /**
     * 断开连接
     */
    void onDisconnect();

    /**
     * 当mesh属性改变监听
     *
     * @param property 属性
     */
    void onPropertyChange(MeshDeviceProperty property);
}
