/*
 * Generic response envelope holding a code, a message and a success flag, with an untyped Gson
 * JsonElement payload in data next to a typed value; toString prints all five fields.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import com.google.gson.JsonElement;

@Keep
public class IotResponse<T> {
  public String code;
  public String message;
  public boolean success;
  public JsonElement data;
  public T typedValue;

  @Override public String toString() {
    return "IotResponse{" +
        "code='" + code + '\'' +
        ", message='" + message + '\'' +
        ", success=" + success +
        ", data=" + data +
        ", typedValue=" + typedValue +
        '}';
  }
}
