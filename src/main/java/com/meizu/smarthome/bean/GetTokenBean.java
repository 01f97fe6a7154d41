/*
 * Holds a token response read by Gson; access_token and refresh_token map to camelCase fields, and
 * bizId starts as "".
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class GetTokenBean {
    @SerializedName("access_token")
    public String accessToken;
    public long expires_in;
    @SerializedName("refresh_token")
    public String refreshToken;
    public String scope;
    public String token_type;

    public String open_id;
    public String bizId = "";


}
