/*
 * Stand-in for the Realtek Bluetooth firmware-update (DFU) library, used only by
 * manager/ota/MiBleOTAHelper. There is no Bluetooth GATT transport on this host, so the adapter
 * checks its inputs, reports its states and progress through the registered callback, and ends a
 * procedure with an error where the real library would connect to the device.
 */
package com.realsil.sdk.core;

/** Logging options handed to RtkCore.initialize. */
public final class RtkConfigure {
    public final boolean debugEnabled;
    public final boolean printLog;
    public final String logTag;
    public final int globalLogLevel;

    private RtkConfigure(Builder b) {
        debugEnabled = b.debugEnabled;
        printLog = b.printLog;
        logTag = b.logTag;
        globalLogLevel = b.globalLogLevel;
    }

    public static final class Builder {
        private boolean debugEnabled;
        private boolean printLog = true;
        private String logTag = "Rtk";
        private int globalLogLevel = android.util.Log.INFO;

        public Builder debugEnabled(boolean enabled) {
            debugEnabled = enabled;
            return this;
        }

        public Builder printLog(boolean print) {
            printLog = print;
            return this;
        }

        public Builder logTag(String tag) {
            logTag = tag;
            return this;
        }

        public Builder globalLogLevel(int level) {
            globalLogLevel = level;
            return this;
        }

        public RtkConfigure build() {
            return new RtkConfigure(this);
        }
    }
}
