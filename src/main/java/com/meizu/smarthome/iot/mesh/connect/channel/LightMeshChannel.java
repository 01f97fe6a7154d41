/*
 * Light control commands: on/off, gear, colour temperature, brightness, fade, gear on reboot and
 * default power state. Each wraps its arguments in one LED message and sends it to the connected
 * node through MeshConnection with an IControlCallback. Nothing is sent while the link is down.
 */
package com.meizu.smarthome.iot.mesh.connect.channel;

import com.meizu.smarthome.iot.mesh.connect.MeshConnection;
import com.meizu.smarthome.iot.mesh.connect.message.led.WelnoNexLedDefaultPowerStateMsg;
import com.meizu.smarthome.iot.mesh.connect.message.led.WelnoNexLedFadeStateMsg;
import com.meizu.smarthome.iot.mesh.connect.message.led.WelnoNexLedGearAndTempMsg;
import com.meizu.smarthome.iot.mesh.connect.message.led.WelnoNexLedLightnessMsg;
import com.meizu.smarthome.iot.mesh.connect.message.led.WelnoNexLedOnOffMsg;
import com.meizu.smarthome.iot.mesh.connect.message.led.WelnoNexLedSwitchGearOnRebootMsg;
import com.meizu.smarthome.iot.mesh.connect.message.led.WelnoNexLedTemperatureMsg;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IControlCallback;

public class LightMeshChannel {

    // 控制 On/Off
    public static void setLightOnOff(boolean on, IControlCallback callback) {
        // The callback may be null; MeshConnection sets it on its dispatcher as given.
        WelnoNexLedOnOffMsg message = new WelnoNexLedOnOffMsg(on);
        MeshConnection.get().sendMessage(message, callback);
    }

    // 控制 色温和档位
    public static void setLightGearAndTemp(int gear, int temperature, IControlCallback callback) {
        // Gear and temperature travel in one message, while setLightDeviceTemperature() sends the
        // temperature alone.
        WelnoNexLedGearAndTempMsg message = new WelnoNexLedGearAndTempMsg(gear, temperature);
        MeshConnection.get().sendMessage(message, callback);
    }

    // 控制 色温
    public static void setLightDeviceTemperature(int temperature, IControlCallback callback) {
        WelnoNexLedTemperatureMsg message = new WelnoNexLedTemperatureMsg(temperature);
        MeshConnection.get().sendMessage(message, callback);
    }

    // 控制 亮度
    public static void setLightDeviceBrightness(int gear, int brightness, IControlCallback callback) {
        // Brightness is always sent together with a gear value.
        WelnoNexLedLightnessMsg msg = new WelnoNexLedLightnessMsg(gear, brightness);
        MeshConnection.get().sendMessage(msg, callback);
    }

    // 设置 渐变
    public static void setLightDeviceFadeState(boolean enable, IControlCallback callback) {
        WelnoNexLedFadeStateMsg msg = new WelnoNexLedFadeStateMsg(enable);
        MeshConnection.get().sendMessage(msg, callback);
    }

    // 设置 开机挡位
    public static void setLightSwitchGearOnReboot(boolean last, IControlCallback callback) {
        // This setting and the fade and default power settings each send a single boolean with no
        // other value.
        WelnoNexLedSwitchGearOnRebootMsg msg = new WelnoNexLedSwitchGearOnRebootMsg(last);
        MeshConnection.get().sendMessage(msg, callback);
    }

    // 设置 默认开关机
    public static void setLightDefaultPowerState(boolean enable, IControlCallback callback) {
        WelnoNexLedDefaultPowerStateMsg msg = new WelnoNexLedDefaultPowerStateMsg(enable);
        MeshConnection.get().sendMessage(msg, callback);
    }
}
