/*
 * Subscribes the node to a group address fixed at construction and checks the address the node
 * reports back. sendMessage posts the subscription-add message three times, 300 ms apart, and the
 * reply callback decides whether the chain moves on or fails.
 */
package com.meizu.smarthome.manager.mesh.processor;

import com.espressif.blemesh.model.message.custom.welnonex.WelnoNexSubscriptionAddMessage;
import com.meizu.smarthome.manager.mesh.processor.core.MessageProcessor;
import com.meizu.smarthome.util.LogUtil;

import java.util.concurrent.TimeUnit;

import rx.Observable;

public class GroupAddressProcessor extends MessageProcessor {

    private static final String TAG = "SM_GroupAddressProcessor";

    private final int mGroupAddress;

    public GroupAddressProcessor(int groupAddress) {
        this.mGroupAddress = groupAddress;
    }

    @Override
    public void onGetGroupAddressStatus(int groupAddress) {
        LogUtil.i(TAG, "Get groupAddress is " + groupAddress);
        // Success is judged by equality with the requested address, not by a status code: a
        // request for 49153 that gets back any other value fails the chain.
        if (groupAddress == mGroupAddress) {
            executeNextProcessor();
        } else {
            executeFailed();
        }
    }

    @Override
    public void sendMessage() {
        LogUtil.i(TAG, "Request to add group address : " + mGroupAddress);
        WelnoNexSubscriptionAddMessage message = new WelnoNexSubscriptionAddMessage(app, node, mGroupAddress);
        sub = Observable.interval(0, 300L, TimeUnit.MILLISECONDS)
                .take(3)
                .subscribe(aLong -> postMessage(message));
    }


}
