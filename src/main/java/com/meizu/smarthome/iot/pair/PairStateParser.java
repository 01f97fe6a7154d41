/*
 * Translates one device command response into pairing outcomes by switching on the response state.
 * The outcomes are stage updates, stage-timer resets carrying the code to report if that stage
 * stalls, a wrong-password signal, or a final result. It holds no state, and each call drives the
 * given listener synchronously. Where a state yields both a stage update and a timer reset, the
 * update comes first. Unknown states and those with no action are only logged.
 */
package com.meizu.smarthome.iot.pair;

import androidx.annotation.NonNull;

import com.meizu.smarthome.iot.pair.data.DeviceCmdResponse;
import com.meizu.smarthome.iot.pair.data.DeviceCmdResponse.CmdHandleState;
import com.meizu.smarthome.iot.pair.data.DeviceCmdResponse.MqttStatusCode;
import com.meizu.smarthome.util.LogUtil;

public class PairStateParser {
    private static final String TAG = "IOT_PairRespParser";

    /**
     * onResetTimer also carries the raw state so the receiver can ignore repeats of the same
     * state.
     */
    public interface OnParseListener {

        void onPairStateChange(int pairStep);

        void onWrongPassword();

        void onResetTimer(int minutes, int pairErrorCode, int pairState);

        void onPairResult(int errorCode, String errorMsg);
    }

    public static void parse(@NonNull DeviceCmdResponse resp, @NonNull OnParseListener listener) {
        // A response without data is parsed with status 0, so the status-dependent branches see 0.
        parse(resp.state, (resp.getData() == null) ? 0 : resp.getData().status, listener);
    }

