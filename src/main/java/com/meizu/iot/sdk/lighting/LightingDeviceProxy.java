/*
 * Wraps one LightingDevice and forwards each operation to a DeviceControl built on the shared
 * MLinkManager. Light operations become DeviceCmd objects sent through control, which hands them
 * to the CTRL_REQ executor and returns at once, so callers get no direct result from these
 * methods. Network configuration uses a NetConfigurer created lazily on first need and kept until
 * destroy. destroy tears down the control, then the configurer, then queues the M-Link disconnect.
 */
package com.meizu.iot.sdk.lighting;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.meizu.iot.sdk.MLog;
import com.meizu.iot.sdk.lighting.device.data.DeviceCmd;
import com.meizu.mlink.sdk.MLinkManager;

import java.util.concurrent.CompletableFuture;

/**
 * 灯光设备和设备状态
 */
@Keep
public class LightingDeviceProxy implements LightingDeviceController {
    private static final String TAG = "LightingDeviceProxy";

    /**
     * 是否支持云端控制
     */
    public static final boolean SUPPORT_CLOUD_CTRL = false;

    private MLinkManager mMLinkManager;
    private LightingDevice mDevice;
    private DeviceControl mDeviceControl;
    private NetConfigurer mNetConfigurer;

    LightingDeviceProxy(LightingDevice device, MLinkManager mMLinkManager) {
        this.mDevice = device;
        this.mMLinkManager = mMLinkManager;
        // This DeviceControl lives as long as the proxy and carries its connection, listener and
        // command calls; the NetConfigurer is built on it as well.
        this.mDeviceControl = new DeviceControl(this.mMLinkManager);
    }

    void accept() {
        mDeviceControl.accept();
    }

    /**
     * 添加连接状态和接收数据的监听器
     *
     * @param listener 监听器
     */
    public void addDeviceListener(LightingDeviceListener listener) {
        mDeviceControl.addDeviceListener(listener);
    }

    /**
     * 连接设备
     */
    public void connect() {
        if (MLog.DEV) {
            MLog.printCallStack(TAG, "connect " + mDevice);
        }
        mDeviceControl.connect(mDevice);
    }

    /**
     * 发送设备控制命令
     * 可控制设备开关/色温/色值/恢复出厂设置
     *
     * @param cmd 设备指令
     */
    public void control(DeviceCmd.BaseCmd cmd) {
        if (MLog.DEV) {
            // Gson serializes the command only for dev logging and plays no part in sending it.
            MLog.printCallStack(TAG, "control " + new Gson().toJson(cmd));
        }
        // sendCommand runs on the CTRL_REQ executor. The returned future is not kept, so this call
        // never blocks and does not see the outcome of the send.
        CompletableFuture.supplyAsync(() -> mDeviceControl.sendCommand(mDevice, new CommandRequest(cmd)), LightingSDK.Executors.CTRL_REQ);
    }

    /**
     * 销毁设备
     */
    public void destroy() {
        MLog.d(TAG, "destroy..");
        // Control is torn down first. The configurer is then destroyed and cleared, so a later
        // network call would create a fresh one.
        mDeviceControl.destroy();
        if (null != mNetConfigurer) {
            mNetConfigurer.destroy();
            mNetConfigurer = null;
        }

        if (null != mDevice) {
            // The M-Link disconnect is queued on the same CTRL_REQ executor as commands instead of
            // blocking the caller. It is skipped when there is no device.
            CompletableFuture.supplyAsync(() -> {
                mMLinkManager.disconnect(mDevice.getId());
                return null;
            }, LightingSDK.Executors.CTRL_REQ);
        }
    }

    /**
     * 与设备断开连接
     */
    public void disconnect() {
        if (MLog.DEV) {
            MLog.printCallStack(TAG, "disconnect " + mDevice);
        }
        mDeviceControl.disconnect(mDevice);
    }

    /**
     * 获取已打开灯光设备对象
     *
     * @return 设备对象
     */
    public LightingDevice getDevice() {
        return mDevice;
    }

    /**
     * 获取设备当前状态
     */
    public void getStatus() {
        // Sends a status query like any other command, and the reply arrives asynchronously, not
        // as a return value.
        control(DeviceCmd.StatusQueryCmd.newCmd());
    }

    /**
     * 服务是否已启用
     *
     * @return true 服务已启用
     */
    public boolean isAvailable() {
        return mMLinkManager.isServiceAvailable();
    }

    /**
     * 当前是否为云端/蓝牙控制模式
     *
     * @return true 云端控制模式
     */
    public boolean isCloudCtrl() {
        return mDeviceControl.isCloudCtrl();
    }

    /**
     * 设备是否已连接
     */
    public boolean isConnected() {
        // A null device reads as not connected without asking DeviceControl.
        return mDevice != null && mDeviceControl.isConnected(mDevice);
    }

    /**
     * 移除连接状态和接收数据的监听器
     *
     * @param listener 监听器
     */
    public void removeDeviceListener(LightingDeviceListener listener) {
        mDeviceControl.removeDeviceListener(listener);
    }

    /**
     * 恢复出厂设置
     */
    public void reset() {
        control(DeviceCmd.ResetCmd.newCmd());
    }

