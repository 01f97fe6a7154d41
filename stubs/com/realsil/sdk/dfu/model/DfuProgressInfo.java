/*
 * Stand-in for the Realtek Bluetooth firmware-update (DFU) library, used only by
 * manager/ota/MiBleOTAHelper. There is no Bluetooth GATT transport on this host, so the adapter
 * checks its inputs, reports its states and progress through the registered callback, and ends a
 * procedure with an error where the real library would connect to the device.
 */
package com.realsil.sdk.dfu.model;

/** Bytes sent out of the image size; getTotalProgress is a percentage 0..100. */
public class DfuProgressInfo {
    private final long bytesSent;
    private final long imageSize;

    public DfuProgressInfo(long bytesSent, long imageSize) {
        this.bytesSent = bytesSent;
        this.imageSize = imageSize;
    }

    public long getBytesSent() { return bytesSent; }
    public long getImageSize() { return imageSize; }

    public int getTotalProgress() {
        return imageSize <= 0 ? 0 : (int) Math.min(100, bytesSent * 100 / imageSize);
    }
}
