/*
 * Request body for a cloud state change on a light. command and deviceType default to fixed
 * values, deviceId names the target, and properties holds key/value pairs built with
 * Command.createCmd, whose keys come from KEY.
 */
package com.meizu.iot.sdk.lighting.cloud.data;

import androidx.annotation.Keep;

@Keep
public class LightingCloudRequest {

    public String command = "CHANGE_STATE";
    public String deviceId;
    public String deviceType = "light";
    public Command[] properties;

    @Keep
    public static class Command {
        public String key;
        public String value;

        public static Command createCmd(String key, String value) {
            Command cmd = new Command();
            cmd.key = key;
            cmd.value = value;
            return cmd;
        }

        /**
         * These strings go into Command.key; every value travels as a String, whatever its type on
         * the light.
         */
        public interface KEY {
            String PowerState = "powerState";
            String Brightness = "brightness";
            String ColorTemperature = "temperature";
            String ColorTemperatureGears = "temperatureGears";
            /**
             * 灯光档位
             */
            String GearValue = "gearValue";

            String OtaUpgrade = "otaUpdate";

            String Reset = "reset";

            String PropUpload = "propUpload";
        }
    }
}
