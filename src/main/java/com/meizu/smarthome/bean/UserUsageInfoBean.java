package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

/**
 * 用户使用信息
 */
@Keep
public class UserUsageInfoBean {

    /**
    * 用户使用Lipro的天数（注册日期距离当前日期）
    */
    public int useWelnonexDays;
}
