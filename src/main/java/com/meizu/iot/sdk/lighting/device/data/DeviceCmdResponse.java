/*
 * Reply to a DeviceCmd. cmd_t echoes the command type, state holds a processing stage from
 * CmdHandleState, and status_value holds the result and light values; create builds one locally
 * from a code and a message. The IResponse accessors read through status_value and fall back to
 * -1, null or false when it is absent. The net-config predicates combine cmd_t, state and status
 * codes to classify a WIFI_CONFIG reply as a start acknowledgement, an intermediate step or a
 * password failure.
 */
package com.meizu.iot.sdk.lighting.device.data;

import androidx.annotation.Keep;

import com.meizu.iot.sdk.IResponse;
import com.meizu.iot.sdk.lighting.DeviceStatus;
import com.meizu.iot.sdk.lighting.device.data.LightConstants.CmdType;

@Keep
public class DeviceCmdResponse implements IResponse<DeviceCmdResponse.StatusValue> {
    public String sign = "20499699";
    public int cmd_t;
    /**
     * -1 equals CmdHandleState.UNKNOWN; create leaves it there, and setState changes it.
     */
    public int state = -1;
    public StatusValue status_value;

    
    /**
     * Chainable with setState, e.g. create(CmdType.WIFI_CONFIG, 0, msg).setState(3).
     */
    public static DeviceCmdResponse create(int cmd, int statusCode, String message){
    	DeviceCmdResponse cmdResponse =  new DeviceCmdResponse();
    	cmdResponse.cmd_t=cmd;
    	StatusValue statusValue=new StatusValue();
    	statusValue.status=statusCode;
    	statusValue.message=message;
    	cmdResponse.status_value=statusValue;
    	return cmdResponse;
    	
    }

    @Override
    public int getCode() { return status_value != null ? status_value.status : -1; }

    @Override
    public String getMessage() {
        return status_value != null ? status_value.message : null;
    }

    @Override
    public int getReqType() {
        return cmd_t;
    }

    /**
     * True only for WIFI_CONFIG replies that are either the start acknowledgement or a success
     * that isn't final. With status 0: state 3 and a device that isn't bound gives true; state 3
     * with status.isDeviceBond() gives false; state 4 gives false. A failure that isn't the start
     * acknowledgement gives false.
     */
    public boolean isIntermediaryNetConfigResp(DeviceStatus status) {
        return cmd_t == CmdType.WIFI_CONFIG &&
                (isNetConfigBeginning() || (isSuccess() && state != CmdHandleState.DEVICE_BOUND &&
                        (state != CmdHandleState.WIFI_GET_IP || status == null || !status.isDeviceBond())));
    }

    /**
     * Doesn't test cmd_t, so any reply with state 2 and status 8 matches.
     */
    public boolean isNetConfigBeginning() {
        // 配网开始命令回复
        return state == 2 && status_value != null && status_value.status == 8;
    }

    /**
     * Only four WifiErrCode values count (202, 2, 15, 204); 8, 201 and 205 are treated as other
     * failures.
     */
    public boolean isNetConfigPasswordErr() {
        return cmd_t == CmdType.WIFI_CONFIG &&
                status_value != null &&
                (status_value.status == WifiErrCode.ERR_AUTH_FAIL
                        || status_value.status == WifiErrCode.ERR_AUTH_EXPIRE
                        || status_value.status == WifiErrCode.ERR_4WAY_HANDSHAKE_TIMEOUT
                        || status_value.status == WifiErrCode.ERR_HANDSHAKE_TIMEOUT);
    }

    @Override
    public boolean isPowerOn() {
        // Compares onoff with PowerState.ON (1); a missing status_value reads as off.
        return status_value != null && status_value.onoff == LightConstants.PowerState.ON;
    }

    @Override
    public boolean isSuccess() {
        // A fresh StatusValue has status -1, so it isn't a success until the status is set to 0.
        return status_value != null && status_value.status == CmdResultCode.SUCCESS;
    }

