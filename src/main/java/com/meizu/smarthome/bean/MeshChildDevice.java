/*
 * One mesh node as built by getMeshChildDeviceList: type, address, gateway flag and device id.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

@Keep
public class MeshChildDevice {

  public int meshType;
  public int meshAddress;
  public boolean isGateWay;
  public String deviceId;
}
