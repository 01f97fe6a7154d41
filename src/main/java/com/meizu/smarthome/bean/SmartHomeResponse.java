/*
 * Holds a generic response: a code, a message and the raw JSON value, plus an optional typed
 * value.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;

@Keep
public class SmartHomeResponse<T> {
    public static final int CODE_SUCCESS = 200;

    public int code; // 返回值
    public String message; // 异常内容
    /**
     * Kept as an untyped JsonElement so the content can be read into any shape later.
     */
    public JsonElement value; // 返回内容

    @Nullable
    public T typedValue;

    /**
     * Prints only code and message; value and typedValue are left out.
     */
    @Override
    public String toString() {
        return "SmartHomeResponse{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}
