/*
 * Numeric codes shared by the device payloads. CmdType values fill cmd_t in the DeviceCmd
 * factories and are matched against DeviceCmdResponse.cmd_t. The other tables give power states,
 * brightness and temperature ranges, and bind and Wi-Fi config flags.
 */
package com.meizu.iot.sdk.lighting.device.data;

import androidx.annotation.Keep;

@Keep
public interface LightConstants {

    @Keep
    interface CmdType {
        /**
         * 设备状态
         */
        int DEVICE_STATUS = 6;
        /**
         * 开关灯
         */
        int LIGHT_ONOFF = 1;
        /**
         * 色温
         */
        int LIGHT_COLOR_TEMPERATURE = 2;
        /**
         * 亮度
         */
        int LIGHT_BRIGHTNESS = 3;
        /**
         * 同时设置色温，亮度
         */
        int LIGHT_TEMPERATURE_BRIGHTNESS = 4;
        /**
         * 设置档位
         */
        int LIGHT_SET_GEARS = 5;
        /**
         * 灯光复位
         */
        int LIGHT_RESET = 7;
        /**
         * 灯光OTA升级
         */
        int LIGHT_OTA_UPGRADE = 8;
        /**
         * 切换当前档位
         */
        int LIGHT_SET_CURRENT_GEAR = 9;
        int UNKNOWN = -1;
        /**
         * No factory here sets this type; BindDeviceCmd has no cmd_t field.
         */
        int BIND_DEVICE = 100;

        /**
         * 配网
         */
        int WIFI_CONFIG = 0;
    }

    @Keep
    interface PowerState {
        int ON = 1;
        int OFF = 0;
    }

    @Keep
    interface Brightness {
        /**
         * Brightness starts at 1 while Temperature starts at 0; the command factories enforce
         * neither range.
         */
        int MAX = 100;
        int MIN = 1;
    }

    @Keep
    interface Temperature {
        int MAX = 100;
        int MIN = 0;
    }

    @Keep
    interface DeviceBindState {
        int DONE = 1;
        int UNDO = 0;
    }

    @Keep
    interface WifiConfigState {
        int UNDO = 0;
        int DONE = 1;
    }
}
