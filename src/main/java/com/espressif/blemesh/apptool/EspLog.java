package com.espressif.blemesh.apptool;

import com.meizu.smarthome.util.LogUtil;

public class EspLog {
    private final String mTag;
    private Level mLevel = Level.V;

    public enum Level {
        V, D, I, W, E, NIL
    }

    public EspLog(Class<?> cls) {
        // The tag is the simple class name in brackets, e.g. "[BleAdvData]".
        mTag = String.format("[%s]", cls.getSimpleName());
    }

    @SuppressWarnings("unused")
    public void setLevel(Level level) {
        // A null level is stored as NIL, never as null.
        if (level == null) {
            mLevel = Level.NIL;
            return;
        }

        mLevel = level;
    }

    /**
     * Verbose messages are written at info level.
     */
    public void v(String msg) {
        LogUtil.i(mTag, msg);
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void d(String msg) {
        LogUtil.d(mTag, msg);
    }

    public void i(String msg) {
        LogUtil.i(mTag, msg);
    }

    @SuppressWarnings("unused")
    public void w(String msg) {
        LogUtil.w(mTag, msg);
    }

    public void e(String msg) {
        LogUtil.e(mTag, msg);
    }
}
