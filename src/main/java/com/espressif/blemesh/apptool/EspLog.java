/*
 * Per-class logger that tags each message with the class's simple name in brackets and forwards it
 * to LogUtil only if its level passes the configured threshold. The threshold starts at V, so
 * every level is logged by default.
 */
package com.espressif.blemesh.apptool;

import com.meizu.smarthome.util.LogUtil;

public class EspLog {
    private final String mTag;
    private Level mLevel = Level.V;

    public enum Level {
        V, D, I, W, E, NIL
    }

    public EspLog(Class<?> cls) {
        mTag = String.format("[%s]", cls.getSimpleName());
    }

    @SuppressWarnings("unused")
    public void setLevel(Level level) {
        // A null level becomes NIL, the last enum constant, which fails every method's check and
        // so turns logging off.
        if (level == null) {
            mLevel = Level.NIL;
            return;
        }

        mLevel = level;
    }

    public void v(String msg) {
        // Levels compare by declaration order: with mLevel D, D.compareTo(V) is positive, so v()
        // is dropped; verbose messages are sent through LogUtil.i.
        if (mLevel.compareTo(Level.V) <= 0) {
            LogUtil.i(mTag, msg);
        }
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void d(String msg) {
        if (mLevel.compareTo(Level.D) <= 0) {
            LogUtil.d(mTag, msg);
        }
    }

    public void i(String msg) {
        if (mLevel.compareTo(Level.I) <= 0) {
            LogUtil.i(mTag, msg);
        }
    }

    @SuppressWarnings("unused")
    public void w(String msg) {
        if (mLevel.compareTo(Level.W) <= 0) {
            LogUtil.w(mTag, msg);
        }
    }

    public void e(String msg) {
        if (mLevel.compareTo(Level.E) <= 0) {
            LogUtil.e(mTag, msg);
        }
    }
}
