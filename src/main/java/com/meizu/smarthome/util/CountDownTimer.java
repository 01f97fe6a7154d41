package com.meizu.smarthome.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A seconds countdown on the main thread. start(n) ticks n-1, n-2, ... once a second and calls
 * onFinish at 0; it can be paused and resumed.
 */
public abstract class CountDownTimer {
    /**
     * Ticks run on the main looper, so onTick and onFinish are called on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mCurSecond;
    private long mNextTickAt;
    /**
     * -1 means "not paused"; resume only acts on a value of 0 or more.
     */
    private long mPausedRemainMillis = -1;
    private boolean mRunning;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            mCurSecond--;
            // start(3) trace: after 1 s onTick(2), after 2 s onTick(1), after 3 s mCurSecond
            // reaches 0 and only onFinish runs.
            if (mCurSecond <= 0) {
                mCurSecond = 0;
                mRunning = false;
                onFinish();
                return;
            }
            onTick(mCurSecond);
            // Each tick is scheduled from the previous target time, not from now, so handler
            // delays do not add up over a long countdown.
            mNextTickAt += 1000;
            mHandler.postAtTime(this, mNextTickAt);
        }
    };

    public abstract void onTick(int curSecond);

    public abstract void onFinish();

    /** Starts (or restarts) counting down from totalSeconds. */
    public void start(int totalSeconds) {
        cancel();
        mCurSecond = Math.max(totalSeconds, 0);
        if (mCurSecond == 0) {
            // A zero or negative total finishes at once, inside start.
            onFinish();
            return;
        }
        mRunning = true;
        mNextTickAt = SystemClock.uptimeMillis() + 1000;
        mHandler.postAtTime(mTick, mNextTickAt);
    }

    public void cancel() {
        mRunning = false;
        mPausedRemainMillis = -1;
        mHandler.removeCallbacks(mTick);
    }

    public void pause() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        mHandler.removeCallbacks(mTick);
        // Stores the part of the current second still left, e.g. pausing 300 ms after a tick keeps
        // 700 ms.
        mPausedRemainMillis = Math.max(0, mNextTickAt - SystemClock.uptimeMillis());
    }

    public void resume() {
        if (mRunning || mPausedRemainMillis < 0) {
            return;
        }
        mRunning = true;
        // Resuming waits only the stored remainder, so the paused second is not restarted in full.
        mNextTickAt = SystemClock.uptimeMillis() + mPausedRemainMillis;
        mPausedRemainMillis = -1;
        mHandler.postAtTime(mTick, mNextTickAt);
    }

    public int getCurSecond() {
        return mCurSecond;
    }
}
