/*
 * Turns heater actions from the app into IoT property writes and mirrors each change on the cached
 * HeaterDeviceStatus. Each setter passes DeviceManager.setDeviceRawState two things: a builder
 * that packs the new value together with fields already in the status, such as wind gear with auto
 * temperature, or light mode with brightness and fade; and an updater that edits the status. The
 * setters for heater mode, wind gear and aeration gear keep heaterSwitch and a packed lastMode in
 * step, and setHeaterSwitch reads lastMode back when the heater is turned on again. Two entry
 * points first look the device up on its single-threaded queue to choose between a dedicated
 * property and a packed one.
 */
package com.meizu.smarthome.manager;

import android.util.Log;

import androidx.annotation.Nullable;

import com.meizu.smarthome.bean.status.HeaterDeviceStatus;
import com.meizu.smarthome.net.NetRequest;

import rx.functions.Action1;

public class HeaterDeviceManager extends DeviceManager {
    private static final String TAG = "SM_HeaterDeviceManager";

    /**
     * Devices that report hot-temperature support get their own "hotTemp" property. Others carry
     * the temperature in the low byte of "air_out" through setTemperatureOfAuto. On either path
     * the cached autoTemperature takes the value. A missing device, or a status of another type,
     * sends nothing and ends with callback code 1.
     */
    public static void setHeaterHotTemp(String iotDeviceId, String meshAddress, int value, @Nullable Action1<Integer> callback) {
        runSingleThreaded(meshAddress, info -> {
                if (info == null || !(info.status instanceof HeaterDeviceStatus)) {
                    Log.w(TAG, "setHeaterHotTemp error. Device not found for: " + meshAddress);
                    if (callback != null) callback.call(1);
                    return;
                }

                boolean isSupportHotTemp = ((HeaterDeviceStatus) info.status).isSupportHotTemp();
                if (!isSupportHotTemp) {
                    setTemperatureOfAuto(iotDeviceId, meshAddress, value, callback);
                } else {
                    DeviceManager.<HeaterDeviceStatus>setDeviceRawState(
                            iotDeviceId, "hotTemp", meshAddress,
                            (i, s) -> NetRequest.buildIotProperty("hotTemp", value),
                            s -> s.autoTemperature = value,
                            callback
                    );
                }
        });
    }

    public static void setWindGear(String iotDeviceId, String meshAddress, int value, @Nullable Action1<Integer> callback) {
        // Packs the gear into the high byte and resends the cached auto temperature in the low
        // byte, so gear 2 at 26 sends 0x200 | 26 = 538.
        DeviceManager.<HeaterDeviceStatus>setDeviceRawState(
                iotDeviceId, "setWindGear", meshAddress,
                (i, s) -> NetRequest.buildIotProperty("air_out", String.valueOf(value << 8 | s.autoTemperature)),
                s -> {
                    s.windGear = value;
                    // The heater counts as on while any of mode, wind gear or aeration gear is
                    // non-zero. heaterMode is read before it may be cleared below; that only
                    // matters when value is 0, and then heaterMode is left as it was.
                    s.heaterSwitch = s.heaterMode != 0 || value != 0 || s.aerationGear != 0;
                    // A non-zero wind gear replaces any heater mode, so this path never leaves
                    // both set.
                    if (value != 0) {
                        s.heaterMode = 0;
                    }
                    // Records the new combination so that turning the switch back on restores it.
                    updateLastMode(s);
                },
                callback
        );
    }

    // Low nibble: wind gear, or 6/7 for heater modes 1/2; higher bits: aeration gear.
    private static void updateLastMode(HeaterDeviceStatus status) {
        // Aeration gear 1 with heater mode 2 gives 0x10 | 7 = 23. Aeration 2 with wind gear 3 and
        // mode 0 gives 0x20 | 3 = 35. Mode 3 and mode 0 both fall to the default branch and store
        // the wind gear.
        int lastMode = status.aerationGear << 4;
        switch (status.heaterMode) {
            case 1:
                lastMode |= 6;
                break;
            case 2:
                lastMode |= 7;
                break;
            default:
                lastMode |= status.windGear;
                break;
        }
        status.lastMode = lastMode;
    }

    public static void setTemperatureOfAuto(String iotDeviceId, String meshAddress, int value, @Nullable Action1<Integer> callback) {
        // The high byte resends the current windGear, so gear 3 at 28 sends 0x300 | 28 = 796. Only
        // autoTemperature changes locally; windGear keeps its value.
        DeviceManager.<HeaterDeviceStatus>setDeviceRawState(
                iotDeviceId, "setTemperatureOfAuto", meshAddress,
                (i, s) -> NetRequest.buildIotProperty("air_out", String.valueOf(s.windGear << 8 | value)),
                s -> s.autoTemperature = value,
                callback
        );
    }

