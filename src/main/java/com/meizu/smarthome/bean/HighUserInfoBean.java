/*
 * Plain holder for a user's id, nickname, phone, email and icon.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

@Keep
public class HighUserInfoBean {
    public String userId;
    public String nickname;
    public String phone;
    public String email;
    public String icon;

}
