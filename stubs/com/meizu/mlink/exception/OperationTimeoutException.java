// Stand-in for com.meizu.mlink.exception.OperationTimeoutException of the MLink library: an operation ran out of time.
// Unchecked, as callers throw it from inside lambdas.
package com.meizu.mlink.exception;

public class OperationTimeoutException extends RuntimeException {
    public OperationTimeoutException() {
    }

    public OperationTimeoutException(String message) {
        super(message);
    }

    public OperationTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
