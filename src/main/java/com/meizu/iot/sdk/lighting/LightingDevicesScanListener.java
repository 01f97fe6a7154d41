package com.meizu.iot.sdk.lighting;

import androidx.annotation.Keep;

/**
 * Every callback defaults to a no-op. The scanner invokes them on the main thread.
 */
@Keep
public interface LightingDevicesScanListener {
    /**
     * 设备扫描超时
     */
    default void onScanTimeout() {

    }

    /**
     * 已扫描到设备
     * @param device 打开设备接口返回的设备对象
     */
    default void onDeviceFound(LightingDevice device) {

    }

    /**
     * 扫描发生错误时返回
     * @param errCode 错误码
     * @param errMsg 错误信息
     */
    default void onScanError(int errCode, String errMsg) {

    }
}
