/*
 * Callback that receives a command code together with its raw payload bytes.
 */
package com.meizu.mlink.transport.callback;

public interface ICommandReceivedCallback {
    void onCommandReceived(int cmd, byte[] data);
}
