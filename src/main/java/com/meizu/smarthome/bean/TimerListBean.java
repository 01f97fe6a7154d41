/*
 * Gson target for a timer-list response: success flag, code, message, and the "data" array read
 * into timerList as strings.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@Keep
public class TimerListBean {
    public boolean success;
    public int code;
    public String message = "";

    @SerializedName("data")
    public List<String> timerList = new ArrayList<>();
}
