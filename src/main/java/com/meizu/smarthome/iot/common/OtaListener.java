/*
 * Receives firmware-update progress and a final outcome with a success flag and an error message.
 */
package com.meizu.smarthome.iot.common;

public interface OtaListener {

    /**
     * ota进度
     */
    void onOtaProgress(int progress);

    /**
     * ota完成
     */
    void onOtaComplete(boolean isSuccess, String errMsg);
}
