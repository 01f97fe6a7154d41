/*
 * One infrared remote: a string id, a numeric id, a data payload and a type; the strings default
 * to empty.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

@Keep
public class IrRemoteBean {
  public String appRemoteId = "";
  public long remoteId;
  public String data = "";
  public int type;
}
