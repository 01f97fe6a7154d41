/*
 * Decodes a heater's state from a device status bean. from runs the base parsers for general
 * status and network info before parseHeaterDeviceStatus. That method unpacks several properties,
 * some of which pack more than one setting into a single integer by byte. The instance methods
 * then combine the wind gear, light mode, switch and the heaterCap capability mask to answer which
 * features are supported or enabled. A negative heaterCap, which is stored when the property is
 * missing, selects a separate rule in several of them.
 */
package com.meizu.smarthome.bean.status;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IotDeviceStatusBean;

@Keep
public class HeaterDeviceStatus extends DeviceStatus {

    public static final int HEATER_MODE_DEFAULT = 0;
    public static final int HEATER_MODE_DEMIST = 1;
    public static final int HEATER_MODE_DRY = 2;
    public static final int HEATER_MODE_GENTLE_WIND = 3;

    public static final int LIGHT_CLOSE = 0;
    public static final int LIGHT_MAIN = 1;
    public static final int LIGHT_NIGHT = 2;

    public static final int WIND_CLOSE = 0;
    public static final int WIND_HOT_STRONG = 1;
    public static final int WIND_HOT_WEAK = 2;
    public static final int WIND_HOT_AUTO = 3;
    public static final int WIND_NATURAL_STRONG = 4;
    public static final int WIND_NATURAL_WEAK = 5;

    public static final int WIND_DIRECTION_AUTO = 1;
    public static final int WIND_DIRECTION_FIX = 2;

    public static final int AERATION_CLOSE = 0;
    public static final int AERATION_STRONG = 1;
    public static final int AERATION_WEAK = 2;

    /**
     * 灯光模式
     * {@link #LIGHT_CLOSE}
     * {@link #LIGHT_MAIN}
     * {@link #LIGHT_NIGHT}
     */
    public int lightMode;

    public int lastMode;

    /**
     * 热风档位
     * {@link #WIND_CLOSE}
     * {@link #WIND_HOT_STRONG}
     * {@link #WIND_HOT_WEAK}
     * {@link #WIND_HOT_AUTO}
     * {@link #WIND_NATURAL_STRONG}
     * {@link #WIND_NATURAL_WEAK}
     */
    public int windGear;
    public int autoTemperature;

    /**
     * 扫风模式
     * 0x1:自动扫风
     * 0x2:固定扫风
     */
    public int windDirectionMode;
    public int degreeOfFixDirection;

    public int aerationGear;

    /**
     * 制热模式
     * {@link #HEATER_MODE_DEFAULT}
     * {@link #HEATER_MODE_DEMIST}
     * {@link #HEATER_MODE_DRY}
     * {@link #HEATER_MODE_GENTLE_WIND}
     */
    public int heaterMode;
    public boolean heaterSwitch;
    public int roomSize;

    /**
     * Capability bitmask, -1 when the device reports none: bit 0 light temperature, bit 1 wind
     * state, bit 2 beep switch, bit 3 hot temperature, bit 4 brightness, bit 5 gentle wind.
     */
    public int heaterCap;

    /**
     * Set only when the prvContact property is present and non-empty; prvContractOn is only
     * assigned in that case.
     */
    public boolean isSupportPrvContract = false;
    public boolean prvContractOn = false;

    public static HeaterDeviceStatus from(IotDeviceStatusBean statusBean, DeviceConfigBean deviceConfigBean) {
        if (statusBean == null) {
            return null;
        }

        HeaterDeviceStatus heaterDeviceStatus = new HeaterDeviceStatus();
        parseDeviceStatus(statusBean, deviceConfigBean, heaterDeviceStatus);
        parseNetInfo(statusBean, deviceConfigBean, heaterDeviceStatus);
        parseHeaterDeviceStatus(statusBean, deviceConfigBean, heaterDeviceStatus);
        // Clamps brightness to at least 1, because the packed light_state can yield 0, for example
        // when the property is missing and 0 is used.
        heaterDeviceStatus.userBrightness = Math.max(1, heaterDeviceStatus.userBrightness);
        return heaterDeviceStatus;
    }