    public static void setHeaterMode(String iotDeviceId, String meshAddress, int value, @Nullable Action1<Integer> callback) {
        // Sends the mode alone as "set_mode". Locally, any non-zero mode clears the wind gear, and
        // every non-zero mode except 3 also clears the aeration gear, so mode 3 is the only mode
        // that keeps an aeration gear here.
        DeviceManager.<HeaterDeviceStatus>setDeviceRawState(
                iotDeviceId, "setHeaterMode", meshAddress,
                (i, s) -> NetRequest.buildIotProperty("set_mode", String.valueOf(value)),
                s -> {
                    s.heaterMode = value;
                    s.heaterSwitch = value != 0 || s.windGear != 0 || s.aerationGear != 0;
                    if (value != 0) {
                        if (value != 3) {
                            s.aerationGear = 0;
                        }
                        s.windGear = 0;
                    }
                    // Mode 3 is stored through the default branch, so lastMode keeps only its
                    // aeration gear. Mode 3 with aeration 2 stores 32, which recovers as aeration
                    // 2 with heaterMode 0.
                    updateLastMode(s);
                },
                callback
        );
    }

    public static void setHeaterFadeState(String iotDeviceId, String meshAddress, boolean value, @Nullable Action1<Integer> callback) {
        // Rebuilds the whole "light_state" word from the cached lightMode and brightness, with the
        // new fade bit in bit 0. Mode 1, brightness 80 and fade on send 0x10000 | 0x5000 | 1 =
        // 86017. The brightness is cast to int before shifting.
        DeviceManager.<HeaterDeviceStatus>setDeviceRawState(
                iotDeviceId, "setHeaterFadeState", meshAddress,
                (i, s) -> NetRequest.buildIotProperty("light_state", String.valueOf(s.lightMode << 16 | (int) s.userBrightness << 8 | (value ? 1 : 0))),
                s -> s.fadeState = value,
                callback
        );
    }

    public static void setPrvContract(String iotDeviceId, String meshAddress, boolean value, @Nullable Action1<Integer> callback) {
        DeviceManager.<HeaterDeviceStatus>setDeviceRawState(
                iotDeviceId, "setPrvContract", meshAddress,
                (i, s) -> NetRequest.buildIotProperty("prvContact", String.valueOf(value ? 1 : 0)),
                s -> s.prvContractOn = value,
                callback
        );
    }

    public static void setHeaterSwitch(String iotDeviceId, String meshAddress, boolean value, @Nullable Action1<Integer> callback) {
        // Sends only the on/off flag. Turning off zeroes wind gear, aeration gear and mode locally
        // but keeps lastMode, and turning on expands lastMode back into those three fields.
        DeviceManager.<HeaterDeviceStatus>setDeviceRawState(
                iotDeviceId, "setHeaterSwitch", meshAddress,
                (i, s) -> NetRequest.buildIotProperty("switch_state", String.valueOf(value ? 1 : 0)),
                s -> {
                    s.heaterSwitch = value;
                    if (!value) {
                        s.windGear = 0;
                        s.aerationGear = 0;
                        s.heaterMode = 0;
                    } else {
                        recoverFromLastMode(s);
                    }
                },
                callback
        );
    }

    /**
     * Reverses updateLastMode. A low nibble of 6 or 7 restores heater mode 1 or 2 with both gears
     * at 0, so an aeration gear stored with those modes is not restored. Any other nibble becomes
     * the wind gear, and the bits above it become the aeration gear: 35 gives wind gear 3,
     * aeration gear 2 and mode 0.
     */
    private static void recoverFromLastMode(HeaterDeviceStatus status) {
        int lastMode = status.lastMode;
        switch (lastMode & 0xf) {
            case 6:
                status.windGear = 0;
                status.aerationGear = 0;
                status.heaterMode = 1;
                break;
            case 7:
                status.windGear = 0;
                status.aerationGear = 0;
                status.heaterMode = 2;
                break;
            default:
                status.windGear = lastMode & 0xf;
                status.aerationGear = lastMode >> 4;
                status.heaterMode = 0;
                break;
        }
    }

    public static void setWindDirectionMode(String iotDeviceId, String meshAddress, int value, @Nullable Action1<Integer> callback) {
        // Direction mode and fixed angle share "set_sway" as mode << 8 | degree, so each setter
        // resends the other's cached value. Mode 1 at 45 sends 256 + 45 = 301.
        DeviceManager.<HeaterDeviceStatus>setDeviceRawState(
                iotDeviceId, "setWindDirectionMode", meshAddress,
                (i, s) -> NetRequest.buildIotProperty("set_sway", String.valueOf(value << 8 | s.degreeOfFixDirection)),
                s -> s.windDirectionMode = value,
                callback
        );
    }

    /**
     * Counterpart of setWindDirectionMode that changes only the low byte and keeps the cached mode
     * in the high byte.
     */
    public static void setDegreeOfFixDirection(String iotDeviceId, String meshAddress, int value, @Nullable Action1<Integer> callback) {
        DeviceManager.<HeaterDeviceStatus>setDeviceRawState(
                iotDeviceId, "setDegreeOfFixDirection", meshAddress,
                (i, s) -> NetRequest.buildIotProperty("set_sway", String.valueOf(s.windDirectionMode << 8 | value)),
                s -> s.degreeOfFixDirection = value,
                callback
        );
    }

