/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an
 * air-conditioner state value. value() is the number the state frame carries.
 */
package com.tiqiaa.remote.entity;

public enum AirWindVer {
    VER_OFF(0),
    VER_ON(1);

    private final int value;

    AirWindVer(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static AirWindVer getState(int value) {
        return value == 1 ? VER_ON : VER_OFF;
    }
}
