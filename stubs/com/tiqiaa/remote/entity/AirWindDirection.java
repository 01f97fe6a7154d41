/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an
 * air-conditioner state value. value() is the number the state frame carries.
 */
package com.tiqiaa.remote.entity;

public enum AirWindDirection {
    AUTO(0),
    UP(1),
    MIDDLE(2),
    DOWN(3);

    private final int value;

    AirWindDirection(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /** The constant whose value() is value, or the first one. */
    public static AirWindDirection getState(int value) {
        for (AirWindDirection v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return values()[0];
    }

    /** The constant after this one, wrapping round; keys that step through the states use it. */
    public AirWindDirection next() {
        AirWindDirection[] all = values();
        return all[(ordinal() + 1) % all.length];
    }
}
