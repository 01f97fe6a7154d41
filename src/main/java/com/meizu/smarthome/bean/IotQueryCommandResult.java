/*
 * Outcome of a query command: a code, a message and a success flag.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

@Keep
public class IotQueryCommandResult {
  public String code;
  public String message;
  public boolean success;
}
