/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an
 * air-conditioner state value. value() is the number the state frame carries.
 */
package com.tiqiaa.remote.entity;

public enum AirWindHoz {
    HOZ_OFF(0),
    HOZ_ON(1);

    private final int value;

    AirWindHoz(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static AirWindHoz getState(int value) {
        return value == 1 ? HOZ_ON : HOZ_OFF;
    }
}
