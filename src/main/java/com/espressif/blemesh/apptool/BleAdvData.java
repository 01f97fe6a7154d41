/*
 * Mutable holder that pairs a BLE advertising type code with its raw payload bytes; toString shows
 * the type as two hex digits and the payload through DataUtil, or null when no data is set.
 */
package com.espressif.blemesh.apptool;

import com.espressif.blemesh.utils.DataUtil;

public class BleAdvData {
    private int mType;
    private byte[] mData;

    public byte[] getData() {
        return mData;
    }

    public int getType() {
        return mType;
    }

    public void setData(byte[] mData) {
        this.mData = mData;
    }

    public void setType(int mType) {
        this.mType = mType;
    }

    @Override
    public String toString() {
        return String.format("Adv type=%02x, data=%s", mType, (mData == null) ? null : DataUtil.bigEndianBytesToHexString(mData));
    }
}
