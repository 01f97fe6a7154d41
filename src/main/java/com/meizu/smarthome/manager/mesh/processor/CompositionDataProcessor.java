/*
 * Requests composition data page 0 from the node, then advances the processor chain when the reply
 * status is 0 and fails it for any other status.
 */
package com.meizu.smarthome.manager.mesh.processor;

import com.espressif.blemesh.model.message.standard.CompositionDataGetMessage;
import com.meizu.smarthome.manager.mesh.processor.core.MessageProcessor;
import com.meizu.smarthome.util.LogUtil;

import java.util.concurrent.TimeUnit;

import rx.Observable;

public class CompositionDataProcessor extends MessageProcessor {
    private static final String TAG = "SM_CompositionDataProcessor";

    @Override
    public void onCompositionDataStatus(int status, int page) {
        LogUtil.i(TAG, "Get composition data status is " + status);
        if (status == 0) {
            executeNextProcessor();
        } else {
            executeFailed();
        }

    }

    @Override
    public void sendMessage() {
        LogUtil.i(TAG, "Request to get CompositionData");
        CompositionDataGetMessage message = new CompositionDataGetMessage(node, 0);
        // interval(0, 300 ms).take(3) emits at 0, 300 and 600 ms, so the request is posted three
        // times unless sub is unsubscribed first.
        sub = Observable.interval(0, 300L, TimeUnit.MILLISECONDS)
                .take(3)
                .subscribe(aLong -> postMessage(message));
    }


}
