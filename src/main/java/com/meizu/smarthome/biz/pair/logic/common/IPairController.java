/*
 * Contract for one pairing flow. It covers credentials via initMqttInfo, start and stop of the
 * pairing run, register to save the paired device with a name and room, and a listener for
 * progress and results.
 */
package com.meizu.smarthome.biz.pair.logic.common;

import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.iot.scan.MzBleDevice;

import java.util.List;

/**
 * 一个配网控制器
 */
public interface IPairController {
    /**
     * Called before start(), because implementations read these values when pairing begins.
     */
    void initMqttInfo(String ssid, String password, String flymeUid);
    void start();
    void stop();
    /**
     * Concrete controllers may ignore the name; the MQTT controller takes the cloud name from its
     * config instead.
     */
    void register(String name, long roomId);

    void setPairStateListener(PairStateListener listener);

    /**
     * Receives every progress, pair and register event from a controller; errCode values use
     * PairErrCode or codes passed through raw.
     */
    interface PairStateListener {
        void onPairStateChange(int progress, String tip);

        void onRegisterSucceed(AddDeviceBean bean);

        void onRegisterFailed(int errCode, String mac, String errMsg);

        void onBatchRegisterSucceed(long roomId, List<String> groupId);


        void onPairSucceed(MzBleDevice bleDevice);

        void onPairFailed(int errCode, String mac, String errMsg);
    }
}
