/*
 * Holds a device's reply to a command: cmd_t says which command it answers, and status_value
 * carries a numeric status plus a message, exposed through the IResponse getters. The nested
 * interfaces group raw status numbers by stage (Wi-Fi, IP, MQTT), along with handling states and
 * result codes. The static helpers match a status against sets of those numbers, and the instance
 * checks combine them with cmd_t and with the state set through setState. Replies can be parsed
 * into this shape or built locally with create.
 */
package com.meizu.smarthome.iot.pair.data;

import androidx.annotation.Keep;

public class DeviceCmdResponse implements IResponse<DeviceCmdResponse.StatusValue> {
    public int cmd_t;
    public String sign = "20499699";
    public StatusValue status_value;

    /**
     * Some numbers repeat across these groups (15 is both ERR_4WAY_HANDSHAKE_TIMEOUT and
     * MqttStatusCode.ERR_CERT), so a status has meaning only together with the stage that produced
     * it.
     */
    public interface WifiStatusCode {
        int ERR_WIFI_NO_AP_FOUND = 1;
        int ERR_AUTH_EXPIRE = 2;
        int ERR_WIFI_CONNECTING_AP = 3;
        int ERR_4WAY_HANDSHAKE_TIMEOUT = 15;
        int ERR_ASSOC_LEAVE = 0x8;

        int ERR_AP_NO_FOUND = 201;
        int ERR_AUTH_FAIL = 202;
        int ERR_CONNECT_FAIL = 205;
        int ERR_HANDSHAKE_TIMEOUT = 204;
    }

    public interface IpStatusCode {
        int ERR_WRONG_IP = 18;
    }

    public interface MqttStatusCode {
        int ERR_OTHER = 7;
        int ERR_CERT = 15;
        int ERR_TLS = 16;
        int ERR_DISCONNECT = 17;
    }

    /**
     * Values for the state field; the numbers are not in stage order, for example SNTP_SUCCESS is
     * 12 while MQTT_CONNECTED is 6.
     */
    public interface CmdHandleState {
        int UNKNOWN = -1;
        int WIFI_CONNECTED = 0;
        int WIFI_CONNECTING = 1;
        int WIFI_DISCONNECTED = 2;
        int WIFI_GET_IP = 3;
        int DEVICE_BOUND = 4;
        int WIFI_CONFIG_BEGIN = 100;

        int SNTP_START = 5;
        int SNTP_SUCCESS = 12;
        int SNTP_FAIL = 13;
        int CERT_DOWNLOAD_START = 14;
        int CERT_DOWNLOAD_SUCCESS = 15;
        int CERT_DOWNLOAD_FAIL = 16;
        int MQTT_CONNECTED = 6;
        int MQTT_CONNECTING = 7;
        int MQTT_DISCONNECTED = 8;
        int LIGHT_STATUS_CHANGE = 9;
        int NULL_STATE = 10;
        int PRAMA_ERROR_STATE = 11;
        int DEVICE_UNAUTHORIZED = 18;
        int POOR_NETWORK = 19;    //弱网
        int WIFI_INTERRUPT = 20;    //断开连接
        int MQTT_ERR = 17;
    }

    @Keep
    public static class StatusValue {
        /**
         * Stays -1 until set; isSuccess treats only 0 (CmdResultCode.SUCCESS) as success.
         */
        public int status = -1;
        public String message;
    }


    public interface CmdResultCode {

        int UNKNOWN_ERROR = -1;
        int SUCCESS = 0;

        int WIFI_ERROR_AP_NOT_FOUND = 1;
        int WIFI_ERROR_NAME_PASSWORD = 2;
        int WIFI_ERROR_OTHER = 3;
        int WIFI_GET_IP_FAIL = 4;
        int DEVICE_BOUND_FAIL = 5;
        int SNTP_FAIL = 6;
        int MQTT_FAIL = 7;
        int PARAM_ERROR = 8;

