/*
 * Provisioning step that asks a node to add the application key. sendMessage builds one
 * AppKeyAddMessage from the node, the app key, its index and the network key index, then posts it
 * up to five times. onAppKeyStatus calls executeNextProcessor on status 0 and executeFailed on any
 * other status.
 */
package com.meizu.smarthome.iot.mesh.provision.processor;

import com.espressif.blemesh.model.message.standard.AppKeyAddMessage;
import com.meizu.smarthome.iot.mesh.provision.processor.core.MessageProcessor;
import com.meizu.smarthome.util.LogUtil;

import java.util.concurrent.TimeUnit;

import rx.Observable;

/**
 * Request app key context to be added to each mesh node.
 */
public class AppKeyProcessor extends MessageProcessor {

    private static final String TAG = "IOT_AppKeyProcessor";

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
        AppKeyAddMessage meshMessage = new AppKeyAddMessage(
                node,
                app.getAppKey(),
                app.getKeyIndex(),
                messenger.getNetwork().getKeyIndex()
        );
        final int times = 5;
        // interval emits at 0 ms and then every 1500 ms, and take(5) ends after the fifth post at
        // 6000 ms. The status handler here does not cancel sub, so the posts run on after a status
        // arrives.
        sub = Observable.interval(0, 1500L, TimeUnit.MILLISECONDS)
                .take(times)
                .subscribe(aLong -> postMessage(meshMessage));
    }
}
