// Stand-in for com.meizu.mlink.exception.ServiceNotAvailableException of the MLink library: the MLink service is not available.
// Unchecked, as callers throw it from inside lambdas.
package com.meizu.mlink.exception;

public class ServiceNotAvailableException extends RuntimeException {
    public ServiceNotAvailableException() {
    }

    public ServiceNotAvailableException(String message) {
        super(message);
    }

    public ServiceNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
