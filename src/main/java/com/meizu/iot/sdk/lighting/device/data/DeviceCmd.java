/*
 * Command payloads sent to a light. Each BaseCmd subclass has a private constructor and a static
 * newCmd that stamps cmd_t with a LightConstants.CmdType code and fills the payload fields.
 * BaseCmd.toString serializes all public fields with Gson, so the field names are the keys the
 * device receives. BindDeviceCmd stands apart: it has no sign or cmd_t. hasCouldCtrl returns false
 * in the base class and in every override here.
 */
package com.meizu.iot.sdk.lighting.device.data;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.meizu.iot.sdk.MLog;

@Keep
public class DeviceCmd implements LightConstants {

    @Keep
    public static class BaseCmd {
        /**
         * Sent unchanged with every BaseCmd; DeviceCmdResponse declares the same default.
         */
        public String sign = "20499699";
        /**
         * -1 equals CmdType.UNKNOWN and stays so until a newCmd factory sets a real type.
         */
        public int cmd_t = -1;

        /**
         * Protected, so payloads are built only through the subclasses' factories.
         */
        protected BaseCmd() {
        }

        @Override
        public String toString() {
            // Gson writes public instance fields, including the inherited sign and cmd_t. For
            // example, LightBrightnessCmd.newCmd(50) yields JSON holding brightness 50, cmd_t 3
            // and sign.
            return new Gson().toJson(this);
        }

        public boolean hasCouldCtrl() {
            return false;
        }
    }

    @Keep
    public static class BindDeviceCmd {
        public String deviceId;
        public String deviceName;

        private BindDeviceCmd() {
        }

        public static BindDeviceCmd newCmd(String deviceId, String deviceName) {
            BindDeviceCmd cmd = new BindDeviceCmd();
            cmd.deviceId = deviceId;
            cmd.deviceName = deviceName;
            return cmd;
        }
    }

    @Keep
    public static class LightBrightnessCmd extends BaseCmd {
        public int brightness;

        private LightBrightnessCmd() {
        }

        /**
         * No range check: LightConstants.Brightness gives 1 to 100, but any int is stored as
         * given.
         */
        public static LightBrightnessCmd newCmd(int brightness) {
            LightBrightnessCmd cmd = new LightBrightnessCmd();
            cmd.cmd_t = CmdType.LIGHT_BRIGHTNESS;
            cmd.brightness = brightness;
            return cmd;
        }
    }

    @Keep
    public static class LightColorTemperatureCmd extends BaseCmd {
        public int temperature;

        private LightColorTemperatureCmd() {
        }

        /**
         * Temperature is stored unchecked, although LightConstants.Temperature gives 0 to 100.
         */
        public static LightColorTemperatureCmd newCmd(int temperature) {
            LightColorTemperatureCmd cmd = new LightColorTemperatureCmd();
            cmd.cmd_t = CmdType.LIGHT_COLOR_TEMPERATURE;
            cmd.temperature = temperature;
            return cmd;
        }
    }

    @Keep
    public static class LightColorTemperatureGearsCmd extends BaseCmd {
        /**
         * The array is kept by reference, so later changes to it show up in the serialized list of
         * temperature/brightness objects.
         */
        public Gear[] gear_list;

        private LightColorTemperatureGearsCmd() {
        }

        public static LightColorTemperatureGearsCmd newCmd(Gear[] gears) {
            LightColorTemperatureGearsCmd cmd = new LightColorTemperatureGearsCmd();
            cmd.cmd_t = CmdType.LIGHT_SET_GEARS;
            cmd.gear_list = gears;
            return cmd;
        }

        @Keep
        public static class Gear {
            public int temperature;
            public int brightness;

            public Gear(int temperature, int brightness) {
                this.temperature = temperature;
                this.brightness = brightness;
            }
        }
    }

    @Keep
    public static class LightColorTemperatureGearCmd extends BaseCmd {
        public int current_gear;

        private LightColorTemperatureGearCmd() {
        }

        /**
         * Selects one gear from the list sent by LightColorTemperatureGearsCmd; replies default
         * current_gear to 1 and gear_support to 3.
         */
        public static LightColorTemperatureGearCmd newCmd(int gear) {
            LightColorTemperatureGearCmd cmd = new LightColorTemperatureGearCmd();
            cmd.cmd_t = CmdType.LIGHT_SET_CURRENT_GEAR;
            cmd.current_gear = gear;
            return cmd;
        }
    }

