// Stand-in for com.meizu.iot.sdk.lighting.LightingDeviceController of the lighting device SDK (partly
// present in the tree): what LightingSDK and LightingDeviceProxy are to the MLink link manager, an
// MLinkStateListener whose events each side takes only where it overrides them.
package com.meizu.iot.sdk.lighting;

import com.meizu.mlink.sdk.MLinkStateListener;

public interface LightingDeviceController extends MLinkStateListener {

    @Override
    default void onMLinkServiceAvailable(boolean available) {
    }

    @Override
    default void onAvailable(boolean available, String flag) {
    }

    @Override
    default void onError(int errorCode, String errorMsg) {
    }

    @Override
    default void onGetData(byte[] data) {
    }

    @Override
    default void onWriteProgress(int progress) {
    }
}
