/*
 * Immutable pairing of an integer type with an attribute string; the constructor is private, so
 * instances come only from the static from factory.
 */
package com.meizu.smarthome.iot.mesh.provision.data;

public final class MatterBridgeConfig {

    /**
     * Starts as an empty string, but from stores whatever it is given, including null.
     */
    private String attribute = "";

    private int type;

    private MatterBridgeConfig() {

    }

    public static MatterBridgeConfig from(int type, String attribute) {
        MatterBridgeConfig matterBridgeInfo = new MatterBridgeConfig();
        matterBridgeInfo.type = type;
        matterBridgeInfo.attribute = attribute;
        return matterBridgeInfo;
    }

    public String getAttribute() {
        return attribute;
    }

    public int getType() {
        return type;
    }
}
