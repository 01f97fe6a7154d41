/*
 * Provisioning step that assigns the node its group address from MeshNode. It runs only when
 * DevicePropManager reports group-address support for the node's IoT name; otherwise it skips on.
 * The set message is posted three times, and onGetGroupAddressStatus advances on status 0 and
 * calls executeFailed on any other status.
 */
package com.meizu.smarthome.iot.mesh.provision.processor;

import com.meizu.smarthome.device.DevicePropManager;
import com.meizu.smarthome.iot.mesh.connect.message.WelnoNexGroupSetMessage;
import com.meizu.smarthome.iot.mesh.provision.processor.core.MessageProcessor;
import com.meizu.smarthome.util.LogUtil;

import java.util.concurrent.TimeUnit;

import rx.Observable;

/**
 * Set the group address of each mesh node.
 */
public class GroupAddressProcessor extends MessageProcessor {

    private static final String TAG = "IOT_GroupAddressProcessor";

    @Override
    public void onGetGroupAddressStatus(int status) {
        LogUtil.i(TAG, "Get groupAddress status: " + status);
        if (status == 0) {
            executeNextProcessor();
        } else {
            executeFailed();
        }
    }

    @Override
    public void sendMessage() {
        if (!DevicePropManager.isSupportGroupAddress(meshNode.getIotName())) {
            LogUtil.i(TAG, "skip.");
            executeNextProcessor();
            return;
        }
        LogUtil.i(TAG, "Request to add group address : " + meshNode.getGroupAddress());
        WelnoNexGroupSetMessage meshMessage =
                new WelnoNexGroupSetMessage(app, node, meshNode.getGroupAddress());
        final int times = 3;
        // interval(0, 300) with take(3) posts at 0, 300 and 600 ms.
        sub = Observable.interval(0, 300L, TimeUnit.MILLISECONDS)
                .take(times)
                .subscribe(aLong -> postMessage(meshMessage));
    }
}
