/*
 * Declares string event keys as interface constants, one per event, each value being the lowercase
 * snake-case form of its name after the EVENT_ prefix.
 */
package com.meizu.smarthome.event;

/**
 * Interface fields are implicitly public static final, so the keys are read as EventConstants.NAME
 * or inherited by implementing classes.
 */
public interface EventConstants {

    String EVENT_IR_REMOTE_INFO_CHANGE = "ir_remote_info_change";
    String EVENT_MESH_INFO_CHANGE = "mesh_info_change";
    String EVENT_BODY_REACTIVE_DISTANCE_CHANGE = "body_reactive_distance_change";
    String EVENT_NO_BODY_TIME_CHANGE = "no_body_time_change";
    String EVENT_IR_REMOTE_LIST_CHANGE = "ir_remote_list_change";
    String EVENT_SEARCH_GATEWAY_RESULT = "search_gateway_result";
    String EVENT_CHOOSE_GATEWAY = "choose_gateway";
    String EVENT_BLUETOOTH_STATE_CHANGE = "bluetooth_state_change";
    String EVENT_PAIR_STATE_CHANGE = "pair_state_change";
    String EVENT_BLUETOOTH_RETRY_CONNECT = "bluetooth_retry_connect";
    String EVENT_PAIR_ERROR = "pair_error";
    String EVENT_NET_CONFIG_PWD_ERR = "net_config_pwd_err";
    String EVENT_NET_CONFIG_RETRY = "net_config_retry";
    String EVENT_ON_AUTH_CONFIRM = "on_auth_confirm";
    String EVENT_PHONE_UPDATE = "phone_update";
    String EVENT_SHOW_AUTH_DIALOG = "show_auth_dialog";
    String EVENT_NET_CONFIG_TIMER_RESET = "net_config_timer_reset";
    String EVENT_SWITCH_KEY_LABEL_UPDATE = "switch_key_label_update";
    String EVENT_TIMER_LIST_CHANGE = "timer_list_change";

}
