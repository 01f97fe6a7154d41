/*
 * Mutable outcome holder with a success flag, error code, message and untyped data. Instance
 * setters return this for chaining, while the static helpers accept a null Result, change nothing
 * in that case, and return either the Result or the value passed in, so callers can write return
 * Result.setData(result, value).
 */
package com.meizu.iot.sdk;

import android.text.TextUtils;

import androidx.annotation.Keep;

@Keep
public class Result {
    private Object data;
    private String errCode;
    private String message;
    private boolean success;

    public static Result newFailure() {
        return new Result(false);
    }

    public static Result newSuccess() {
        return new Result(true);
    }

    /**
     * Returns t, not result, so the value flows back to the caller even when result is null.
     */
    public static <T> T setData(Result result, T t) {
        if (result != null) {
            result.setData(t);
        }
        return t;
    }

    public static Result setErrCode(Result result, String err) {
        if (result != null) {
            result.setErrCode(err);
        }
        return result;
    }

    public static Result setMessageIfNull(Result result, String msg) {
        // An empty string counts as unset too, since TextUtils.isEmpty covers both null and empty.
        if (result != null && TextUtils.isEmpty(result.message)) {
            result.message = msg;
        }
        return result;
    }

    public static Result setSuccess(Result result, boolean success) {
        if (result != null) {
            result.setSuccess(success);
        }
        return result;
    }

    public static <T> T setSuccessData(Result result, T t) {
        if (result != null) {
            result.setData(t);
            result.setSuccess(true);
        }
        return t;
    }

    /**
     * Unchecked cast: a wrong T fails with ClassCastException where the caller uses the value, not
     * here.
     */
    public <T> T getData() {
        return (T) this.data;
    }

    public String getErrCode() {
        return this.errCode;
    }

    public String getMessage() {
        return this.message;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public Result setMessage(String message) {
        this.message = message;
        return this;
    }

    public String toString() {
        // Only String data is printed in full; other data shows as Not-Empty plus its class name,
        // and null prints as null.
        return "Result{success=" + this.success + ", message=" + this.message + ", data=" + (this.data != null ? this.data instanceof String ? this.data : "Not-Empty " + this.data.getClass().getName() : null) + '}';
    }

    public Result() {
    }

    public Result(boolean success) {
        this.success = success;
    }

    public static <T> T getData(Result result) {
        if (result != null) {
            return result.getData();
        }
        return null;
    }

    public static Result setMessage(Result result, String msg) {
        if (result != null) {
            result.message = msg;
        }
        return result;
    }

    public static void setSuccess(Result result) {
        if (result != null) {
            result.setSuccess(true);
        }
    }

    /**
     * Falls back to defaultMessage for both null and empty messages.
     */
    public String getMessage(String defaultMessage) {
        return !TextUtils.isEmpty(this.message) ? this.message : defaultMessage;
    }

    public Result setData(Object data) {
        this.data = data;
        return this;
    }

    public Result setErrCode(String errCode) {
        this.errCode = errCode;
        return this;
    }

    public Result setSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
