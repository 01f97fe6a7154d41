/*
 * Holds a companion id in both hex-string and long form; each constructor takes one form and
 * derives the other through HexUtils.
 */
package com.meizu.mlink.companion;

import com.meizu.android.mlink.proto.utils.HexUtils;

public class CompanionId {

    private long mLongId;
    private String mHexId;

    public CompanionId(String hexId) {
        mHexId = hexId;
        mLongId = HexUtils.hexToLong(mHexId);
    }

    public CompanionId(long longId) {
        mLongId = longId;
        // strip leading zero bytes from the hex form
        mHexId = HexUtils.longToHex(mLongId);
        // Drops two characters at a time, so only whole zero bytes go; a value starting "0a" keeps
        // its leading zero and its even length.
        while (mHexId.startsWith("00")) {
            mHexId = mHexId.substring(2);
        }
    }

    public long getNumberic() {
        return mLongId;
    }

    public String getHexCompanionId() {
        return mHexId;
    }
}
