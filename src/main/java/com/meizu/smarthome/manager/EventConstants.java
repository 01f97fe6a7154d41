/*
 * Declares the string names of app-wide events: gateway choice and search, infrared remote list
 * and info changes, Bluetooth state and reconnect retries, and network configuration retries and
 * wrong-password errors, each as a constant shared by senders and listeners.
 */
package com.meizu.smarthome.manager;

public interface EventConstants {
    /**
     * 选择网关事件
     */
    String EVENT_CHOOSE_GATEWAY = "choose_gateway";
    /**
     * 搜索网关事件
     */
    String EVENT_SEARCH_GATEWAY = "search_gateway";
    /**
     * 遥控红外设备列表修改事件
     */
    String EVENT_IR_REMOTE_LIST_CHANGE = "ir_remote_list_change";
    /**
     * 遥控红外设备信息变更事件
     */
    String EVENT_IR_REMOTE_INFO_CHANGE = "ir_remote_info_change";
    /**
     * 蓝牙状态变化事件
     */
    String EVENT_BLUETOOTH_STATE_CHANGE = "bluetooth_state_change";
    /**
     * 网络配置重试事件
     */
    String EVENT_NET_CONFIG_RETRY = "net_config_retry";

    /**
     * 蓝牙重试连接事件
     */
    String EVENT_BLUETOOTH_RETRY_CONNECT = "bluetooth_retry_connect";

    /**
     * 网络配置密码错误事件
     */
    String EVENT_NET_CONFIG_PWD_ERR = "net_config_pwd_err";
}
