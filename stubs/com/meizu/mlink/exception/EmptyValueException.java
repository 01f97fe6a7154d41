// Stand-in for com.meizu.mlink.exception.EmptyValueException of the MLink library: the asked value is not there.
// Unchecked, as callers throw it from inside lambdas.
package com.meizu.mlink.exception;

public class EmptyValueException extends RuntimeException {
    public EmptyValueException() {
    }

    public EmptyValueException(String message) {
        super(message);
    }

    public EmptyValueException(String message, Throwable cause) {
        super(message, cause);
    }
}
