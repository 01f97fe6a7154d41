/*
 * Holds a reply with an int code, a message and a long value.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

@Keep
public class AddRoomBean {

    public int code;
    public String message;
    public long value;
}