    private static void parseHeaterDeviceStatus(IotDeviceStatusBean statusBean, DeviceConfigBean deviceConfigBean, HeaterDeviceStatus heaterDeviceStatus) {
        /** 灯光设置 */
        String lightGic = getDeviceInfoProperty(statusBean, "light_state");
        int lightSetting = parseInt(lightGic, 0);
        // light_state packs three values: bits 16 and up are the light mode, bits 8-15 the
        // brightness and bits 0-7 a fade flag. For 0x015001 this gives mode 1, brightness 0x50 =
        // 80 and fade on.
        heaterDeviceStatus.lightMode = lightSetting >> 16;
        heaterDeviceStatus.userBrightness = (lightSetting >> 8) & 0xFF;
        heaterDeviceStatus.fadeState = (lightSetting & 0xFF) != 0;
        // The light counts as switched on whenever its mode is anything other than LIGHT_CLOSE.
        heaterDeviceStatus.switchOn = heaterDeviceStatus.lightMode != 0;

        heaterDeviceStatus.lastMode = parseInt(getDeviceInfoProperty(statusBean, "last_mode"), 0);

        /** 热风设置 */
        String airOutGic = getDeviceInfoProperty(statusBean, "air_out");
        int airOut = parseInt(airOutGic, 0);
        // The high byte is the wind gear and the low byte the auto temperature, so 0x0328 gives
        // gear 3 (WIND_HOT_AUTO) and temperature 40.
        heaterDeviceStatus.windGear = airOut >> 8;
        heaterDeviceStatus.autoTemperature = airOut & 0xFF;

        /** 扫风模式 */
        String sweepWindGic = getDeviceInfoProperty(statusBean, "sway");
        int sweepWind = parseInt(sweepWindGic, 0);
        // Uses the same layout as air_out: 0x021E gives fixed sweep (2) with a fixed-direction
        // value of 30.
        heaterDeviceStatus.windDirectionMode = sweepWind >> 8;
        heaterDeviceStatus.degreeOfFixDirection = sweepWind & 0xFF;

        /**
         * 换气
         */
        String airChangingGic = getDeviceInfoProperty(statusBean, "aeration");
        int airChanging = parseInt(airChangingGic, 0);
        heaterDeviceStatus.aerationGear = airChanging;

        heaterDeviceStatus.heaterMode = parseInt(getDeviceInfoProperty(statusBean, "mode"), 0);
        heaterDeviceStatus.roomSize = parseInt(getDeviceInfoProperty(statusBean, "area"), 0);

        heaterDeviceStatus.heaterSwitch = parseInt(getDeviceInfoProperty(statusBean, "switch_state"), 0) != 0;

        // Passes -1 rather than 0 as the default, so a missing capability property can be told
        // apart from a device reporting an empty mask.
        heaterDeviceStatus.heaterCap = parseInt(getDeviceInfoProperty(statusBean, "heaterCap"), -1);

        String prvContract = getDeviceInfoProperty(statusBean, "prvContact");
        if (!TextUtils.isEmpty(prvContract)) {
            heaterDeviceStatus.isSupportPrvContract = true;
            heaterDeviceStatus.prvContractOn = parseInt(prvContract, 0) != 0;
        }
    }

    public boolean isHotTempEnable() {
        // With a capability mask present, hot temperature is always enabled; without one, it is
        // enabled only in WIND_HOT_AUTO.
        return windGear == WIND_HOT_AUTO || heaterCap >= 0;
    }

    public boolean isLightSettingEnable() {
        // Devices that report capabilities allow light settings in every mode except night light;
        // devices without a mask allow them only in main light mode.
        return (heaterCap >= 0 && lightMode != LIGHT_NIGHT) || (heaterCap < 0 && lightMode == LIGHT_MAIN);
    }

    public boolean isSupportBeepSwitch() {
        // Each isSupport check needs heaterCap above 0, so both the missing value -1 and an empty
        // mask 0 yield false. For example, heaterCap 0x14 supports beep (0x4) and brightness
        // (0x10).
        return heaterCap > 0 && ((heaterCap & 0x4) >>> 2) == 1;
    }

    public boolean isSupportBrightness() {
        return heaterCap > 0 && ((heaterCap & 0x10) >>> 4) == 1;
    }

    public boolean isSupportGentleWind() {
        return heaterCap > 0 && ((heaterCap & 0x20) >>> 5) == 1;
    }

    public boolean isSupportHotTemp() {
        return heaterCap > 0 && ((heaterCap & 0x8) >>> 3) == 1;
    }

    public boolean isSupportLightTemp() {
        return heaterCap > 0 && ((heaterCap & 0x1) == 1);
    }

    public boolean isSupportWindState() {
        // Unlike the other support checks, a missing (negative) mask means supported; a mask of 0
        // still means unsupported.
        return (heaterCap > 0 && (((heaterCap & 0x2) >>> 1) == 1)) || heaterCap < 0;
    }

    public boolean isWindStateEnable() {
        // Without a mask, wind state follows the heater switch; with one, it follows bit 1
        // regardless of the switch.
        return (heaterCap < 0 && heaterSwitch) || (heaterCap >= 0 && (((heaterCap & 0x2) >>> 1) == 1));
    }
}
