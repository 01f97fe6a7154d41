/*
 * Fabric entry with label, name, vendor id and index; setName keeps the name "UNKNOWN" for null or
 * empty input.
 */
package com.meizu.smarthome.bean;

import android.text.TextUtils;

import androidx.annotation.Keep;

@Keep
public class MatterFabric {
  public String label = "";
  public String name = "UNKNOWN";
  public int vid;
  public int idx;

  public void setName(String name) {
    this.name = TextUtils.isEmpty(name) ? "UNKNOWN" : name;
  }
}