    public static void parse(int cmdState, int dataStatus, @NonNull OnParseListener listener) {
        LogUtil.i(TAG, "start parse state: " + cmdState + ", status: " + dataStatus);
        switch (cmdState) {
            case CmdHandleState.WIFI_CONNECTED://已联网
                LogUtil.i(TAG, "get resp : wifi connected");
                listener.onPairStateChange(PairState.WIFI_CONNECTED);
                // After Wi-Fi connects, the device gets 5 minutes to obtain an IP; a stall reports
                // ERR_GET_IP_TIMEOUT.
                listener.onResetTimer(5, MqttErrCode.ERR_GET_IP_TIMEOUT, cmdState);
                break;
            case CmdHandleState.WIFI_DISCONNECTED://已断开
                LogUtil.i(TAG, "get resp : wifi disconnected");
                // A password-error status skips the timer reset, so MzMqttPair can cancel the
                // timers and ask for a new password.
                if (DeviceCmdResponse.isNetConfigPasswordErrStatus(dataStatus)) {
                    listener.onWrongPassword();
                } else {
                    listener.onResetTimer(1, MqttErrCode.ERR_WIFI_CONNECTING_AP, cmdState);
                }
                break;
            case CmdHandleState.WIFI_GET_IP://获取到IP
                // A wrong IP gets no stage update, but the 5-minute timer with ERR_WRONG_IP is
                // armed either way.
                if (DeviceCmdResponse.isWrongIp(dataStatus)) {
                    LogUtil.i(TAG, "get resp : wrong ip");
                } else {
                    LogUtil.i(TAG, "get resp : wifi get ip");
                    listener.onPairStateChange(PairState.GET_IP);
                }
                listener.onResetTimer(5, MqttErrCode.ERR_WRONG_IP, cmdState);
                break;
            case CmdHandleState.WIFI_CONNECTING://连接中
                LogUtil.i(TAG, "get resp : wifi connecting");
                listener.onPairStateChange(PairState.CONNECTING_WIFI);
                listener.onResetTimer(1, MqttErrCode.ERR_WIFI_CONNECTING_AP, cmdState);
                break;
            case CmdHandleState.WIFI_INTERRUPT://WiFi中断
                LogUtil.i(TAG, "get resp : wifi interrupt");
                listener.onResetTimer(1, MqttErrCode.ERR_WIFI_INTERRUPT, cmdState);
                break;
            // Certificate start and success, and MQTT connected, change no timer, so the previous
            // stage timer keeps running.
            case CmdHandleState.CERT_DOWNLOAD_START://开始云到云证书获取
                LogUtil.i(TAG, "get resp : cert download start");
                break;
            case CmdHandleState.CERT_DOWNLOAD_SUCCESS://云到云证书获取成功
                LogUtil.i(TAG, "get resp : cert download success");
                break;
            case CmdHandleState.CERT_DOWNLOAD_FAIL://云到云证书获取失败
                LogUtil.i(TAG, "get resp : cert download fail");
                listener.onResetTimer(1, MqttErrCode.ERR_CERT_DOWNLOAD, cmdState);
                break;
            case CmdHandleState.SNTP_START://SNTP对时开始
                LogUtil.i(TAG, "get resp : sntp start");
                listener.onResetTimer(1, MqttErrCode.ERR_SNTP_SYNC, cmdState);
                break;
            case CmdHandleState.SNTP_SUCCESS://SNTP对时成功
                LogUtil.i(TAG, "get resp : sntp success");
                // After a successful time sync, a stall is reported as ERR_CERT_DOWNLOAD rather
                // than as an SNTP code.
                listener.onResetTimer(1, MqttErrCode.ERR_CERT_DOWNLOAD, cmdState);
                break;
            case CmdHandleState.SNTP_FAIL://SNTP对时失败
                LogUtil.i(TAG, "get resp : sntp fail");
                listener.onResetTimer(1, MqttErrCode.ERR_SNTP_SYNC, cmdState);
                break;
            case CmdHandleState.MQTT_CONNECTED://MQTT连接成功
                LogUtil.i(TAG, "get resp : mqtt connected");
                break;
            case CmdHandleState.MQTT_CONNECTING://MQTT连接中
                LogUtil.i(TAG, "get resp : mqtt connecting");
                listener.onResetTimer(1, MqttErrCode.ERR_MQTT_OTHER, cmdState);
                break;
            case CmdHandleState.MQTT_ERR://MQTT连接异常
                LogUtil.i(TAG, "get resp : mqtt connect error");
                // Certificate, disconnect and unknown MQTT errors end the run at once; only a TLS
                // error gets a 1-minute timer, leaving room for later replies.
                if (dataStatus == MqttStatusCode.ERR_CERT) {
                    listener.onPairResult(MqttErrCode.ERR_MQTT_CERT, "mqtt cert error");
                } else if (dataStatus == MqttStatusCode.ERR_TLS) {
                    listener.onResetTimer(1, MqttErrCode.ERR_MQTT_TLS, cmdState);
                } else if (dataStatus == MqttStatusCode.ERR_DISCONNECT) {
                    listener.onPairResult(MqttErrCode.ERR_MQTT_DISCONNECT, "mqtt disconnect");
                } else {
                    listener.onPairResult(MqttErrCode.ERR_MQTT_OTHER, "mqtt other error");
                }
                break;
            case CmdHandleState.DEVICE_UNAUTHORIZED://设备未授权
                LogUtil.i(TAG, "get resp : device unauthorized");
                listener.onPairResult(MqttErrCode.ERR_DEVICE_UNAUTHORIZED, "device unauthorized");
                break;
            case CmdHandleState.POOR_NETWORK://网络慢
                LogUtil.i(TAG, "get resp : poor network");
                listener.onResetTimer(1, MqttErrCode.ERR_POOR_NETWORK, cmdState);
                break;
            // Only the bound state reports OK, and it is the one success path in this parser.
            case CmdHandleState.DEVICE_BOUND://设备已绑定
                LogUtil.i(TAG, "get resp : device bound");
                listener.onPairResult(MqttErrCode.OK, "");
                break;
            default://其他
                LogUtil.i(TAG, "get resp : state = " + cmdState);
                break;
        }
    }
}
