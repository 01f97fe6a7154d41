/*
 * Static thread checks and wrappers around sleep, wait and notify that print interruptions and
 * exceptions instead of throwing them.
 */
package com.meizu.iot.sdk;

import android.os.Looper;

import androidx.annotation.Keep;

@Keep
public class ThreadUtils {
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
        // A thread without a Looper gets null here, so it counts as a background thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Takes the lock's monitor first, since Object.notify throws IllegalMonitorStateException
     * without it.
     */
    public static void notify(Object lock) {
        synchronized (lock) {
            try {
                lock.notify();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void notifyAll(Object lock) {
        synchronized (lock) {
            try {
                lock.notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void sleep(int ms) {
        // Zero or negative delays return at once; an interrupt ends the sleep early without
        // rethrowing.
        if (ms > 0) {
            try {
                Thread.sleep((long) ms);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean wait(Object lock, String tag) {
        return wait(lock, 0, tag);
    }

    /**
     * A timeout of 0 waits until notified; true covers notify, timeout and spurious wakeup alike,
     * and false means only an interrupt.
     */
    public static boolean wait(Object lock, long timeout, String tag) {
        synchronized (lock) {
            try {
                MLog.d(tag + " wait...");
                lock.wait(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
}
