/*
 * Provisioning step that may make a node the root of its group, sending a root-node set message
 * that carries the node's relay list. It skips unless three conditions hold: the device type is
 * one of four listed values, the group-root check passes, and the node is marked root. A status
 * reply advances on 0 and fails on any other value. A 1500 ms timer advances anyway if no reply
 * comes.
 */
package com.meizu.smarthome.iot.mesh.provision.processor;

import com.meizu.smarthome.iot.mesh.connect.message.WelnoNexSetMeshRootNodeMessage;
import com.meizu.smarthome.iot.mesh.provision.processor.core.MessageProcessor;
import com.meizu.smarthome.iot.mesh.provision.processor.core.ProcessorConfig;
import com.meizu.smarthome.util.LogUtil;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

/**
 * 分组节点配网后，自动设置分组节点为分组root
 */
public class GroupRootNodeProcessor extends MessageProcessor {

    private static final String TAG = "IOT_GroupRootNodeProcessor";

    private Subscription mTimerSub;

    @Override
    protected void dispose() {
        // Cancels the timeout before base disposal so it cannot advance a disposed step.
        if (mTimerSub != null) {
            mTimerSub.unsubscribe();
            mTimerSub = null;
        }
        super.dispose();
    }

    @Override
    public void onSetRootNodeStatus(int status) {
        LogUtil.i(TAG, "Set mesh group root node status is " + status);
        // Cancelling the timer first stops the timeout from advancing a second time after this
        // reply.
        if (mTimerSub != null) {
            mTimerSub.unsubscribe();
            mTimerSub = null;
        }
        if (status == 0) {
            executeNextProcessor();
        } else {
            executeFailed();
        }
    }


    @Override
    protected void sendMessage() {
        ProcessorConfig config = getConfig();

        // only these device types can act as a group root
        boolean isRouterDevice = false;
        int deviceType = meshNode.getDeviceType();
        if (deviceType == 1
                || deviceType == 5
                || deviceType == 4
                || deviceType == 9) {
            isRouterDevice = true;
        }

        // Nodes without Wi-Fi pass by default. A Wi-Fi node passes only if it also reports
        // features enabled and config.canSetGroupRoot() is true, and a null config counts as
        // false. Example: Wi-Fi on with features off stays false, so the step skips.
        boolean canSetGroupRoot = !meshNode.isWifiEnable();
        if (meshNode.isWifiEnable() && meshNode.isFeatureEnable()) {
            canSetGroupRoot = config != null && config.canSetGroupRoot();
        }

        if (!isRouterDevice || !canSetGroupRoot || !meshNode.isRoot) {
            LogUtil.i(TAG, "skip.");
            executeNextProcessor();
            return;
        }


        LogUtil.i(TAG, "Request to set group node");
        WelnoNexSetMeshRootNodeMessage meshRootNodeMessage = new WelnoNexSetMeshRootNodeMessage(app, node, true, meshNode.getRelayNodes());
        sub = Observable.timer(300, TimeUnit.MILLISECONDS).subscribe(aLong -> postMessage(meshRootNodeMessage));
        // Counts 1500 ms from sendMessage, 1200 ms after the send, and advances instead of
        // failing, so a node that never replies does not halt the chain.
        mTimerSub = Observable.timer(1500, TimeUnit.MILLISECONDS).subscribe(aLong -> {
            LogUtil.w(TAG, "set mesh group root node timeout!");
            executeNextProcessor();
        });

    }
}
