/*
 * Shared int constants for the vendor mesh protocol: the group-control prefix, the large-transfer
 * selectors and the property ids. The LED set messages write MZ_MESH_GROUP_CONTROL as a two-byte
 * prefix followed by one of these property ids, while the remote-control unbind message begins
 * directly with its property id.
 */
package com.espressif.blemesh.model.message.custom.welnonex;

/**
 * The assigned property ids fall in three contiguous blocks, 0x08 to 0x0f, 0x14 to 0x1d and 0x25
 * to 0x34, so 0x10 to 0x13 and 0x1e to 0x24 have no constant here; check these gaps before adding
 * a new id.
 */
public interface MzMeshPropId {
    //组控
    int MZ_MESH_GROUP_CONTROL = 0x34;

    //大容量传输数据
    int MZ_MESH_LARGE_PROP_VALUES_ALL = 0x0;
    /**
     * The large-transfer selectors 0x0 to 0x3 all sit below the lowest property id, 0x08, so none
     * of them shares a value with a property constant here.
     */
    int MZ_MESH_LARGE_PROP_VALUES_STATIC = 0x1;
    int MZ_MESH_LARGE_PROP_VALUES_DYNAMIC = 0x2;
    //遥控器mac同步到设备
    int MZ_MESH_LARGE_PROP_VALUES_RC_LIST = 0x3;

    //灯光模块用到
    /**
     * 获取网关的组地址和订阅的组
     */
    int MZ_MESH_PROP_GET_GATEWAY_INFO = 0x08;

    /**
     * 网关的单播地址
     */
    int MZ_MESH_PROP_SINGLE_GROUP_ADDR = 0x09;

    /**
     * 网关退订组
     */
    int MZ_MESH_PROP_UNSUB_GROUP_ADDR = 0x0a;

    /**
     * 网关订阅组
     */
    int MZ_MESH_PROP_GATEWAY_ADDR = 0x0b;

    /**
     * 网关主动上报 组地址和订阅的组
     */
    int MZ_MESH_PROP_SUB_GROUP_ADDR = 0x0c;
    /**
     * 网关启动网络
     */
    int MZ_MESH_PROP_GATEWAY_STARTED = 0x0d;


    int MZ_MESH_PROP_RELAY_NODE_LIST = 0x0e;

    /**
     * 获取网络相关信息（中继设备地址和订阅的组地址）
     */
    int MZ_MESH_PROP_NET_CONFIG = 0x0f;


    /**
     * OTA progress and OTA update take the adjacent ids 0x14 and 0x15, and reset follows at 0x16.
     */
    int MZ_MESH_PROP_OTA_PROGRESS = 0x14;

    int MZ_MESH_PROP_OTA_UPDATE = 0x15;

    int MZ_MESH_PROP_RESET = 0x16;

    /**
     * 解绑遥控器，属性id 0x17, 值： {bytes(遥控器mac),bytes 遥控器在设备端的位置索引}
     */
    int MZ_MESH_PROP_REMOVE_RC = 0x17;
    /**
     * 开关状态
     */
    int MZ_MESH_PROP_ONOFF = 0x18;

    /**
     * 灯的亮度和色温百分比
     */
    int MZ_MESH_PROP_LIGHT = 0x19;

    /**
     * 灯的色温百分比
     */
    int MZ_MESH_PROP_TEMPERATURE = 0x1a;


    /**
     * 设置亮度档位表
     */
    int MZ_MESH_PROP_GEAR_LIST = 0x1b;


    /**
     * 设置调光渐变开关
     */
    int MZ_MESH_PROP_SETTING_FADE = 0x1c;

    /**
     * 设置上电记忆档位还是上一个状态
     */
    int MZ_MESH_PROP_SETTING_SWITCH_GEAR = 0x1d;

    /**
     * 灯的亮度档位和色温百分比
     */
    int MZ_MESH_PROP_GEAR_INDEX_TEMPERATURE = 0x25;

    /**
     * 切换灯的状态，灯亮灭切换
     */
    int MZ_MESH_PROP_TOGGLE_LIGHT = 0x26;

    /**
     * The panel setting takes 0x27, between the light toggle at 0x26 and the first fan id at 0x28.
     */
    int MZ_MESH_PROP_PANEL_SET = 0x27;

    //风扇模块用到
    /**
     * 风扇风向
     */
    int MZ_MESH_PROP_IR_SWITCH = 0x28;


    /**
     * 风扇模式
     */
    int MZ_MESH_PROP_FAN_MODE = 0x29;

    /**
     * 风扇档位
     */
    int MZ_MESH_PROP_FAN_GEAR = 0x2a;

    /**
     * 风扇状态
     */
    int MZ_MESH_PROP_FAN_ONOFF = 0x2b;

    /**
     * PIR控制
     */
    int MZ_MESH_PROP_PIR_STATE = 0x2c;


    /**
     * PIR延时设置
     */
    int MZ_MESH_PROP_PIR_SCAN_TIME = 0x2d;


    /**
     * PIR在自动模式下的光敏度
     * 命令值: 0-100
     */
    int MZ_MESH_PROP_AUTO_DODGE_STATE = 0x2e;

    /**
     * 加热器状态
     */
    int MZ_MESH_PROP_HEATER_STATE = 0x2f;


    /**
     * 加热器自动温度
     */
    int MZ_MESH_PROP_AUTO_TEMPERATURE = 0x30;


    /**
     * 蜂鸣器开关
     */
    int MZ_MESH_PROP_BEEP_ONOFF = 0x31;


    /**
     * 壁炉开关
     */
    int MZ_MESH_PROP_FUEL_CMD = 0x32;

    /**
     * 设置根节点（homekit用到）
     */
    int MZ_MESH_PROP_ROOT_NODE = 0x33;
}