    public DeviceCmdResponse setState(int state){
        this.state = state;
        return this;
    }

    @Override
    public StatusValue getData() {
        return status_value;
    }

    @Keep
    public static class StatusValue {
        public int onoff;
        public int brightness;
        public int temperature;
        public int status = -1;
        public int wifi_state;
        public int bond_state;
        public String message;
        public Key[] key_list;
        public int key_support;
        /**
         * These field defaults apply to every new StatusValue, including those made by create.
         */
        public int current_gear = 1;//默认档位是1
        public int gear_support = 3;//默认最大3档
        public DeviceCmd.LightColorTemperatureGearsCmd.Gear[] gear_list;
        public String version;
    }

    @Keep
    public static class Key {
        public String name;
        public String address;
    }

    /**
     * Values here share numbers with WifiErrCode, which is also compared against status (2 and 8
     * appear in both), so the meaning of a status depends on which check reads it.
     */
    public interface CmdResultCode {
        int SUCCESS = 0;
        /**
         * 未知错误
         */
        int UNKNOWN_ERROR = -1;
        /**
         * 找不到路由器
         */
        int WIFI_ERROR_AP_NOT_FOUND = 1;
        /**
         * 名称或密码错误
         */
        int WIFI_ERROR_NAME_PASSWORD = 2;
        /**
         * 其它错误
         */
        int WIFI_ERROR_OTHER = 3;
        /**
         * 获取IP地址失败
         */
        int WIFI_GET_IP_FAIL = 4;
        /**
         * 绑定服务器失败
         */
        int DEVICE_BOUND_FAIL = 5;
        /**
         * 时间同步失败
         */
        int SNTP_FAIL = 6;
        /**
         * 连接云端失败
         */
        int MQTT_FAIL = 7;
        /**
         * 非法参数
         */
        int PARAM_ERROR = 8;
        int TIMEOUT = 51;
        /**
         * 用户取消
         */
        int USER_CANCEL = 60;
        /**
         * 设备未连接
         */
        int DEVICE_NOT_CONNECTED = 21;
        /**
         * 设备断电状态
         */
        int DEVICE_POWER_OFF = 22;
        /**
         * 设备无反应
         */
        int DEVICE_NO_RESPONSE = 23;
    }

    /**
     * 命令处理的状态
     */
    public interface CmdHandleState {
        /**
         * 空状态
         */
        int NULL_STATE = 10;
        /**
         * Stages 0 to 9; isIntermediaryNetConfigResp treats 3 and 4 specially.
         */
        int WIFI_CONNECTED = 0;
        int WIFI_CONNECTING = 1;
        int WIFI_DISCONNECTED = 2;
        int WIFI_GET_IP = 3;
        int DEVICE_BOUND = 4;
        int SNTP_START = 5;
        int MQTT_CONNECTED = 6;
        int MQTT_CONNECTING = 7;
        int MQTT_DISCONNECTED = 8;
        int LIGHT_STATUS_CHANGE = 9;
        /**
         * WiFi配置开始
         */
        int WIFI_CONFIG_BEGIN = 100;
        /**
         * 未知状态
         */
        int UNKNOWN = -1;
        /**
         * 参数错误
         */
        int PRAMA_ERROR_STATE = 11;
    }

    /**
     * Matched against status_value.status, not state, in isNetConfigPasswordErr.
     */
    public interface WifiErrCode {
        int ERR_ASSOC_LEAVE = 8;
        int ERR_AUTH_EXPIRE = 2;
        int ERR_4WAY_HANDSHAKE_TIMEOUT = 15;
        int ERR_AP_NO_FOUND = 201;
        int ERR_AUTH_FAIL = 202;
        int ERR_HANDSHAKE_TIMEOUT = 204;
        int ERR_CONNECT_FAIL = 205;
    }
}
