/*
 * Helpers for Bluetooth MAC address strings. One cached BR address lives in the "bluetooth_compat"
 * preferences, where cacheBrMacAddress writes it, getBrMacAddress reads it and registered
 * listeners watch it. The other helpers convert between colon-separated hex text and six bytes and
 * check addresses for validity and equality.
 */
package com.meizu.mlink.companion.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class MacAddressUtils {

    public final static String NO_MAC_ADDRESS = "02:00:00:00:00:00";
    private static final String BLUETOOTH_COMPAT_TABLE = "bluetooth_compat";
    private final static String KEY_BLUETOOTH_ADDRESS = "bluetooth_address";

    public static String getBrMacAddress(SharedPreferences sp) {
        // Returns an empty string when no address has been cached yet.
        return sp.getString(KEY_BLUETOOTH_ADDRESS, "");
    }

    public static String getBrMacAddress(Context context) {
        SharedPreferences sp = context.getSharedPreferences(BLUETOOTH_COMPAT_TABLE, Context.MODE_PRIVATE);
        return getBrMacAddress(sp);
    }

    public static byte[] toBytes(String macAddress) {
        String[] strNum = macAddress.split(":");
        byte[] macByte = new byte[6];
        // Each colon-separated part is read as hex and cut to a byte. For example, "0A:FF" gives
        // 0x0A, -1 and four zero bytes, and more than six parts throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < strNum.length; i++) {
            macByte[i] = Integer.decode("0x" + strNum[i]).byteValue();
        }
        return macByte;
    }

    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // %02X prints negative bytes as unsigned, and a colon follows every byte but the last.
            // For example, {0x0A, -1} gives "0A:FF".
            sb.append(String.format("%02X%s", data[i], (i < data.length - 1) ? ":" : ""));
        }
        return sb.toString();
    }

    public static boolean isMacAddressLegal(String address) {
        return !TextUtils.isEmpty(address) &&
                !NO_MAC_ADDRESS.equals(address);
    }

    public static boolean equaledMacAddress(String address1, String address2) {
        if (TextUtils.isEmpty(address1) || TextUtils.isEmpty(address2)) {
            return false;
        }
        if (address1.equalsIgnoreCase(address2)) {
            return true;
        }
        // Second pass ignores colons, so "aa:bb" matches "AABB".
        return address1.replaceAll(":", "").equalsIgnoreCase(address2.replaceAll(":", ""));
    }

    public static void cacheBrMacAddress(Context context, String address) {
        SharedPreferences sp = context.getSharedPreferences(BLUETOOTH_COMPAT_TABLE, Context.MODE_PRIVATE);
        // apply() saves asynchronously, and listeners added through addOnMacAddressChangedListener
        // are told of the change.
        sp.edit()
                .putString(KEY_BLUETOOTH_ADDRESS, address)
                .apply();
    }

    public static void addOnMacAddressChangedListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences sp = context.getSharedPreferences(BLUETOOTH_COMPAT_TABLE, Context.MODE_PRIVATE);
        // SharedPreferences keeps listeners only weakly, so the caller must hold its own reference
        // or the listener may stop firing.
        sp.registerOnSharedPreferenceChangeListener(listener);
    }

}
