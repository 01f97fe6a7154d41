/*
 * Sends network credentials (Wi-Fi or Ethernet type) to a mesh node and follows the node's
 * reported configuration states until pairing succeeds, fails or times out. sendMessage builds the
 * configuration message, posts it after one second and starts listening for retry events. The
 * first onNetConfigStatus starts an eight-minute overall timer; every status is then parsed into
 * state-timer restarts, final results, wrong-password handling or state-change broadcasts. Both
 * timers and the parser's final result go through onPairDone, whose body runs at most once per
 * instance.
 */
package com.meizu.smarthome.iot.mesh.provision.processor;

import android.os.SystemClock;

import androidx.lifecycle.Observer;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.event.custom.MqttPairStateChangeEvent;
import com.meizu.smarthome.event.custom.NetConfigPasswordErrEvent;
import com.meizu.smarthome.event.custom.NetConfigRetryEvent;
import com.meizu.smarthome.event.custom.PairErrorEvent;
import com.meizu.smarthome.iot.mesh.connect.message.WelnoNexNetConfigMessage;
import com.meizu.smarthome.iot.mesh.provision.event.TimerResetEvent;
import com.meizu.smarthome.iot.mesh.provision.processor.core.MessageProcessor;
import com.meizu.smarthome.iot.pair.MqttErrCode;
import com.meizu.smarthome.iot.pair.PairStateParser;
import com.meizu.smarthome.iot.wifi.WifiPickHelper;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Subscription;

public class NetConfigProcessor extends MessageProcessor {
    private static final String TAG = "IOT_NetConfigProcessor";

    /**
     * Makes the overall timer and the timer-reset broadcast happen only on the first status
     * report.
     */
    private final AtomicBoolean mStarted = new AtomicBoolean();
    private final String flymeUid;
    private String wifiSsid;
    private String wifiPwd;
    /**
     * Set when a wrong-password report is handled and cleared when the delayed message is posted,
     * so repeated wrong-password reports for one attempt are acted on once.
     */
    private final AtomicBoolean mRetrying = new AtomicBoolean();
    /**
     * Counts resends with new credentials; once it reaches MAX_PWD_RETRY_COUNT (2), a wrong
     * password only records ERR_WIFI_PWD_INVALID for the state timer to report.
     */
    private final AtomicInteger mPwdRetryCount = new AtomicInteger(0);

    /**
     * Last command state from the parser; starting at -1 lets the first reported state other than
     * -1 restart the state timer.
     */
    private final AtomicInteger mLastCmdState = new AtomicInteger(-1);
    /**
     * Error code the state timer reports when it fires; starts as ERR_TIMEOUT and is replaced
     * through savePairResult.
     */
    private final AtomicInteger mStateErrCode = new AtomicInteger(MqttErrCode.ERR_TIMEOUT);
    private Subscription mStateTimeoutSub;
    private Subscription mTotalTimeoutSub;
    /**
     * Cleared by onPairDone and dispose, so after either one any late timer or parser result does
     * nothing.
     */
    private final AtomicBoolean mIsRunning = new AtomicBoolean(true);
    private static final int MAX_PWD_RETRY_COUNT = 2;

    public NetConfigProcessor(String ssid, String pwd, String flymeUid) {
        this.wifiSsid = ssid;
        this.wifiPwd = pwd;
        this.flymeUid = flymeUid;
    }

    /**
     * Nulling the fields lets the start methods see that no timer is pending.
     */
    private void cancelTimer() {
        if (mStateTimeoutSub != null) {
            mStateTimeoutSub.unsubscribe();
            mStateTimeoutSub = null;
        }
        if (mTotalTimeoutSub != null) {
            mTotalTimeoutSub.unsubscribe();
            mTotalTimeoutSub = null;
        }
    }

    private void onPairDone(int errCode, String errMsg) {
        // getAndSet ensures a success or failure is reported once even if both timers and a parser
        // result arrive.
        if (mIsRunning.getAndSet(false)) {
            LogUtil.i(TAG, "onPairDone: " + errCode + ", errMsg: " + errMsg);
            if (errCode == MqttErrCode.OK) {
                WifiPickHelper.saveWifiInfo(wifiSsid, wifiPwd);
                executeNextProcessor();
            } else {
                LiveEventBus.get("pair_error").post(new PairErrorEvent(errCode));
                executeFailed();
            }
        }
    }

    /**
     * Does not end pairing; it only changes what the state timer will report if it expires.
     */
    private void savePairResult(int errCode, String errMsg) {
        LogUtil.i(TAG, "savePairResult: " + errCode + ", errMsg: " + errMsg);
        mStateErrCode.set(errCode);
    }

    /**
     * Replaces any pending state timer; when it fires it finishes with the saved code, e.g.
     * ERR_WIFI_PWD_INVALID if a wrong password came after the retry limit.
     */
    private void startStateTimer(int min) {
        LogUtil.i("TAG", "startStateTimer " + min);
        if (mStateTimeoutSub != null) {
            mStateTimeoutSub.unsubscribe();
            mStateTimeoutSub = null;
        }
        mStateTimeoutSub = Observable.timer(
                min, TimeUnit.MINUTES,
                WorkerScheduler.AndroidMain.GET)
                .subscribe(aLong -> onPairDone(mStateErrCode.get(), "mqtt pair state timeout"));
    }

