/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an
 * air-conditioner state value. value() is the number the state frame carries.
 */
package com.tiqiaa.remote.entity;

public enum AirWindAmount {
    AUTO(0),
    LEVEL_1(1),
    LEVEL_2(2),
    LEVEL_3(3),
    LEVEL_4(4);

    private final int value;

    AirWindAmount(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /** The constant whose value() is value, or the first one. */
    public static AirWindAmount getState(int value) {
        for (AirWindAmount v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return values()[0];
    }

    /** The constant after this one, wrapping round; keys that step through the states use it. */
    public AirWindAmount next() {
        AirWindAmount[] all = values();
        return all[(ordinal() + 1) % all.length];
    }
}
