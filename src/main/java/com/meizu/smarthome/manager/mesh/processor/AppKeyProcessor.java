/*
 * Adds the configured app key to the node as one step of the processor chain. sendMessage posts an
 * AppKeyAddMessage built from the app's key and index and the messenger network's key index, and
 * onAppKeyStatus advances the chain on status 0 or fails it otherwise.
 */
package com.meizu.smarthome.manager.mesh.processor;

import com.espressif.blemesh.model.message.standard.AppKeyAddMessage;
import com.meizu.smarthome.manager.mesh.processor.core.MessageProcessor;
import com.meizu.smarthome.util.LogUtil;

import java.util.concurrent.TimeUnit;

import rx.Observable;

public class AppKeyProcessor extends MessageProcessor {
    private static final String TAG = "SM_AppKeyProcessor";

    @Override
    public void onAppKeyStatus(int status, long netKeyIndex, long appKeyIndex) {
        LogUtil.i(TAG, "Add App key status is " + status);
        if (status == 0) {
            executeNextProcessor();
        } else {
            executeFailed();
        }
    }

    @Override
    public void sendMessage() {
        LogUtil.i(TAG, "Request to add AppKey");
        AppKeyAddMessage message = new AppKeyAddMessage(node, app.getAppKey(), app.getKeyIndex(), messenger.getNetwork().getKeyIndex());
        // The same message is posted at 0, 300 and 600 ms, three sends in all, and the
        // subscription is kept in sub.
        sub = Observable.interval(0, 300L, TimeUnit.MILLISECONDS)
                .take(3)
                .subscribe(aLong -> postMessage(message));
    }
}