    @Keep
    public static class LightPowerStateCmd extends BaseCmd {
        public int onoff;

        private LightPowerStateCmd() {
        }

        /**
         * Expects LightConstants.PowerState.ON (1) or OFF (0); other values pass through
         * unchecked.
         */
        public static LightPowerStateCmd newCmd(int state) {
            LightPowerStateCmd cmd = new LightPowerStateCmd();
            cmd.cmd_t = CmdType.LIGHT_ONOFF;
            cmd.onoff = state;
            return cmd;
        }
    }

    @Keep
    public static class LightTemperatureAndBrightnessCmd extends BaseCmd {
        public int brightness;
        public int temperature;

        private LightTemperatureAndBrightnessCmd() {
        }

        /**
         * Parameter order is temperature first, then brightness, the reverse of the field
         * declaration order.
         */
        public static LightTemperatureAndBrightnessCmd newCmd(int temperature, int brightness) {
            LightTemperatureAndBrightnessCmd cmd = new LightTemperatureAndBrightnessCmd();
            cmd.cmd_t = CmdType.LIGHT_TEMPERATURE_BRIGHTNESS;
            cmd.temperature = temperature;
            cmd.brightness = brightness;
            return cmd;
        }
    }

    @Keep
    public static class NetConfigCmd extends BaseCmd {
        public String flyme_id;
        public String password;
        public String ssid;
        public String lbs_lat;
        public String lbs_lon;

        private NetConfigCmd() {
        }

        /**
         * cmd_t becomes WIFI_CONFIG (0); latitude and longitude travel as strings, exactly as
         * given.
         */
        public static NetConfigCmd newCmd(String ssid, String password, String flymeId, String lat, String lon) {
            NetConfigCmd cmd = new NetConfigCmd();
            cmd.cmd_t = CmdType.WIFI_CONFIG;
            cmd.ssid = ssid;
            cmd.password = password;
            cmd.flyme_id = flymeId;
            cmd.lbs_lat = lat;
            cmd.lbs_lon = lon;
            return cmd;
        }

        @Override
        public boolean hasCouldCtrl() {
            return false;
        }

        /**
         * Replaces the Gson JSON with a hand-built string that routes password through
         * MLog.getSecurityText, so this output isn't JSON.
         */
        @Override
        public String toString() {
            return "NetConfigCmd{" +
                    "ssid='" + ssid + '\'' +
                    ", password='" + MLog.getSecurityText(password) + '\'' +
                    ", flyme_id='" + flyme_id + '\'' +
                    ", lbs_lat='" + lbs_lat + '\'' +
                    ", lbs_lon='" + lbs_lon + '\'' +
                    '}';
        }
    }

    @Keep
    public static class OtaCmd extends BaseCmd {
        public String url;
        public int size;

        /**
         * No private constructor here, so the implicit public one also lets callers create an
         * OtaCmd without a cmd_t.
         */
        public static OtaCmd newCmd(String url, int size) {
            OtaCmd cmd = new OtaCmd();
            cmd.cmd_t = CmdType.LIGHT_OTA_UPGRADE;
            cmd.url = url;
            cmd.size = size;
            return cmd;
        }

        @Override
        public boolean hasCouldCtrl() {
            return false;
        }
    }

    @Keep
    public static class ResetCmd extends BaseCmd {
        /**
         * Carries only sign and cmd_t (LIGHT_RESET, 7).
         */
        public static ResetCmd newCmd() {
            ResetCmd cmd = new ResetCmd();
            cmd.cmd_t = CmdType.LIGHT_RESET;
            return cmd;
        }

        @Override
        public boolean hasCouldCtrl() {
            return false;
        }
    }

    @Keep
    public static class StatusQueryCmd extends BaseCmd {
        /**
         * Asks for device status with cmd_t DEVICE_STATUS (6) and no payload.
         */
        public static StatusQueryCmd newCmd() {
            StatusQueryCmd cmd = new StatusQueryCmd();
            cmd.cmd_t = CmdType.DEVICE_STATUS;
            return cmd;
        }

        @Override
        public boolean hasCouldCtrl() {
            return false;
        }
    }
}
