/*
 * Plain data holder of four string fields; @Keep keeps the class and its fields from being
 * stripped or renamed by code shrinking.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

@Keep
public class SmartHomeAuthBean {
    public String regAt;
    public String source;
    public String status;
    public String uid;
}
