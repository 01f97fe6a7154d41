/*
 * Answers whether a model code is one of a fixed list of codes, returning true for those listed
 * and false for every other string.
 */
package com.meizu.smarthome.component.base;

public class ComponentManager {
    public static boolean isSupportControl(String model){
        // A switch on a String calls model.hashCode(), so a null model throws
        // NullPointerException. Matching is exact and case-sensitive, so "23x1" gives true while
        // "23X1" gives false.
        switch (model) {
            case "22N1":
            case "23x1":
            case "23x2":
            case "23x3":
            case "M2W1":
            case "T2G2":
            case "20X1":
            case "T2S2":
            case "T2T2":
            case "T2T3":
            case "21JD":
            case "21A1":
            case "21J8":
            case "T2N2":
            case "T2P3":
            case "T2PC":
            case "T2PD":
            case "T2P8":
            case "T2P5":
            case "T2P4":
            case "T2P6":
            case "T2PA":
            case "T2PB":
                return true;
            default:
                return false;
        }
    }
}
