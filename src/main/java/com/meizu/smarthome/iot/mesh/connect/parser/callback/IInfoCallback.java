/*
 * Receives device data reports: version, sleep window, night-light settings, timer ids, battery
 * state and paged remote-control lists. Each method does nothing by default, so implementers
 * override only what they use.
 */
package com.meizu.smarthome.iot.mesh.connect.parser.callback;

import com.meizu.smarthome.iot.mesh.connect.data.RemoteControlInfo;

import java.util.List;

public interface IInfoCallback extends IParseCallback {
    //data notification
    default  void onGetDeviceVersion(String version){}
    default void onGetMeshDeviceLightSleep(boolean onOff, int startHour, int endHour){}
    default void onGetMeshDeviceNightLightInfo(boolean isOpen, int startTime, int endTime,int level,int brightMax,int brightMin){}
    default void onGetMeshDeviceTimerIds(List<Long> ids){}
    default void onGetMeshDeviceBattery(int quantity, boolean isLowBattery,boolean isCharging){}
    default void onGetRcList(int pageNow, List<RemoteControlInfo> list){}

}
