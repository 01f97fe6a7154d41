// Stand-in for com.espressif.blemesh.model.App of the Espressif BLE-mesh library: the application key
// with its key index and the unicast address the app uses in the mesh network.
package com.espressif.blemesh.model;

public class App {
    private final byte[] mAppKey;
    private final long mKeyIndex;
    private long mUnicastAddr;

    public App(byte[] appKey, long keyIndex) {
        mAppKey = appKey;
        mKeyIndex = keyIndex;
    }

    public byte[] getAppKey() {
        return mAppKey;
    }

    public long getKeyIndex() {
        return mKeyIndex;
    }

    public long getUnicastAddr() {
        return mUnicastAddr;
    }

    public void setUnicastAddr(long unicastAddr) {
        mUnicastAddr = unicastAddr;
    }
}
