/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an
 * air-conditioner state value. value() is the number the state frame carries.
 */
package com.tiqiaa.remote.entity;

public enum AirAnion {
    ANION_OFF(0),
    ANION_ON(1);

    private final int value;

    AirAnion(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static AirAnion getState(int value) {
        return value == 1 ? ANION_ON : ANION_OFF;
    }
}
