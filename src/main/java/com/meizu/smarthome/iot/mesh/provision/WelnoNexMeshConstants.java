/*
 * Holds fixed values for the mesh network setup: a default network name, key indices and app
 * address, the starting group and node addresses, and integer keys that tell kinds of message
 * callbacks apart.
 */
package com.meizu.smarthome.iot.mesh.provision;

/**
 * liPro蓝牙mesh常量，节点地址从2开始分配
 */
public interface WelnoNexMeshConstants {

    //自定义常量配置项
    String NET_NAME_DEFAULT = "Default Network";
    String MESH_GROUP_PREFIX = "mesh_group_";
    int APP_KEY_INDEX_DEFAULT = 1;
    int NET_KEY_INDEX_DEFAULT = 1;
    int APP_ADDRESS_DEFAULT = 1;

    //组地址起始地址
    int ADDRESS_GROUP_MIN = 0xC001;

    //节点地址起始地址
    int NODE_ADDRESS_MIN = 0x0002;

    /**
     * Keys 0x01 to 0x09 are distinct, one for each callback kind.
     */
    int KEY_MESSAGE_CALLBACK_GET_MESH_DEVICE_PROP = 0x01;
    int KEY_MESSAGE_CALLBACK_GET_RC_LIST = 0x02;
    int KEY_MESSAGE_CALLBACK_SET_LIGHT_ON_OFF = 0x03;
    int KEY_MESSAGE_CALLBACK_SET_LIGHT_BRIGHTNESS = 0x04;
    int KEY_MESSAGE_CALLBACK_SET_LIGHT_FADE = 0x05;
    int KEY_MESSAGE_CALLBACK_SET_LIGHT_TEMPERATURE = 0x06;
    int KEY_MESSAGE_CALLBACK_SET_LIGHT_GEAR_AND_TEMPERATURE = 0x07;
    int KEY_MESSAGE_CALLBACK_SET_LIGHT_SWITCH_GEAR_ON_REBOOT = 0x08;
    int KEY_MESSAGE_CALLBACK_UNBIND_REMOTE_CONTROL = 0x09;
}
