/*
 * Gson target for the update-check reply: a code and message, with the "value" object read into
 * VersionInfo, which carries the new-version flag, download url, description and version details.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * 检查更新的实体
 */
@Keep
public class UpdateBean {

    public int code;
    public String message = "";

    @SerializedName("value")
    public VersionInfo info;

    public static class VersionInfo {
        public boolean hasNewVersion;
        public String url;
        public String desc;
        public String versionCode;
        public String versionName;
        public String model;

        public int newApp;
    }

}
