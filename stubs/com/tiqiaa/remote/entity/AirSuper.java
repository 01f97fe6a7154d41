/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an
 * air-conditioner state value. value() is the number the state frame carries.
 */
package com.tiqiaa.remote.entity;

public enum AirSuper {
    SUPER_OFF(0),
    SUPER_ON(1);

    private final int value;

    AirSuper(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static AirSuper getState(int value) {
        return value == 1 ? SUPER_ON : SUPER_OFF;
    }
}
