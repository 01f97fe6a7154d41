/*
 * Holds one raw JSON configuration object tagged with model, name and module strings.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import com.google.gson.JsonObject;

@Keep
public class RawConfigBean {
    public String model;    // 机型
    public String name; // 文件名，外部使用，相当于外键
    public JsonObject config;   // 配置数据
    public String module;   // 模块名，内部使用
}
