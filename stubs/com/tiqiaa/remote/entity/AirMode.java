/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an
 * air-conditioner state value. value() is the number the state frame carries.
 */
package com.tiqiaa.remote.entity;

public enum AirMode {
    AUTO(0),
    COOL(1),
    DRY(2),
    HOT(3),
    WIND(4);

    private final int value;

    AirMode(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /** The constant whose value() is value, or the first one. */
    public static AirMode getState(int value) {
        for (AirMode v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return values()[0];
    }

    /** The constant after this one, wrapping round; keys that step through the states use it. */
    public AirMode next() {
        AirMode[] all = values();
        return all[(ordinal() + 1) % all.length];
    }
}