        int USER_CANCEL = 60;
        int TIMEOUT = 51;

        int DEVICE_NOT_CONNECTED = 21;
        int DEVICE_POWER_OFF = 22;
        int DEVICE_NO_RESPONSE = 23;

    }

    public static boolean isWrongIp(int status) {
        return status == IpStatusCode.ERR_WRONG_IP;
    }

    /**
     * True for 8 (ERR_ASSOC_LEAVE) or 205 (ERR_CONNECT_FAIL).
     */
    public static boolean isWrongAp(int status) {
        return status == WifiStatusCode.ERR_ASSOC_LEAVE
                || status == WifiStatusCode.ERR_CONNECT_FAIL;
    }

    /**
     * Matches 202, 2, 15 or 204 by number alone, so status 15 returns true whichever stage sent
     * it.
     */
    public static boolean isNetConfigPasswordErrStatus(int status) {
        return status == WifiStatusCode.ERR_AUTH_FAIL
                || status == WifiStatusCode.ERR_AUTH_EXPIRE
                || status == WifiStatusCode.ERR_4WAY_HANDSHAKE_TIMEOUT
                || status == WifiStatusCode.ERR_HANDSHAKE_TIMEOUT;
    }


    /**
     * Builds a response locally, always with a fresh StatusValue, so getCode and getMessage return
     * the given values rather than the defaults.
     */
    public static DeviceCmdResponse create(int cmdType, int statusCode, String message) {
        DeviceCmdResponse response = new DeviceCmdResponse();
        response.cmd_t = cmdType;
        StatusValue statusValue = new StatusValue();
        response.status_value = statusValue;
        statusValue.status = statusCode;
        statusValue.message = message;
        return response;
    }

    /**
     * Handling state from CmdHandleState, -1 (UNKNOWN) until setState is called; it is not part of
     * the status_value payload.
     */
    public int state = -1;

    @Override
    public int getCode() {
        // Returns -1 when there is no status_value, which equals CmdResultCode.UNKNOWN_ERROR.
        if (status_value != null) {
            return status_value.status;
        }
        return -1;
    }

    @Override
    public StatusValue getData() {
        return status_value;
    }

    @Override
    public String getMessage() {
        if (status_value != null) {
            return status_value.message;
        }
        return null;
    }

    @Override
    public int getReqType() {
        return cmd_t;
    }

    /**
     * Returns true for every WIFI_CONFIG response and false for any other command type.
     */
    public boolean isIntermediaryNetConfigResp() {
        if (cmd_t == CmdType.WIFI_CONFIG) {
            if (isNetConfigBeginning()) {
                return true;
            }
            isNetConfigPasswordErr();
            return true;
        }
        return false;
    }

    /**
     * Returns this so the call can be chained after create or parsing.
     */
    public DeviceCmdResponse setState(int state) {
        this.state = state;
        return this;
    }

    /**
     * 是否为配网开始阶段的回复
     */
    public boolean isNetConfigBeginning() {
        // True only when state is WIFI_DISCONNECTED (2) and the status is ERR_ASSOC_LEAVE (8); the
        // same status 8 also satisfies isWrongAp, so the state set through setState is what tells
        // the two apart.
        if (state == CmdHandleState.WIFI_DISCONNECTED
                && status_value != null) {
            if (status_value.status == DeviceCmdResponse.WifiStatusCode.ERR_ASSOC_LEAVE) {
                return true;
            }
        }
        return false;
    }

    /**
     * 配网回复是否为密码错误
     */
    public boolean isNetConfigPasswordErr() {
        // Needs both cmd_t WIFI_CONFIG and a password-error status, so status 2 on any other
        // command type returns false.
        if (cmd_t == CmdType.WIFI_CONFIG
                && status_value != null
                && isNetConfigPasswordErrStatus(status_value.status)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isSuccess() {
        return status_value != null && status_value.status == CmdResultCode.SUCCESS;
    }

}
