package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

/**
 * Field names match the keys of the sample payload, so they must not be renamed.
 */
@Keep
public class PrivacyBean {
    //{"code":200,"message":"succ","value":{"pp":1,"up":0}}

    public int code;//返回结果
    public String message;//状态
    public PrivacyInterBean value;//用户隐私协议的是否更新、强制更新

    public static class PrivacyInterBean {
        public long pp;//隐私协议是否更新，1 更新过，0 没更新过
        public long up;//用户协议是否更新过,1 更新过，0 没更新过
    }
}
