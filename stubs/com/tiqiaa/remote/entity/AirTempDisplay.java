/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an
 * air-conditioner state value. value() is the number the state frame carries.
 */
package com.tiqiaa.remote.entity;

public enum AirTempDisplay {
    DISPLAY_NONE(0),
    DISPLAY_INDOOR_TEMP(1),
    DISPLAY_OUTDOOR_TEMP(2),
    DISPLAY_TARGET_TEMP(3);

    private final int value;

    AirTempDisplay(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /** The constant whose value() is value, or the first one. */
    public static AirTempDisplay getState(int value) {
        for (AirTempDisplay v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return values()[0];
    }

    /** The constant after this one, wrapping round; keys that step through the states use it. */
    public AirTempDisplay next() {
        AirTempDisplay[] all = values();
        return all[(ordinal() + 1) % all.length];
    }
}
