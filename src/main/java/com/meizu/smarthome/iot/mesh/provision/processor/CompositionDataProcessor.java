/*
 * Provisioning step that requests page 0 of a node's composition data, posting the same
 * CompositionDataGetMessage twice. onCompositionDataStatus advances on status 0 and calls
 * executeFailed on any other status.
 */
package com.meizu.smarthome.iot.mesh.provision.processor;

import com.espressif.blemesh.model.message.standard.CompositionDataGetMessage;
import com.meizu.smarthome.iot.mesh.provision.processor.core.MessageProcessor;
import com.meizu.smarthome.util.LogUtil;

import java.util.concurrent.TimeUnit;

import rx.Observable;

/**
 * Request composition data of each mesh node.
 */
public class CompositionDataProcessor extends MessageProcessor {

    private static final String TAG = "IOT_CompositionDataProcessor";


    @Override
    public void onCompositionDataStatus(int status, int page) {
        LogUtil.i(TAG, "Get composition data status is " + status);
        if (status == 0) {
            //get the composition data finish prov.
            executeNextProcessor();
        } else {
            executeFailed();
        }
    }

    @Override
    public void sendMessage() {
        LogUtil.i(TAG, "Request to get CompositionData");
        // Only page 0 is requested; the same message object is reused for both posts.
        CompositionDataGetMessage meshMessage =
                new CompositionDataGetMessage(node, 0);
        final int times = 2;
        // With interval(0, 1500) and take(2), posts go out only at 0 ms and 1500 ms.
        sub = Observable.interval(0, 1500L, TimeUnit.MILLISECONDS)
                .take(times)
                .subscribe(aLong -> postMessage(meshMessage));
    }
}
