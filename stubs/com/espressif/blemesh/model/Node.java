// Stand-in for com.espressif.blemesh.model.Node of the Espressif BLE-mesh library: a provisioned mesh node.
package com.espressif.blemesh.model;

public class Node {
    private String mMac;
    private String mName;
    private long mUnicastAddress;
    private int mElementCount;
    private byte[] mDeviceKey;

    public Node() {
    }

    public String getMac() {
        return mMac;
    }

    public void setMac(String mac) {
        mMac = mac;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public long getUnicastAddress() {
        return mUnicastAddress;
    }

    public void setUnicastAddress(long unicastAddress) {
        mUnicastAddress = unicastAddress;
    }

    public int getElementCount() {
        return mElementCount;
    }

    public void setElementCount(int elementCount) {
        mElementCount = elementCount;
    }

    public byte[] getDeviceKey() {
        return mDeviceKey;
    }

    public void setDeviceKey(byte[] deviceKey) {
        mDeviceKey = deviceKey;
    }
}
