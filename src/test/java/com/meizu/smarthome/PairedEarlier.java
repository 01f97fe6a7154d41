package com.meizu.smarthome;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import devices.Air;
import devices.WifiLight;

import java.util.List;

import cloud.CloudServer;
import cloud.CloudState;

/** Test data: devices the account paired before, as the cloud stand-in keeps them. */
public final class PairedEarlier {
    private PairedEarlier() {
    }

    /** The light in the account's living room under this name, on the home network and online; its device id. */
    public static String inTheAccount(WifiLight light, String name) {
        CloudState st = CloudServer.state();
        synchronized (st) {
            JsonObject d = new JsonObject();
            d.addProperty("deviceId", "2001");
            d.addProperty("serial", light.iotId());
            d.addProperty("iotName", "22Q1");
            d.addProperty("deviceName", name);
            d.addProperty("type", "1");
            d.addProperty("model", "light");
            d.addProperty("physicalModel", "light");
            d.addProperty("productId", "112");
            d.addProperty("group", false);
            d.addProperty("irRemote", false);
            st.arr("devices").add(d);
            List<String> order = CloudState.csv(st.root, "deviceOrder");
            order.add(0, "2001");
            CloudState.setCsv(st.root, "deviceOrder", order);
            st.placeDevice(d, st.room(1), "test");
        }
        light.pairedEarlier(Air.HOME_SSID);
        return "2001";
    }

    /**
     * A second group of the seed's light group 1004 (same product, its own two lights), right after
     * it in the device order, so that two groups can be merged: "Group two", device id 1104.
     */
    public static void secondLightGroup() {
        CloudState st = CloudServer.state();
        synchronized (st) {
            JsonObject second = st.device("1004").deepCopy();
            second.addProperty("deviceId", "1104");
            second.addProperty("serial", "mesh_group_104");
            second.addProperty("deviceName", "Group two");
            st.arr("devices").add(second);
            List<String> order = CloudState.csv(st.root, "deviceOrder");
            order.add(order.indexOf("1004") + 1, "1104");
            CloudState.setCsv(st.root, "deviceOrder", order);
            JsonObject state = st.iot("mesh_group_1").deepCopy();
            for (JsonElement node : state.getAsJsonArray("devices")) {
                JsonObject n = node.getAsJsonObject();
                n.addProperty("deviceId", CloudState.str(n, "deviceId") + "9");
            }
            st.obj("iotStates").add("mesh_group_104", state);
        }
    }
}
