/*
 * Returns true for exactly sixteen fixed model codes and false for any other.
 */
package com.meizu.smarthome.component.base;

public class ComponentFactory {

    public static boolean isSupportControl(String model) {
        // A null model throws NullPointerException here rather than returning false.
        switch (model) {
            case "21J8":
            case "21JD":
            case "T2P3":
            case "T2P4":
            case "T2P5":
            case "T2P6":
            case "T2P8":
            case "T2PA":
            case "T2PB":
            case "T2PC":
            case "T2PD":
            case "T2T2":
            case "T2S2":
            case "22N1":
            case "T2N2":
            case "T2G2":
                return true;
            default:
                return false;

        }
    }
}
