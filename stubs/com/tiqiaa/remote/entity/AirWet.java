/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an
 * air-conditioner state value. value() is the number the state frame carries.
 */
package com.tiqiaa.remote.entity;

public enum AirWet {
    WET_OFF(0),
    WET_ON(1);

    private final int value;

    AirWet(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static AirWet getState(int value) {
        return value == 1 ? WET_ON : WET_OFF;
    }
}
