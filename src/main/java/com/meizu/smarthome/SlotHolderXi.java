/*
 * Declares a final class whose one static method has an empty body.
 */
package com.meizu.smarthome;

public final class SlotHolderXi {

    public static void performNoOpXi() {
    }
}
