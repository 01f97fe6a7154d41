/*
 * Bridge description with model, product id, label and a list of typed attribute configs. The
 * strings and the list start empty rather than null.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class MatterBridgeInfo {
  public String model = "";
  public int productId;
  public String label = "";
  public List<Config> configs = new ArrayList<>();

  @Keep
  public static class Config {
    public int type;
    public String attribute = "";
  }
}
