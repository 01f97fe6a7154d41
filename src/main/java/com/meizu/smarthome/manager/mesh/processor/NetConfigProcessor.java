/*
 * Sends Wi-Fi credentials, a network type and a uid to the node, then waits for its net-config
 * status. sendMessage posts the message after a one-second delay and listens on the
 * net_config_retry bus. A password-type error raises a net_config_pwd_err event, and a retry event
 * replaces the SSID and password and sends again. On success the chain advances and the
 * SSID/password pair is saved.
 */
package com.meizu.smarthome.manager.mesh.processor;

import android.os.SystemClock;

import androidx.lifecycle.Observer;

import com.espressif.blemesh.model.message.custom.welnonex.WelnoNexNetConfigMessage;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.iot.sdk.DefaultSharedPrefs;
import com.meizu.smarthome.bean.event.NetConfigPasswordErrEvent;
import com.meizu.smarthome.bean.event.NetConfigRetryEvent;
import com.meizu.smarthome.manager.mesh.processor.core.MessageProcessor;
import com.meizu.smarthome.util.LogUtil;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;

public class NetConfigProcessor extends MessageProcessor {

    private static final String TAG = "SM_NetConfigProcessor";

    private String wifiSsid;
    private String wifiPwd;
    private String flymeUid;
    private int netType;
    /**
     * Set when a password error event is raised and cleared when the delayed post fires, so
     * repeated error reports for one attempt produce a single event.
     */
    private final AtomicBoolean retrying = new AtomicBoolean();

    public NetConfigProcessor(String wifiSsid, String wifiPwd, String flymeUid, int netType) {
        this.wifiSsid = wifiSsid;
        this.wifiPwd = wifiPwd;
        this.flymeUid = flymeUid;
        this.netType = netType;
    }

    @Override
    public void dispose() {
        super.dispose();
        // Removes the bus observer that sendMessage registered and nulls it, so retry events after
        // disposal no longer resend.
        if (observer != null) {
            LiveEventBus.get("net_config_retry").removeObserver(observer);
            observer = null;
        }
    }

    @Override
    public void onNetConfigStatus(int state, int errorCode) {
        LogUtil.i(TAG, "onNetConfigStatus state=" + state + ", status=" + errorCode);
        // Only state 4 with error 0 counts as success; every other combination except the
        // password-error case is ignored and leaves the chain waiting.
        if (state == 4 && errorCode == 0) {
            executeNextProcessor();
            // Stores the password under the SSID as its key, after the chain has already been
            // advanced.
            DefaultSharedPrefs.putString(wifiSsid, wifiPwd);
        } else if (state == 2 && isNetConfigPasswordErr(errorCode)) {
            if (!retrying.getAndSet(true)) {
                LiveEventBus.get("net_config_pwd_err").post(new NetConfigPasswordErrEvent(wifiPwd));
            }
        }
    }

    /**
     * Codes 202, 2, 15 and 204 are the ones treated as password errors; any other code with state
     * 2 is ignored.
     */
    private boolean isNetConfigPasswordErr(int errorCode) {
        return errorCode == 202
                || errorCode == 2
                || errorCode == 15
                || errorCode == 204;
    }

    private Observer<Object> observer = new Observer<Object>() {
        @Override
        public void onChanged(Object event) {
            if (event instanceof NetConfigRetryEvent) {
                NetConfigRetryEvent netConfigRetryEvent = (NetConfigRetryEvent) event;
                wifiSsid = netConfigRetryEvent.netInfo.getName();
                wifiPwd = netConfigRetryEvent.netInfo.getKey();
                // Resends with the new credentials; sendMessage replaces sub with a new one-second
                // timer.
                sendMessage();
            }
        }
    };

    @Override
    public void sendMessage() {
        LogUtil.i(TAG, "start net config, wifi ssid = " + wifiSsid + ", uid =" + flymeUid);
        // The last argument is elapsed realtime in whole seconds, so 3,600,500 ms gives 3600, and
        // each resend carries a fresh value.
        WelnoNexNetConfigMessage message = new WelnoNexNetConfigMessage(
                app,
                node,
                netType,
                wifiSsid,
                wifiPwd,
                flymeUid,
                "",
                "",
                (int) (SystemClock.elapsedRealtime() / 1000));
        this.sub = Observable.timer(1000, TimeUnit.MILLISECONDS).subscribe(x -> {
            retrying.set(false);
            postMessage(message);
        });
        // Registered on every call; dispose() is what removes it.
        LiveEventBus.get("net_config_retry").observeForever(observer);
    }

}
