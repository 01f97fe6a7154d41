/*
 * Pairs an application id with one transport callback; addCallback replaces the callback rather
 * than adding another.
 */
package com.meizu.mlink.transport;

import com.meizu.mlink.transport.callback.ITransportCallback;

public class AppInfo {
    public int appId;

    public ITransportCallback callback;

    public AppInfo(int id) {
        appId = id;
    }

    public void addCallback(ITransportCallback callback) {
        this.callback = callback;
    }
}