    /**
     * 8 * 60 * 1000 ms is eight minutes; this timer always finishes with ERR_TIMEOUT, ignoring the
     * saved state code.
     */
    private void startTotalTimer() {
        if (mTotalTimeoutSub != null) {
            mTotalTimeoutSub.unsubscribe();
            mTotalTimeoutSub = null;
        }
        mTotalTimeoutSub = Observable.timer(8 * 60 * 1000, TimeUnit.MILLISECONDS,
                WorkerScheduler.AndroidMain.GET)
                .subscribe(aLong -> onPairDone(MqttErrCode.ERR_TIMEOUT, "mqtt pair timeout"));
    }

    //密码错误后使用新的网络信息重试
    private Observer<NetConfigRetryEvent> observer = new Observer<NetConfigRetryEvent>() {
        @Override
        public void onChanged(NetConfigRetryEvent event) {
            // Replacing the fields means the resent message and the later saveWifiInfo on success
            // both use the new credentials.
            wifiSsid = event.netInfo.getName();
            wifiPwd = event.netInfo.getKey();
            mPwdRetryCount.incrementAndGet();
            sendMessage();
            startTotalTimer();
            // The resent attempt gets a one-minute state deadline until the parser sets another.
            startStateTimer(1);
        }
    };

    @Override
    public void dispose() {
        super.dispose();
        cancelTimer();
        mIsRunning.set(false);
        // The null check turns a second dispose into a no-op for the observer removal.
        if (observer != null) {
            LiveEventBus.get("net_config_retry", NetConfigRetryEvent.class).removeObserver(observer);
            observer = null;
        }
    }

    @Override
    public void onNetConfigStatus(int state, int status) {
        if (!mStarted.getAndSet(true)) {
            startTotalTimer();
            LiveEventBus.get("net_config_timer_reset").post(new TimerResetEvent());
        }
        LogUtil.i(TAG, "onNetConfigStatus state=" + state + ", status=" + status);

        //解析状态信息
        PairStateParser.parse(state, status, new PairStateParser.OnParseListener() {
            @Override
            public void onResetTimer(int time, int errCode, int cmdState) {
                int lastState = mLastCmdState.getAndSet(cmdState);
                // A repeated report of the same command state leaves the running timer alone, so
                // reporting state 3 twice does not extend its deadline.
                if (cmdState != lastState) {
                    startStateTimer(time);
                    savePairResult(errCode, "");
                }
            }

            @Override
            public void onPairResult(int errCode, String errMsg) {
                NetConfigProcessor.this.onPairDone(errCode, errMsg);
            }

            @Override
            public void onWrongPassword() {
                if (!mRetrying.getAndSet(true)) {
                    // With two resends already made, the step no longer asks for new credentials
                    // and lets the state timer end it with the password error.
                    if (mPwdRetryCount.get() >= MAX_PWD_RETRY_COUNT) {
                        savePairResult(MqttErrCode.ERR_WIFI_PWD_INVALID, "pwd error.");
                    } else {
                        // Timers are stopped while new credentials are awaited; the retry observer
                        // restarts both.
                        cancelTimer();
                        LiveEventBus.get("net_config_pwd_err").post(new NetConfigPasswordErrEvent(wifiPwd));
                    }
                }
            }

            @Override
            public void onPairStateChange(int pairState) {
                LiveEventBus.get("pair_state_change")
                        .post(new MqttPairStateChangeEvent(pairState));
            }
        });
    }

    @Override
    public void sendMessage() {
        // Nodes not configured through mesh skip this step entirely.
        if (!meshNode.isNetConfigByMesh()) {
            LogUtil.i(TAG, "skip.");
            executeNextProcessor();
        } else {
            String ssid = wifiSsid;
            String pwd = wifiPwd;
            LogUtil.i(TAG, "start net config, wifi ssid = " + ssid + ", uid =" + flymeUid);
            // Seconds since boot, truncated to int, sent with the message.
            int time = (int) (SystemClock.elapsedRealtime() / 1000);
            int netType = meshNode.getDevice().isEtherConnected()
                    ? WelnoNexNetConfigMessage.TYPE_ETHERNET : WelnoNexNetConfigMessage.TYPE_WIFI;
            WelnoNexNetConfigMessage message = new WelnoNexNetConfigMessage(app,
                    node,
                    netType,
                    ssid,
                    pwd,
                    flymeUid,
                    "",
                    "",
                    time
            );
            sub = Observable.timer(1000, TimeUnit.MILLISECONDS).subscribe(aLong -> {
                // Cleared just before posting so a wrong-password report for this new attempt can
                // be handled again.
                mRetrying.set(false);
                postMessage(message);
            });
            // Registered on every mesh-path call, including each resend triggered by the observer
            // itself.
            LiveEventBus.get("net_config_retry", NetConfigRetryEvent.class).observeForever(observer);
        }
    }
}