    public static void setRoomSize(String iotDeviceId, String meshAddress, int value, @Nullable Action1<Integer> callback) {
        DeviceManager.<HeaterDeviceStatus>setDeviceRawState(
                iotDeviceId, "setRoomSize", meshAddress,
                (i, s) -> NetRequest.buildIotProperty("set_area", String.valueOf(value)),
                s -> s.roomSize = value,
                callback
        );
    }

    public static void setAerationGear(String iotDeviceId, String meshAddress, int value, @Nullable Action1<Integer> callback) {
        // Unlike setWindGear, a non-zero aeration gear leaves heater mode 3 in place and resets
        // any other mode to 0. The heater is on if any of the three fields is non-zero.
        DeviceManager.<HeaterDeviceStatus>setDeviceRawState(
                iotDeviceId, "setAerationGear", meshAddress,
                (i, s) -> NetRequest.buildIotProperty("set_aeration", String.valueOf(value)),
                s -> {
                    s.aerationGear = value;
                    // Captured before the update so that the switch and mode checks both see the
                    // mode that was in effect before this call.
                    int heaterMode = s.heaterMode;
                    s.heaterSwitch = heaterMode != 0 || s.windGear != 0 || value != 0;
                    if (value != 0 && heaterMode != 3) {
                        s.heaterMode = 0;
                    }
                    updateLastMode(s);
                },
                callback
        );
    }

    /**
     * A missing device ends with code 1. Heater statuses that report brightness support take a
     * plain integer "brightness" property. Every other case, including statuses that are not
     * HeaterDeviceStatus, goes through the packed light_state write of setMainLightBrightness.
     */
    public static void setLightBrightness(String iotDeviceId, String meshAddress, int brightness, @Nullable Action1<Integer> callback) {
        runSingleThreaded(meshAddress, info -> {
                if (info == null) {
                    Log.w(TAG, "setLightBrightness error. Device not found for: " + meshAddress);
                    if (callback != null) callback.call(1);
                    return;
                }

                if (info.status instanceof HeaterDeviceStatus) {
                    boolean isSupportBrightness = ((HeaterDeviceStatus) info.status).isSupportBrightness();
                    if (isSupportBrightness) {
                        DeviceManager.<HeaterDeviceStatus>setDeviceRawState(
                                iotDeviceId, "brightness", meshAddress,
                                (i, s) -> NetRequest.buildIotProperty("brightness", brightness),
                                s -> s.userBrightness = brightness,
                                callback
                        );
                        // Returns so that the packed fallback below is not sent as well.
                        return;
                    }
                }
                setMainLightBrightness(iotDeviceId, meshAddress, brightness, callback);
        });
    }

    public static void setMainLightBrightness(String iotDeviceId, String meshAddress, int value, @Nullable Action1<Integer> callback) {
        // Uses the same light_state layout as setHeaterFadeState, with the new brightness in bits
        // 8 to 15 and the cached mode and fade bit around it.
        DeviceManager.<HeaterDeviceStatus>setDeviceRawState(
                iotDeviceId, "setMainLightBrightness", meshAddress,
                (i, s) -> NetRequest.buildIotProperty("light_state", String.valueOf(value << 8 | s.lightMode << 16 | (s.fadeState ? 1 : 0))),
                s -> s.userBrightness = value,
                callback
        );
    }

    public static void closeLight(String iotDeviceId, String meshAddress, @Nullable Action1<Integer> callback) {
        // Sends light_state with the mode bits at 0, which together with lightMode = 0 locally
        // marks the light off. Brightness and fade are kept so that openLight can resend them.
        DeviceManager.<HeaterDeviceStatus>setDeviceRawState(
                iotDeviceId, "closeLight", meshAddress,
                (i, s) -> NetRequest.buildIotProperty("light_state", String.valueOf((int) s.userBrightness << 8 | (s.fadeState ? 1 : 0))),
                s -> {
                    s.switchOn = false;
                    s.lightMode = 0;
                },
                callback
        );
    }

    public static void openLight(String iotDeviceId, String meshAddress, int newState, @Nullable Action1<Integer> callback) {
        // newState goes into bit 16 and above and becomes the cached lightMode. newState 2 with
        // brightness 50 and fade off sends 0x20000 | 0x3200 = 143872.
        DeviceManager.<HeaterDeviceStatus>setDeviceRawState(
                iotDeviceId, "openLight", meshAddress,
                (i, s) -> NetRequest.buildIotProperty("light_state", String.valueOf(newState << 16 | (int) s.userBrightness << 8 | (s.fadeState ? 1 : 0))),
                s -> {
                    s.switchOn = true;
                    s.lightMode = newState;
                },
                callback
        );
    }
}
