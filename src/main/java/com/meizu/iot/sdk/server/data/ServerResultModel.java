/*
 * Wraps the outcome of a server request as an IResponse: a string status code, a message, a typed
 * payload and the request type it answers. The static factories newSuccess, newFailure and
 * newTimeout all go through newMode, which fills each field via the chained setters and pairs one
 * of the code constants with either a payload or a message. Callers then test isSuccess, which
 * compares the raw code string against SUCCESS, or read getCode, which parses that string to an
 * int.
 */
package com.meizu.iot.sdk.server.data;

import androidx.annotation.Keep;

import com.meizu.iot.sdk.IResponse;

/**
 * 发送请求处理结果数据
 */
@Keep
public class ServerResultModel<T> implements IResponse {
    /**
     * Status codes are kept as strings, and isSuccess compares by string equality, so a code of
     * "0" does not count as success even though it parses to the same int.
     */
    public final static String SUCCESS = "0000";
    public final static String FAIL = "-1";
    public final static String TIMEOUT = "9999";

    public String code;
    public String message;
    public T data;
    /**
     * Echoed back so a caller can match a result to the request it answers.
     */
    public int reqType;

    public ServerResultModel() {

    }

    @SuppressWarnings("rawtypes")
    public static ServerResultModel newFailure(int type, String msg) {
        // A failure carries only a message; its data stays null.
        return newMode(type, FAIL, msg, null);
    }

    public static <T> ServerResultModel newMode(int type, String code, String message, T data) {
        ServerResultModel<T> model = new ServerResultModel<>();
        model.setReqType(type);
        model.setCode(code);
        model.setMessage(message);
        model.setData(data);
        return model;
    }

    public static <T> ServerResultModel newSuccess(int type, T t) {
        return newMode(type, SUCCESS, null, t);
    }

    public static ServerResultModel newTimeout(int type) {
        return newMode(type, TIMEOUT, "处理超时", null);
    }

    @Override
    public int getCode() {
        // Parses the string code, so "0000" gives 0 and "9999" gives 9999; a null or non-numeric
        // code lands in the catch and yields -9999.
        try {
            return Integer.parseInt(code);
        } catch (Exception e) {
            return -9999;
        }
    }

    @SuppressWarnings("rawtypes")
    public String getResultCode() {
        return code;
    }

    @Override
    public T getData() {
        return data;
    }

    /**
     * 获取返回错误信息
     */
    @Override
    public String getMessage() {
        return message;
    }

    /**
     * 返回异常信息
     */
    @SuppressWarnings("rawtypes")
    public String getResultMsg() {
        return message;
    }


    /**
     * 是否请求成功
     */
    @Override
    public boolean isSuccess() {
        return SUCCESS.equals(code);
    }

    @Override
    public boolean fromServer() {
        // Every instance reports itself as coming from the server.
        return true;
    }

    /**
     * Each setter returns this, so newMode can configure a model in one pass.
     */
    public ServerResultModel<T> setCode(String code) {
        this.code = code;
        return this;
    }

    public ServerResultModel<T> setMessage(String message) {
        this.message = message;
        return this;
    }

    public ServerResultModel<T> setData(T data) {
        this.data = data;
        return this;
    }

    @Override
    public int getReqType() {
        return reqType;
    }

    public ServerResultModel<T> setReqType(int reqType) {
        this.reqType = reqType;
        return this;
    }

    @Override
    public String toString() {
        return "ServerResultModel{" +
                "code='" + code + '\'' +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}
