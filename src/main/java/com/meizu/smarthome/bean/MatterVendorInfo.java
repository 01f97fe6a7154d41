/*
 * Pairs a numeric vendor id with a vendor name, which defaults to empty.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

@Keep
public class MatterVendorInfo {
  public String vendorName = "";
  public int vid;
}
