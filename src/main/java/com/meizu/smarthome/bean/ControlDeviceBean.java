/*
 * Holds a reply with an int code, a message and an int value.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

@Keep
public class ControlDeviceBean {

    public int code;
    public String message;
    public int value;
}
