package com.meizu.smarthome;

import com.google.gson.JsonObject;

import devices.Air;
import devices.WifiLight;

import java.util.List;

import cloud.CloudServer;
import cloud.CloudState;

/** Test data: a Wi-Fi light the account paired before, as the cloud stand-in keeps it. */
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
}
