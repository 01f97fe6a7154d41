/*
 * Maps a model record; @SerializedName reads the JSON key phyModel into deviceModel.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class DeviceModelBean {

    public String iotName;
    public String supModel;
    @SerializedName("phyModel")
    public String deviceModel;
    public List<String> pidSkuList;
}
