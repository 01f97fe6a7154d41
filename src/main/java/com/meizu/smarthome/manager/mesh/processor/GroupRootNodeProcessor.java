/*
 * Sends the node a list of relay node addresses as its root-node setting, posting the message
 * three times, 300 ms apart. The chain advances when the reply status is 0 and fails for any other
 * status.
 */
package com.meizu.smarthome.manager.mesh.processor;

import com.espressif.blemesh.model.message.custom.welnonex.WelnoNexSetMeshRootNodeMessage;
import com.meizu.smarthome.manager.mesh.processor.core.MessageProcessor;
import com.meizu.smarthome.util.LogUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;

public class GroupRootNodeProcessor extends MessageProcessor {

    private static final String TAG = "SM_GroupRootNodeProcessor";

    /**
     * Kept by reference from the constructor, so changes the caller makes before sendMessage runs
     * are seen when the message is built.
     */
    private final List<Long> relayNodes;

    public GroupRootNodeProcessor(List<Long> relayNodes) {
        this.relayNodes = relayNodes;
    }

    @Override
    public void onSetRootNodeStatus(int status) {
        LogUtil.i(TAG, "Set mesh group root node status is " + status);
        if (status == 0) {
            executeNextProcessor();
        } else {
            executeFailed();
        }
    }

    @Override
    protected void sendMessage(){
        LogUtil.i(TAG, "Request to set group node");
        WelnoNexSetMeshRootNodeMessage message = new WelnoNexSetMeshRootNodeMessage(app,node,relayNodes);
        // Three posts at 0, 300 and 600 ms; only the status reply decides the outcome.
        sub = Observable.interval(0, 300L, TimeUnit.MILLISECONDS)
                .take(3)
                .subscribe(aLong -> postMessage(message));
    }
}
