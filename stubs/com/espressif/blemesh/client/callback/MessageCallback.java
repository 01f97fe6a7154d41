// Stand-in for com.espressif.blemesh.client.callback.MessageCallback of the Espressif BLE-mesh library:
// the replies the messenger decodes itself (proxy filter and configuration status); every hook is a no-op
// by default. The older callers' hooks (light, switch, sensor, remote lists, switch binding, group address,
// root node, network configuration, gateway search) are kept for them.
package com.espressif.blemesh.client.callback;

import com.espressif.blemesh.bean.GatewayInfo;
import com.espressif.blemesh.bean.MeshDeviceProperty;
import com.espressif.blemesh.bean.MeshSensorStatusProperty;
import com.espressif.blemesh.bean.RemoteControlProperty;
import com.espressif.blemesh.bean.SmartSwitchStatusBean;

import java.util.List;

public abstract class MessageCallback {

    public void onSetProxyFilterTypeSuccess() {
    }

    public void onSetProxyAddressSuccess() {
    }

    public void onAppKeyStatus(int status, long netKeyIndex, long appKeyIndex) {
    }

    public void onCompositionDataStatus(int status, int page) {
    }

    public void onModelAppStatus(int status, long appKeyIndex, long elementAddress, String modelId) {
    }

    public void onModelSubscriptionStatus(int status, long elementAddress, long groupAddress, String modelId) {
    }

    public void onNodeResetStatus(long src, String response) {
    }

    public void onGetMeshDeviceProp(MeshDeviceProperty property) {
    }

    public void onGetSwitchStatus(SmartSwitchStatusBean switchStatusBean) {
    }

    public void onGetSensorStatus(MeshSensorStatusProperty meshSensorStatusProperty) {
    }

    public void onSetSwitchMemoryStatus() {
    }

    public void onSetSwitchStatus() {
    }

    public void onSetSwitchLedStatus() {
    }

    public void onSetLightOnOffStatus() {
    }

    public void onSetLightBrightnessStatus() {
    }

    public void onSetLightFadeStatus() {
    }

    public void onSetLightTemperatureStatus() {
    }

    public void onSetLightGearAndTempStatus() {
    }

    public void onSetLightSwitchGearOnRebootStatus() {
    }

    public void onGetRcList(List<RemoteControlProperty> rcList) {
    }

    public void onUnbindRcList() {
    }

    public void onBindSwitchDeviceStatus() {
    }

    public void onGetGroupAddressStatus(int groupAddress) {
    }

    public void onSetRootNodeStatus(int status) {
    }

    public void onNetConfigStatus(int state, int errorCode) {
    }

    public void onGetGatewayNotification(GatewayInfo info) {
    }

    public void onGetGatewayStatus(long gatewayAddress) {
    }
}
