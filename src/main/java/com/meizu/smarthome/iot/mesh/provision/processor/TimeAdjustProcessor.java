/*
 * For nodes named "T25N", requests a time adjustment and advances when the reply arrives or 1.5
 * seconds pass, whichever is first; other nodes advance at once. mTimerSub is the shared flag
 * between the reply handler and the timeout, both of which clear it before advancing.
 */
package com.meizu.smarthome.iot.mesh.provision.processor;

import com.meizu.smarthome.iot.mesh.connect.message.timer.WelnoNexAdjustTimeMessage;
import com.meizu.smarthome.iot.mesh.provision.processor.core.MessageProcessor;
import com.meizu.smarthome.util.LogUtil;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

public class TimeAdjustProcessor extends MessageProcessor {
    private static final String TAG = "SM_TimeAdjustProcessor";

    /**
     * Non-null only while waiting for the reply.
     */
    private Subscription mTimerSub;

    @Override
    protected void dispose() {
        // Cancelling here keeps the timeout from advancing a processor that has been disposed.
        if (mTimerSub != null) {
            mTimerSub.unsubscribe();
            mTimerSub = null;
        }
        super.dispose();
    }

    @Override
    public void onAdjustTimeStatus(int status) {
        LogUtil.i(TAG, "adjust time status is " + status);

        // The reply cancels the timeout so the step does not also advance from the timer.
        // A reply that comes after the timeout has already advanced the step is ignored.
        if (mTimerSub == null) {
            return;
        }
        mTimerSub.unsubscribe();
        mTimerSub = null;

        executeNextProcessor();
    }

    @Override
    protected void sendMessage() {
        if (!"T25N".equals(meshNode.getIotName())) {
            executeNextProcessor();
        } else {
            LogUtil.i(TAG, "Request to adjust time");

            WelnoNexAdjustTimeMessage meshMessage = new WelnoNexAdjustTimeMessage(app, node);
            // The request is posted after 300 ms, while the timeout counts from now, so the reply
            // has about 1.2 seconds after posting.
            sub = Observable.timer(300, TimeUnit.MILLISECONDS).subscribe(
                    aLong -> postMessage(meshMessage)
            );

            mTimerSub = Observable.timer(1500, TimeUnit.MILLISECONDS).subscribe(
                    aLong -> {
                        LogUtil.w(TAG, "adjust time timeout!");
                        // Clearing the field makes a reply arriving later return early instead of
                        // advancing again.
                        mTimerSub = null;
                        executeNextProcessor();
                    }
            );
        }
    }
}
