// Stand-in for the DingXiang string shell (com.dx.mobile.risk.codec...StringDecoder), which no registry
// serves. It decodes nothing: every entry of an encoded table reads as the empty string.
package com.dx.mobile.risk.codec.protect.com.security.shell._sre_;

public class StringDecoder {

    private StringDecoder() {
    }

    public static String decode(String encodedTable, int offset) {
        return "";
    }
}
