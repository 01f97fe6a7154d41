/*
 * Describes a typed response with code, data, message and request type; fromServer and isPowerOn
 * default to false.
 */
package com.meizu.iot.sdk;

public interface IResponse<T> {
    int getCode();

    T getData();

    String getMessage();

    int getReqType();

    boolean isSuccess();

    default boolean fromServer() {
        return false;
    }

    default boolean isPowerOn() {
        return false;
    }
}
