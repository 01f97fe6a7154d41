/*
 * Common reply contract: code, message, typed data, success flag and request type, with fromServer
 * and isPowerOn defaulting to false.
 */
package com.meizu.smarthome.iot.pair.data;

public interface IResponse<T> {
    int getCode();

    String getMessage();

    T getData();

    boolean isSuccess();

    /**
     * 是否是从服务器请求返回的
     **/

    default boolean fromServer() {
        return false;
    }

    default boolean isPowerOn() {
        return false;
    }

    int getReqType();
}
