/*
 * Integer error codes passed as errCode to the failure callbacks. They are grouped as 1xx for
 * local checks, 2xx for Bluetooth mesh connection and 3xx for cloud-side failures, with -1 for
 * unknown.
 */
package com.meizu.smarthome.biz.pair.logic.common;

public interface PairErrCode {
    int CODE_UNKNOWN_EXCEPTION = -1;
    int CODE_BLUETOOTH_PERMISSION = 101;// 检查蓝牙权限
    int CODE_NETWORK_INVALID = 102;// 检查网络
    int CODE_TOKEN_INVALID = 111;// 鉴权token错误

    int CODE_MESH_CONNECT_GATT_FAILED = 201;    //gatt 连接失败
    int CODE_QUERY_CONNECT_STATE = 240;     // 检查配网进度
    int CODE_MESH_PROVISION_FAILED = 203;   // MESH配网失败

    int CODE_SERVER_MESH_ALLOT_FAILED = 301;// 云端mesh分配失败
    /**
     * The MQTT controller reports this through onPairFailed when cloud registration fails.
     */
    int CODE_SERVER_REGISTER_DEVICE_FAILED = 302; // 云端注册失败
    int CODE_SERVER_MESH_SEQ_FAILED = 303; // 云端获取序列号失败
    int CODE_SERVER_MATTER_BRIDGE_FAILED = 304; // 网关设备matter桥接失败
    int CODE_SERVER_NETWORK = 305; // 云端无响应

}
