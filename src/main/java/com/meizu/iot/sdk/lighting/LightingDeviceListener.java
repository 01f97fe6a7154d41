package com.meizu.iot.sdk.lighting;

import androidx.annotation.Keep;

import com.meizu.iot.sdk.IResponse;

/**
 * 与设备通信的监听器
 */
@Keep
public interface LightingDeviceListener {
    /**
     * 设备连接状态变化时回调
     * @param device 打开灯接口返回的设备对象
     * @param connected 是否连接成功
     */
    default void onConnectStateChange(LightingDevice device, boolean connected) {

    }

    /**
     * 连接设备时有错误时回调
     * @param device 打开灯接口返回的设备对象
     * @param errCode 连接错误码
     * @param errMsg 错误信息
     */
    default void onConnectError(LightingDevice device, int errCode, String errMsg) {

    }

    /**
     * 与设备通信时，收到设备的响应消息
     * @param device 打开灯接口返回的设备对象
     * @param response 设备返回的命令消息
     */
    default void onControlResponse(LightingDevice device, IResponse response) {

    }
}
