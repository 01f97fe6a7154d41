/*
 * Models the JSON commands the app sends to a device during pairing. BaseCmd carries the common
 * cmd_t and sign fields and serializes itself with Gson, using its field names as keys.
 * NetConfigCmd can only be built through newCmd, which stamps cmd_t as WIFI_CONFIG and fills in
 * the Wi-Fi credentials, and toJsonString writes its JSON by hand with fixed key names. Key is a
 * plain holder of a name and an address.
 */
package com.meizu.smarthome.iot.pair.data;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.meizu.smarthome.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCmd {

    @Keep
    public static class BaseCmd {
        /**
         * Protected so that only subclasses such as NetConfigCmd create instances, and those set
         * cmd_t in their factories.
         */
        protected BaseCmd() {
        }

        public int cmd_t = CmdType.UNKNOWN;
        public String sign = "20499699";

        @Override
        public String toString() {
            // Gson serializes the runtime class, so a subclass's own fields appear alongside cmd_t
            // and sign.
            return new Gson().toJson(this);
        }
    }

    @Keep
    public static class NetConfigCmd extends BaseCmd {

        public String ssid;
        public String password;
        public String flyme_id;

        /**
         * Always empty strings, but they are still written to the JSON under lbs_lat and lbs_lon.
         */
        private final String lbs_lat = "";
        private final String lbs_lon = "";

        private NetConfigCmd() {
        }

        @NonNull
        public static NetConfigCmd newCmd(String ssid, String password, String flyme_id) {
            NetConfigCmd netConfigCmd = new NetConfigCmd();
            netConfigCmd.cmd_t = CmdType.WIFI_CONFIG;
            netConfigCmd.ssid = ssid;
            netConfigCmd.password = password;
            netConfigCmd.flyme_id = flyme_id;
            return netConfigCmd;
        }

        /**
         * Key names here are literal strings, so renaming a field does not change the output; on a
         * JSONException the method returns an empty string instead of JSON.
         */
        public String toJsonString() {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("flyme_id", flyme_id);
                jsonObject.put("lbs_lat", lbs_lat);
                jsonObject.put("lbs_lon", lbs_lon);
                jsonObject.put("password", password);
                jsonObject.put("ssid", ssid);
                jsonObject.put("cmd_t", cmd_t);
                jsonObject.put("sign", sign);
                return jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }

        @NonNull
        @Override
        public String toString() {
            // The password goes through LogUtil.getSecurityText rather than being printed
            // directly, and cmd_t and sign are left out.
            return "NetConfigCmd{" +
                    "ssid='" + ssid + '\'' +
                    ", password='" + LogUtil.getSecurityText(password) + '\'' +
                    ", flyme_id='" + flyme_id + '\'' +
                    ", lbs_lat='" + lbs_lat + '\'' +
                    ", lbs_lon='" + lbs_lon + '\'' +
                    '}';
        }
    }

    @Keep
    public static class Key {
        public String name;
        public String address;
    }
}
