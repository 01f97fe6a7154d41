package com.meizu.smarthome.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Serializes commands to a device: one runs at a time, the next only after onExecuteDone() and at
 * least intervalMillis after the previous start. While one is running, newer commands replace the
 * waiting one, so only the latest value is sent (e.g. while dragging a brightness bar).
 * All calls are expected on the main thread.
 */
public abstract class CommandQueue<T> {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final long mIntervalMillis;
    private T mPending;
    private boolean mHasPending;
    private boolean mExecuting;
    private long mLastStartTime;
    private int mSeq;

    private final Runnable mRunNext = this::runNext;

    public CommandQueue(long intervalMillis) {
        mIntervalMillis = Math.max(0, intervalMillis);
    }

    /**
     * Runs one command. Call {@link #onExecuteDone()} when its result is back.
     *
     * @param command the command value
     * @param seq     running number of the command in this queue, starting at 1
     */
    protected abstract void onExecute(T command, Integer seq);

    public void add(T command) {
        mPending = command;
        mHasPending = true;
        schedule();
    }

    public void onExecuteDone() {
        mExecuting = false;
        schedule();
    }

    private void schedule() {
        if (mExecuting || !mHasPending) {
            return;
        }
        mHandler.removeCallbacks(mRunNext);
        long wait = mLastStartTime + mIntervalMillis - SystemClock.elapsedRealtime();
        if (mLastStartTime == 0 || wait <= 0) {
            runNext();
        } else {
            mHandler.postDelayed(mRunNext, wait);
        }
    }

    private void runNext() {
        if (mExecuting || !mHasPending) {
            return;
        }
        T command = mPending;
        mPending = null;
        mHasPending = false;
        mExecuting = true;
        mLastStartTime = SystemClock.elapsedRealtime();
        onExecute(command, ++mSeq);
    }
}