    /**
     * 设置设备的亮度百分比
     * @param brightness 亮度百分比
     */
    public void setBrightness(int brightness) {
        control(DeviceCmd.LightBrightnessCmd.newCmd(brightness));
    }

    /**
     * 设置当前为云端或蓝牙控制模式
     *
     * @param isCloudCtrl true 云端控制模式
     */
    public void setCloudCtrl(boolean isCloudCtrl) {
        mDeviceControl.setCloudCtrl(isCloudCtrl);
    }

    /**
     * 设置设备的色温为色温百分比数值
     * @param colorTemperature 色温百分比值
     */
    public void setColorTemperature(int colorTemperature) {
        control(DeviceCmd.LightColorTemperatureCmd.newCmd(colorTemperature));
    }

    /**
     * 设置设备的为预置档位的色温值
     *
     * @param gear 档位值
     */
    public void setColorTemperatureGear(int gear) {
        control(DeviceCmd.LightColorTemperatureGearCmd.newCmd(gear));
    }

    /**
     * 设置设备多个档位的色温值
     * @param gears {@link DeviceCmd.LightColorTemperatureGearsCmd.Gear} 设备支持的多个档位色温值数组
     */
    public void setColorTemperatureGears(DeviceCmd.LightColorTemperatureGearsCmd.Gear[] gears) {
        control(DeviceCmd.LightColorTemperatureGearsCmd.newCmd(gears));
    }

    /**
     * 设置设备的色温和亮度
     * @param colorTemperature 色温百分比值
     * @param brightness 亮度百分比值
     */
    public void setTemperatureAndBrightness(int colorTemperature, int brightness) {
        control(DeviceCmd.LightTemperatureAndBrightnessCmd.newCmd(colorTemperature, brightness));
    }

    /**
     * 设置设备的网络配置信息
     * @param cmd 网络配置信息
     */
    public void setupDeviceNetConfig(DeviceCmd.NetConfigCmd cmd) {
        // Passing true creates the configurer when absent, so it exists after this call.
        NetConfigurer configManager = getNetConfigurer(true);
        if (configManager != null) {
            configManager.sendConfig(mDevice, new CommandRequest(cmd), false);
        }
    }

    /**
     * 发起对网络配置信息设置的开始请求
     * 设备未连接时会先连接设备
     * @param ssid WiFi Name
     * @param listener 配网状态回调
     */
    public void startNetConfig(String ssid, NetConfigStateListener listener) {
        if (MLog.DEV) {
            MLog.printCallStack(TAG, "startNetConfig");
        }
        // connect is only started here, and start is called right after it without waiting in this
        // method for the connection result.
        if (!isConnected()) {
            mDeviceControl.connect(mDevice);
        }
        NetConfigurer netConfigurer = getNetConfigurer(true);
        // The listener is set before start so that callbacks triggered by start reach it.
        netConfigurer.setListener(listener);
        netConfigurer.start(ssid);
    }

    /**
     * 设备网络配置信息设置请求
     * 设备未连接时会先连接设备
     * @param ssid WiFi Name
     * @param password Wifi 密码
     * @param pairCode 配网密码
     * @param listener 配网状态回调
     */
    public void startNetConfig(String ssid, String password, String pairCode, NetConfigStateListener listener) {
        if (MLog.DEV) {
            MLog.printCallStack(TAG, "startNetConfig");
        }
        if (!isConnected()) {
            mDeviceControl.connect(mDevice);
        }
        // Same sequence as the SSID-only overload, but start also receives the password and pair
        // code.
        NetConfigurer netConfigurer = getNetConfigurer(true);
        netConfigurer.setListener(listener);
        netConfigurer.start(ssid, password, pairCode);
    }

    /**
     * 发起OTA升级
     * @param version 更新版本号, 如 1.1.0
     * @param downloadType 下载方式
     */
    public void startOtaUpgrade(String version, int downloadType) {
        control(DeviceCmd.OtaCmd.newCmd(version, downloadType));
    }

    /**
     * 设置灯光设备对象停止配置网络
     */
    public void stopNetConfig() {
        if (MLog.DEV) {
            MLog.printCallStack(TAG, "stopNetConfig");
        }
        // Passing false avoids creating a configurer just to stop it. With none created yet, the
        // call does nothing.
        NetConfigurer configManager = getNetConfigurer(false);
        if (configManager != null) {
            configManager.stop();
        }
    }

    /**
     * 关灯
     */
    public void turnOff() {
        // The power-state value 0 turns the light off, and 1, in turnOn, turns it on.
        control(DeviceCmd.LightPowerStateCmd.newCmd(0));
    }

    /**
     * 开灯
     */
    public void turnOn() {
        control(DeviceCmd.LightPowerStateCmd.newCmd(1));
    }

    /**
     * synchronized makes concurrent callers that ask to create share one NetConfigurer instead of
     * each building one. That configurer is bound to this proxy's DeviceControl and device.
     */
    private synchronized NetConfigurer getNetConfigurer(boolean create) {
        if (mNetConfigurer == null && create) {
            mNetConfigurer = new NetConfigurer(this.mDeviceControl, mDevice);
        }
        return mNetConfigurer;
    }

}
