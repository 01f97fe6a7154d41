/*
 * Thread helpers for Android code: main-thread detection through Looper, assertions that throw
 * IllegalThreadStateException on the wrong kind of thread, and wrappers for sleep, wait, notify
 * and notifyAll. The wait and notify wrappers take the object's monitor themselves, so a waiter
 * and its notifier only need to pass the same object.
 */
package com.meizu.smarthome.iot.wifi.util;

import android.os.Looper;

import androidx.annotation.Keep;

import com.meizu.smarthome.util.LogUtil;

@Keep
public class ThreadUtils {

    private static final String TAG = "ThreadUtils";

    public static void forceOnMainThread() {
        if (!isOnMainThread()) {
            throw new IllegalThreadStateException("Must be on main thread");
        }
    }

    public static void forceOnSubThread() {
        if (isOnMainThread()) {
            throw new IllegalThreadStateException("Must be on sub thread");
        }
    }

    public static boolean isOnBackgroundThread() {
        return !isOnMainThread();
    }

    public static boolean isOnMainThread() {
        // A thread without a Looper gets null from myLooper(), which never equals the main looper,
        // so it counts as a background thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void notify(Object object) {
        // notify() requires holding the monitor; without this block it would throw
        // IllegalMonitorStateException.
        synchronized (object) {
            try {
                object.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void notifyAll(Object object) {
        synchronized (object) {
            try {
                object.notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void sleep(int timeout) {
        // Zero or negative timeouts return at once. An interrupt ends the sleep early and is only
        // printed.
        if (timeout <= 0) {
            return;
        }
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    public static boolean wait(Object object, String tag) {
        // A timeout of 0 waits with no limit, until the object is notified or the thread is
        // interrupted.
        return wait(object, 0, tag);
    }

    public static boolean wait(Object object, long timeout, String tag) {
        synchronized (object) {
            try {
                LogUtil.d(TAG, tag + " wait...");
                // The monitor is released while waiting, so a notifier can enter its synchronized
                // block.
                object.wait(timeout);
                // Returns true both after a notification and after an elapsed timeout, so callers
                // cannot tell the two apart; it returns false only after an interrupt.
                return true;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }
    }



}
