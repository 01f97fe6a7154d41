/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an
 * air-conditioner state value. value() is the number the state frame carries.
 */
package com.tiqiaa.remote.entity;

public enum AirPower {
    POWER_OFF(0),
    POWER_ON(1),
    WORK(2);

    private final int value;

    AirPower(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /** The constant whose value() is value, or the first one. */
    public static AirPower getState(int value) {
        for (AirPower v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return values()[0];
    }

    /** The constant after this one, wrapping round; keys that step through the states use it. */
    public AirPower next() {
        AirPower[] all = values();
        return all[(ordinal() + 1) % all.length];
    }
}
