/*
 * Turns control status replies into calls on one registered IControlCallback. parse picks a
 * handler from the property id, and for ids 52 and 39 from a sub-id byte in the payload. Each
 * handler only notifies the callback and reads no further data. Handlers for 69, 70, 71 and 73
 * drop the callback after notifying it, while the rest keep it, so one callback can take many 52,
 * 39 or 23 replies but only one reply with those four ids.
 */
package com.meizu.smarthome.iot.mesh.connect.parser;

import com.espressif.blemesh.client.abs.IMessageParser;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IControlCallback;

public class DeviceControlMessageParser implements IMessageParser {
    /**
     * A single slot shared by every handler. setCallback replaces it, and a null value makes every
     * handler do nothing.
     */
    private IControlCallback mCallback;

    /**
     * The payload is accepted but not read; only the fact that a 23 reply arrived is reported.
     */
    private void parseUnbindRcList(byte[] payload) {
        if (mCallback != null) {
            mCallback.onUnbindRcList();
        }
    }

    private void parseSetSwitchStatus() {
        if (mCallback != null) {
            mCallback.onSetSwitchStatus();
        }
    }

    /**
     * Notifies the callback and then empties the slot, so a second 69 reply reaches nothing until
     * a new callback is set.
     */
    private void parseTimerStatus() {
        if (mCallback != null) {
            mCallback.onSetTimerStatus();
            mCallback = null;
        }
    }
    private void parseNightLightStatus() {
        if (mCallback != null) {
            mCallback.onSetNightLightStatus();
            mCallback = null;
        }
    }

    private void parseLightSleepStatus() {
        if (mCallback != null) {
            mCallback.onSetLightSleepStatus();
            mCallback = null;
        }
    }
    private void parseChargingLightStatus() {
        if (mCallback != null) {
            mCallback.onSetChargingLightStatus();
            mCallback = null;
        }
    }



    private void parseLightOnOfStatus() {
        if (mCallback != null) {
            mCallback.onSetLightOnOffStatus();
        }
    }

    private void parseLightBrightnessStatus() {
        if (mCallback != null) {
            mCallback.onSetLightBrightnessStatus();
        }
    }

    private void parseLightTemperatureStatus() {
        if (mCallback != null) {
            mCallback.onSetLightTemperatureStatus();
        }
    }

    private void parseLightGearAndTempStatus() {
        if (mCallback != null) {
            mCallback.onSetLightGearAndTempStatus();
        }
    }

    private void parseBindSwitchDeviceStatus() {
        if (mCallback != null) {
            mCallback.onBindSwitchDeviceStatus();
        }
    }

    private void parseSetSwitchLedStatus() {
        if (mCallback != null) {
            mCallback.onSetSwitchLedStatus();
        }
    }

    private void parseSetSwitchDeputyPairStatus() {
        if (mCallback != null) {
            mCallback.onSetSwitchDeputyPairStatus();
        }
    }

    private void parseSetSwitchMemoryStatus() {
        if (mCallback != null) {
            mCallback.onSetSwitchMemoryStatus();
        }
    }

    private void parseLightFadeStatus() {
        if (mCallback != null) {
            mCallback.onSetLightFadeStatus();
        }
    }

    private void parseLightSwitchGearOnRebootStatus() {
        if (mCallback != null) {
            mCallback.onSetLightSwitchGearOnRebootStatus();
        }
    }

    private void parseLightDefaultPowerState() {
        if (mCallback != null) {
            mCallback.onSetLightDefaultPowerState();
        }
    }

    /**
     * The dispatcher also passes 69, 70, 71 and 73 here, after the info parser has handled them.
     */
    @Override
    public void parse(short propId, byte[] tid, byte[] data) {
        // data needs at least 5 bytes; a shorter array throws ArrayIndexOutOfBoundsException,
        // which this method does not catch.
        if (propId == 52) {
            // 子属性 ID 位于 data[4]
            byte subpropertyId = data[4];
            // The sub-id is a signed byte, so a value above 0x7F reads as negative and, like any
            // unlisted id, is ignored. For example, data[4] = 0x19 is 25 and reports brightness.
            switch (subpropertyId) {
                case 24:
                    parseLightOnOfStatus();
                    break;
                case 25:
                    parseLightBrightnessStatus();
                    break;
                case 26:
                    parseLightTemperatureStatus();
                    break;
                case 37:
                    parseLightGearAndTempStatus();
                    break;
                case 29:
                    parseLightSwitchGearOnRebootStatus();
                    break;
                case 28:
                    parseLightFadeStatus();
                    break;
                case 68:
                    parseLightDefaultPowerState();
                    break;
                default:
                    break;
            }
        } else if (propId == 39) {
            // Uses the same layout as 52: the sub-id comes from data[4], the same length rule
            // applies, and unlisted ids are ignored.
            byte subpropertyId = data[4];
            switch (subpropertyId) {
                case 1:
                    parseBindSwitchDeviceStatus();
                    break;
                case 3:
                    parseSetSwitchStatus();
                    break;
                case 4:
                    parseSetSwitchLedStatus();
                    break;
                case 7:
                    parseSetSwitchDeputyPairStatus();
                    break;
                case 5:
                    parseSetSwitchMemoryStatus();
                    break;
                default:
                    break;
            }

        } else if (propId == 23) {
            parseUnbindRcList(data);
        } else if (propId == 71) {
            parseLightSleepStatus();
        } else if (propId == 70){
            parseNightLightStatus();
        } else if (propId == 69) {
            parseTimerStatus();
        } else if (propId == 73) {
            parseChargingLightStatus();
        }
    }

    /**
     * Replaces any earlier callback; passing null detaches it.
     */
    public void setCallback(IControlCallback callback) {
        mCallback = callback;
    }
}
