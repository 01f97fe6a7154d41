/*
 * Labels Wi-Fi scan results by security scheme; each predicate tests whether the ScanResult
 * capabilities string contains a given token. getSecurityType tries the tokens in a fixed priority
 * order and returns the first match as a display label.
 */
package com.meizu.smarthome.iot.wifi.util;

import android.net.wifi.ScanResult;

public class SecurityUtil {

    public static String getSecurityType(ScanResult scanResult) {
        // The order decides mixed networks: capabilities holding both PSK and SAE report "WPA3". A
        // string with none of SAE, PSK, WEP or EAP reports "NONE", and that includes OWE-only
        // networks.
        if (isScanResultForSaeNetwork(scanResult))
            return "WPA3";
        else if (isScanResultForPskNetwork(scanResult))
            return "WPA/WPA2";
        else if (isScanResultForWepNetwork(scanResult))
            return "WEP";
        else if (isScanResultForEapNetwork(scanResult))
            return "802.1 EAP";
        return "NONE";

    }


    public static boolean isScanResultForEapNetwork(ScanResult scanResult) {
        // Plain substring tests: any capability token containing the text matches. The
        // capabilities string must be non-null.
        return scanResult.capabilities.contains("EAP");
    }

    public static boolean isScanResultForEapSuiteBNetwork(ScanResult scanResult) {
        return scanResult.capabilities.contains("SUITE-B-192");
    }

    public static boolean isScanResultForOweNetwork(ScanResult scanResult) {
        return scanResult.capabilities.contains("OWE");
    }

    public static boolean isScanResultForOweTransitionNetwork(ScanResult scanResult) {
        // Because OWE_TRANSITION contains OWE, isScanResultForOweNetwork is also true for these
        // networks.
        return scanResult.capabilities.contains("OWE_TRANSITION");
    }

    public static boolean isScanResultForPskNetwork(ScanResult scanResult) {
        return scanResult.capabilities.contains("PSK");
    }

    public static boolean isScanResultForPskSaeTransitionNetwork(ScanResult scanResult) {
        // True for networks advertising both PSK and SAE; isScanResultForPskNetwork and
        // isScanResultForSaeNetwork each also accept such networks on their own.
        return scanResult.capabilities.contains("PSK") && scanResult.capabilities.contains("SAE");
    }

    public static boolean isScanResultForSaeNetwork(ScanResult scanResult) {
        return scanResult.capabilities.contains("SAE");
    }

    /** Scan results security details related methods. **/
    public static boolean isScanResultForWapiCertNetwork(ScanResult scanResult) {
        return scanResult.capabilities.contains("WAPI-CERT");
    }

    public static boolean isScanResultForWapiPskNetwork(ScanResult scanResult) {
        // WAPI-PSK also contains PSK, so getSecurityType labels such networks "WPA/WPA2".
        return scanResult.capabilities.contains("WAPI-PSK");
    }

    public static boolean isScanResultForWepNetwork(ScanResult scanResult) {
        return scanResult.capabilities.contains("WEP");
    }
}
