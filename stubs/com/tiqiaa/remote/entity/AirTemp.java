/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an
 * air-conditioner state value. value() is the number the state frame carries.
 */
package com.tiqiaa.remote.entity;

/** Target temperature, 16 to 30 degrees Celsius; value() is the temperature. */
public enum AirTemp {
    T16, T17, T18, T19, T20, T21, T22, T23, T24, T25, T26, T27, T28, T29, T30;

    public static final int MIN = 16;
    public static final int MAX = 30;

    public int value() {
        return MIN + ordinal();
    }

    /** The temperature nearest to celsius within 16..30. */
    public static AirTemp getAirTemp(int celsius) {
        int t = Math.max(MIN, Math.min(MAX, celsius));
        return values()[t - MIN];
    }
}
