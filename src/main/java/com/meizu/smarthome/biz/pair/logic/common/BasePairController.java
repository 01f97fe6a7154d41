/*
 * Keeps the Wi-Fi name, password and user id passed to initMqttInfo, plus one state listener, for
 * concrete pairing controllers to share. Subclasses read the credentials through the getters and
 * report progress and results through the protected on* helpers. Each helper forwards one event to
 * the listener. If no listener is set, the event is silently dropped.
 */
package com.meizu.smarthome.biz.pair.logic.common;

import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.iot.scan.MzBleDevice;

import java.util.List;

/**
 * 配网控制器基类
 */
public abstract class BasePairController implements IPairController {
    /**
     * Single outer listener; setting a new one replaces the old, and null disables all reporting.
     */
    private PairStateListener mListener;

    private String mWifiName;
    private String mWifiPwd;
    private String mFlymeUid;

    /**
     * Only stores the values. Subclasses such as the MQTT controller read them in start(), so this
     * must run before start() or null credentials are passed on.
     */
    @Override
    public void initMqttInfo(String ssid, String password, String flymeUid) {
        mWifiName = ssid;
        mWifiPwd = password;
        mFlymeUid = flymeUid;
    }

    public String getWifiName() {
        return mWifiName;
    }

    public String getWifiPwd() {
        return mWifiPwd;
    }

    @Override
    public void setPairStateListener(PairStateListener listener) {
        mListener = listener;
    }

    public String getFlymeUid() {
        return mFlymeUid;
    }

    /**
     * Every helper copies the field to a local first, so the null check and the call use the same
     * reference even if the listener is swapped in between.
     */
    protected void onPairStateChange(int progress, String text) {
        PairStateListener listener = mListener;
        if (listener != null) listener.onPairStateChange(progress, text);
    }

    protected void onRegisterSucceed(AddDeviceBean bean) {
        PairStateListener listener = mListener;
        if (listener != null) listener.onRegisterSucceed(bean);
    }

    protected void onRegisterFailed(int errCode, String mac, String errMsg) {
        PairStateListener listener = mListener;
        if (listener != null) listener.onRegisterFailed(errCode, mac, errMsg);
    }

    protected void onBatchRegisterSucceed(long roomId, List<String> groupId) {
        PairStateListener listener = mListener;
        if (listener != null) listener.onBatchRegisterSucceed(roomId, groupId);
    }

    protected void onPairSucceed(MzBleDevice bleDevice) {
        PairStateListener listener = mListener;
        if (listener != null) listener.onPairSucceed(bleDevice);
    }

    protected void onPairFailed(int errCode, String mac, String errMsg) {
        PairStateListener listener = mListener;
        if (listener != null) listener.onPairFailed(errCode, mac, errMsg);
    }
}
