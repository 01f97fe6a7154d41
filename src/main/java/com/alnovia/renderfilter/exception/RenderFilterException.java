/*
 * Unchecked exception for the render filter code; each of the four constructors passes its message
 * and cause straight to RuntimeException.
 */
package com.alnovia.renderfilter.exception;

public class RenderFilterException extends RuntimeException {
    public RenderFilterException() {}

    public RenderFilterException(String s) {
        super(s);
    }

    public RenderFilterException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public RenderFilterException(Throwable throwable) {
        super(throwable);
    }
}
