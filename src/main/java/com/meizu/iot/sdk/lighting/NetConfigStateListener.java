package com.meizu.iot.sdk.lighting;

import androidx.annotation.Keep;

/**
 * Every callback has an empty default, so implementers override only the stages they need.
 */
@Keep
public interface NetConfigStateListener {

    /**
     * 开始配网时回调
     */
    default void onNetConfigBegin(LightingDevice device) {
    }

    /**
     * @param oldState 老的状态
     * @param state    当前状态
     * @param reason   状态说明
     */
    default void onNetConfigStateChange(LightingDevice device, int oldState, int state, String reason) {
    }

    default void onNetConfigComplete(LightingDevice device, int errorCode, String message) {
    }
}
