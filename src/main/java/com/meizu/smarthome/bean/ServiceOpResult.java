/*
 * Holds a service call result with its numeric code, error code, message and a redirect link.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

@Keep
public class ServiceOpResult {

    public static final int CODE_OK = 200;

    public int code; // 业务层直接返回内容
    public String errorCode; // 业务层错误信息编号
    public String message; // 请求成功或错误原因
    public String redirect; // 服务跳转的链接

    /**
     * Only code 200 counts as success; errorCode and message are not checked.
     */
    public boolean isSucceed() {
        return code == CODE_OK;
    }

    @Override
    public String toString() {
        return "ServiceOpResult{" +
                "code=" + code +
                ", errorCode='" + errorCode + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
