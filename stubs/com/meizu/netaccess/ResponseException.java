// Stand-in for com.meizu.netaccess.ResponseException of the netaccess HTTP library that the tree
// holds only in part: a failed request, with its error code (HTTP status, or -1 for I/O errors).
package com.meizu.netaccess;

public class ResponseException extends Exception {
    private final int errCode;

    public ResponseException(int errCode, String message) {
        super(message);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
