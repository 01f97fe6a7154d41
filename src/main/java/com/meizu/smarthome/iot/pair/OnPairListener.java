/*
 * Receives a pairing run's stage changes and its final error code.
 */
package com.meizu.smarthome.iot.pair;

public interface OnPairListener {

    void onPairResult(int errorCode);

    void onStateChanged(int newState);
}
