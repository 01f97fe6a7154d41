/*
 * Coalesces rapid updates so that only the newest value is handed to onExecute, at most once per
 * period, on the main looper. add stores the latest value and, if no cycle is running, schedules
 * the first tick after initDelay. Each tick consumes the pending value and reschedules itself. A
 * tick that finds nothing pending ends the cycle. The fields have no locking, and add is annotated
 * @UiThread.
 */
package com.meizu.smarthome.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

@SuppressLint("LogNotTimber")
public abstract class RepeatTaskQueue<T> {
    private static final String TAG ="RepeatTaskQueue";
    private long initDelay;
    /**
     * The boolean constructor does not assign this, so it keeps the 500 ms initializer value.
     */
    private long period = NORMAL_POST_PERIOD;
    private static final long DEFAULT_INITIAL_DELAY = 800L;
    private static final long NORMAL_POST_PERIOD = 500L;

    /**
     * Pending value, overwritten by each add; null means nothing is waiting.
     */
    private T mNewValue;
    private T mAppliedValue;    //已执行的value
    private T mApplyingValue;   //正在执行的value

    private boolean mRunning;
    private final Handler mMainHandle = new Handler(Looper.getMainLooper());
    public RepeatTaskQueue() {
        this.initDelay = DEFAULT_INITIAL_DELAY;
        this.period = NORMAL_POST_PERIOD;
    }
    public RepeatTaskQueue(int initialDelay) {
        this.initDelay = initialDelay;
        this.period = NORMAL_POST_PERIOD;
    }


    public RepeatTaskQueue(int initialDelay, long period) {
        this.initDelay = initialDelay;
        this.period = period;
    }

    public RepeatTaskQueue(boolean useDefaultInitDelay){
        if (useDefaultInitDelay){
            this.initDelay = DEFAULT_INITIAL_DELAY;
        }else{
            this.initDelay = 0L;
        }
    }


    private void postDelayed(long delayMillis) {
        mMainHandle.postDelayed(mTask, delayMillis);
    }

    /**
     * Each tick passes the pending value with mAppliedValue, then shifts the values one step. With
     * adds of A, B and C before successive ticks, the calls are onExecute(A, null), onExecute(B,
     * null) and onExecute(C, A).
     */
    private Runnable mTask = new Runnable() {
        @Override
        public void run() {
            if (mNewValue == null) {
                // Nothing was added during the last period, so the cycle ends without reposting
                // and the history fields are reset.
                stop();
                return;
            }

            onExecute(mNewValue, mAppliedValue);
            mAppliedValue = mApplyingValue;
            mApplyingValue = mNewValue;
            mNewValue = null;
            // Reposting here keeps the cycle alive, so later adds are picked up by the next tick.
            postDelayed(period);
        }
    };

    private void start() {
        // This guard stops repeated adds from posting extra copies of mTask while a cycle is
        // pending.
        if (!mRunning) {
            postDelayed(initDelay);
        }
        mRunning = true;
    }

    private void stop() {
        mRunning = false;
        mNewValue = null;
        mAppliedValue = null;
        mApplyingValue = null;
    }

    @UiThread
    public void add(@NonNull T value) {
        mNewValue = value;
        start();
    }

    //用于子类的回调函数
    protected abstract void onExecute(T newValue, T appliedValue);

    /**
     * Cancels the pending tick. mAppliedValue and mApplyingValue are left as they are, so a later
     * add passes the old applied value into onExecute.
     */
    public void clear(){
        mNewValue = null;
        mRunning = false;
        mMainHandle.removeCallbacks(mTask);
    }
    //返回待执行的value
    public T getNewValue(){
        return mNewValue;
    }
}
