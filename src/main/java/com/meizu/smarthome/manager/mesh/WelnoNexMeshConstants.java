/*
 * Shared constants for the mesh package; the executor uses NET_NAME_DEFAULT as the name of the
 * Network it builds.
 */
package com.meizu.smarthome.manager.mesh;

public interface WelnoNexMeshConstants {

    String MESH_GROUP_PREFIX = "mesh_group_";

    String NET_NAME_DEFAULT = "Default Network";
    int NET_KEY_INDEX_DEFAULT = 1;
    int APP_KEY_INDEX_DEFAULT = 1;
    /**
     * Same value as the unicast address the executor assigns to its App.
     */
    int APP_ADDRESS_DEFAULT = 1;
    int NODE_ADDRESS_MIN = 0x0002;
    int ADDRESS_GROUP_MIN = 0xC001;

    /**
     * Callback keys are distinct values from 1 to 9, one per message type.
     */
    int KEY_MESSAGE_CALLBACK_GET_MESH_DEVICE_PROP = 1;
    int KEY_MESSAGE_CALLBACK_GET_RC_LIST = 2;
    int KEY_MESSAGE_CALLBACK_SET_LIGHT_ON_OFF = 3;
    int KEY_MESSAGE_CALLBACK_SET_LIGHT_BRIGHTNESS = 4;
    int KEY_MESSAGE_CALLBACK_SET_LIGHT_FADE = 5;
    int KEY_MESSAGE_CALLBACK_SET_LIGHT_TEMPERATURE = 6;
    int KEY_MESSAGE_CALLBACK_SET_LIGHT_GEAR_AND_TEMPERATURE = 7;
    int KEY_MESSAGE_CALLBACK_SET_LIGHT_SWITCH_GEAR_ON_REBOOT = 8;
    int KEY_MESSAGE_CALLBACK_UNBIND_REMOTE_CONTROL = 9;

}
