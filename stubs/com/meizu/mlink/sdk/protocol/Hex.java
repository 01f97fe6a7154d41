// Stand-in for com.meizu.mlink.sdk.protocol.Hex of the MLink library: hex text of a number (AnyUtils.hexHashcode).
package com.meizu.mlink.sdk.protocol;

public final class Hex {
    private Hex() {
    }

    public static String toString(int value) {
        return Integer.toHexString(value);
    }
}
