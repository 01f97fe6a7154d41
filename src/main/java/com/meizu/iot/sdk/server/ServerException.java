/*
 * Checked exception carrying the server's message when a reply's code field is not 200.
 */
package com.meizu.iot.sdk.server;

public class ServerException extends Exception {
    public ServerException(String msg) {
        super(msg);
    }
}
