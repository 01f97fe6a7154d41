/*
 * Plain data holder for a token check result, and @Keep stops code shrinking from removing or
 * renaming its fields.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import java.util.Arrays;

@Keep
public class CheckTokenBean {
    public long exp;
    public String user_name;
    public String[] authorities;
    public String client_id;

    // error, error_description 错误介绍
    public String error;
    public String error_description;

    @Override
    public String toString() {
        // Arrays.toString prints the authorities elements, or "null", rather than the array's
        // identity hash.
        return "CheckTokenBean{" +
                "exp=" + exp +
                ", user_name='" + user_name + '\'' +
                ", authorities=" + Arrays.toString(authorities) +
                ", client_id='" + client_id + '\'' +
                ", error='" + error + '\'' +
                ", error_description='" + error_description + '\'' +
                '}';
    }
}
