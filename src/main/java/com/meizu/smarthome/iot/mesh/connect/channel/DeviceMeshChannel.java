/*
 * Static entry points for device-level commands: time, firmware info, battery, night light, light
 * sleep, charging light and status. Each builds one message and hands it to the shared
 * MeshConnection, which addresses it to the connected node and sends nothing while no link is up.
 * Queries take an IInfoCallback, setters take an IControlCallback, and the status read takes an
 * IPropertyCallback.
 */
package com.meizu.smarthome.iot.mesh.connect.channel;

import com.meizu.smarthome.iot.mesh.connect.MeshConnection;
import com.meizu.smarthome.iot.mesh.connect.message.WelnonexManufacturerPropertyGetStatic;
import com.meizu.smarthome.iot.mesh.connect.message.led.WelnoNexGetBatteryMessage;
import com.meizu.smarthome.iot.mesh.connect.message.led.WelnoNexGetLightSleepMessage;
import com.meizu.smarthome.iot.mesh.connect.message.led.WelnoNexGetNightLightMessage;
import com.meizu.smarthome.iot.mesh.connect.message.led.WelnoNexSetChargingEnableMessage;
import com.meizu.smarthome.iot.mesh.connect.message.led.WelnoNexSetLightSleepMessage;
import com.meizu.smarthome.iot.mesh.connect.message.led.WelnoNexSetNightLightMessage;
import com.meizu.smarthome.iot.mesh.connect.message.timer.WelnoNexAdjustTimeMessage;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IControlCallback;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IInfoCallback;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IPropertyCallback;

public class DeviceMeshChannel {

    // 调整时间
    public static void adjustTime() {
        // Passes a null callback, so the caller receives no result.
        WelnoNexAdjustTimeMessage message = new WelnoNexAdjustTimeMessage();
        MeshConnection.get().sendMessage(message, null);
    }

    // 获取设备固件信息
    public static void getDeviceVersion(IInfoCallback callback) {
        // Firmware info is read with the static manufacturer property message. MeshConnection uses
        // the dynamic or full variants when it connects.
        WelnonexManufacturerPropertyGetStatic message = new WelnonexManufacturerPropertyGetStatic();
        MeshConnection.get().sendMessage(message, callback);
    }

    // 查询电量
    public static void getDeviceBattery(IInfoCallback callback) {
        WelnoNexGetBatteryMessage message = new WelnoNexGetBatteryMessage();
        MeshConnection.get().sendMessage(message, callback);
    }


    // 查询小夜灯状态
    public static void getNightLightProp(IInfoCallback callback) {
        WelnoNexGetNightLightMessage message = new WelnoNexGetNightLightMessage();
        MeshConnection.get().sendMessage(message, callback);
    }

    // 设置小夜灯开关
    public static void setNightLightEnable(boolean enable, IControlCallback callback) {
        // The three night light setters use separate constructors taking a boolean, an int and a
        // String, so each call passes one value.
        WelnoNexSetNightLightMessage message = new WelnoNexSetNightLightMessage(enable);
        MeshConnection.get().sendMessage(message, callback);
    }

    // 设置小夜灯亮度
    public static void setNightLightBrightness(int brightness, IControlCallback callback) {
        WelnoNexSetNightLightMessage message = new WelnoNexSetNightLightMessage(brightness);
        MeshConnection.get().sendMessage(message, callback);
    }

    // 设置小夜灯时间
    public static void setNightLightTime(String time, IControlCallback callback) {
        // The time String is handed to the message unchanged, so its format is whatever the
        // message class expects.
        WelnoNexSetNightLightMessage message = new WelnoNexSetNightLightMessage(time);
        MeshConnection.get().sendMessage(message, callback);
    }


    // 查询低功耗状态
    public static void getLightSleepProp(IInfoCallback callback) {
        WelnoNexGetLightSleepMessage message = new WelnoNexGetLightSleepMessage();
        MeshConnection.get().sendMessage(message, callback);
    }

    // 设置低功耗开关
    public static void setLightSleepEnable(boolean enable, IControlCallback callback) {
        // As with the night light, the enable flag and the duration go through separate
        // constructors, so each call passes one setting.
        WelnoNexSetLightSleepMessage message = new WelnoNexSetLightSleepMessage(enable);
        MeshConnection.get().sendMessage(message, callback);
    }

    // 设置低功耗延时时长
    public static void setLightSleepDuration(int duration, IControlCallback callback) {
        WelnoNexSetLightSleepMessage message = new WelnoNexSetLightSleepMessage(duration);
        MeshConnection.get().sendMessage(message, callback);
    }


    // 设置充电灯开关
    public static void setChargingLightEnable(boolean enable, IControlCallback callback) {
        WelnoNexSetChargingEnableMessage message = new WelnoNexSetChargingEnableMessage(enable);
        MeshConnection.get().sendMessage(message, callback);
    }

    // 查询设备状态
    public static void getDeviceStatus(IPropertyCallback callback) {
        // Unlike the other methods, this does not go through sendMessage(). It always requests all
        // manufacturer properties, whatever the device model.
        MeshConnection.get().getMeshDeviceManufacturerProperty(callback);
    }
}
