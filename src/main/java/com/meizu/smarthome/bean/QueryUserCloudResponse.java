/*
 * Holds a list of integer codes under "data", with two named code constants, 1 and 2.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class QueryUserCloudResponse {

    public static final int TYPE_TIANMAO = 1;
    public static final int TYPE_HUAWEI = 2;

    public List<Integer> data;
}
