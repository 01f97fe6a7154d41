package com.meizu.smarthome.telink;

import com.espressif.blemesh.utils.ControllerAdvEncrypt;

/**
 * Helpers for the Telink-based controllers.
 */
public class TeLinkHelper {

    /**
     * Decodes the encrypted state block of a controller advertisement (the bytes after the 4-byte
     * header) with the fixed controller key.
     *
     * @return the decoded block, or null when its length or check byte is wrong
     */
    public static byte[] decrypt(byte[] data) {
        if (data == null) {
            return null;
        }
        return ControllerAdvEncrypt.decrypt(data, data.length, ControllerAdvEncrypt.PRIVATE_KEY_FIXED);
    }
}
