/*
 * Holds a list of sensor history points that Gson fills from either JSON key "doorStateList" or
 * "humanSensorStateList".
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class SensorStatusInfo {
    /**
     * On reading, Gson accepts either key into this field, and it writes only "doorStateList".
     */
    @SerializedName(value = "doorStateList", alternate = {"humanSensorStateList"})
    public List<SensorHistoryBean> doorStateList;
}
