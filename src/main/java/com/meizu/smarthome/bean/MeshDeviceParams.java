/*
 * Holds a device's BLE MAC, name, SKU id, mesh type and extension map, and turns them into a
 * JSON-shaped string by hand in toString.
 */
package com.meizu.smarthome.bean;

import com.meizu.smarthome.util.ArrayUtil;

import java.util.Map;

public class MeshDeviceParams {
  private String bleMac;
  private String deviceName;
  /**
   * Has a setter but no getter, so toString is its only reader.
   */
  private String skuId;
  private int meshType;

  private Map<String, String> extensions;


  public String getBleMac() {
    return bleMac;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public Map<String, String> getExtensions() {
    return extensions;
  }

  public int getMeshType() {
    return meshType;
  }

  public void setBleMac(String bleMac) {
    this.bleMac = bleMac;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public void setExtensions(Map<String, String> extensions) {
    this.extensions = extensions;
  }

  public void setMeshType(int meshType) {
    this.meshType = meshType;
  }

  public void setSkuId(String skuId) {
    this.skuId = skuId;
  }

  /**
   * skuId is written under the key "fwSkuid" and meshType as a quoted string, so meshType 2 prints
   * "meshType":"2". The extensions map is formatted by ArrayUtil.toString.
   */
  @Override public String toString() {
    return "{\"bleMac\":\"" + bleMac + "\", " +
        "\"deviceName\":\"" + deviceName + "\", " +
        "\"fwSkuid\":\"" + skuId + "\", " +
        "\"meshType\":\"" + meshType + "\", " +
        "\"extensions\":" + ArrayUtil.toString(extensions) + "}";
  }
}
