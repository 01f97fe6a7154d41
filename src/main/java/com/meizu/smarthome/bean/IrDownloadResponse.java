/*
 * Infrared download reply with a numeric errcode, a message that defaults to empty, and the remote
 * entries in data.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class IrDownloadResponse {

  public static final int CODE_SUCCESS = 10000;

  public int errcode;
  public String msg = "";
  public List<IrRemoteBean> data;
}
