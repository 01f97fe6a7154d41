/*
 * Infrared control pair of a frequency and a data string, both set through the constructor.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

@Keep
public class IrControlParam {
  public String freq;
  public String data;

  public IrControlParam(String freq, String data) {
    this.freq = freq;
    this.data = data;
  }
}
