// Stand-in for com.meizu.mlink.exception.ApiException of the MLink library: an MLink API call failed.
// Unchecked, as callers throw it from inside lambdas.
package com.meizu.mlink.exception;

public class ApiException extends RuntimeException {
    public ApiException() {
    }

    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
