/*
 * Provisioning step that tells a node which gateway address to use, taking the gateway from the
 * shared ProcessorConfig. With no gateway set it skips to the next processor. Otherwise it posts
 * one set message after 300 ms, then advances on status 0 and calls executeFailed on any other
 * status.
 */
package com.meizu.smarthome.iot.mesh.provision.processor;

import com.meizu.smarthome.iot.mesh.connect.data.GatewayInfo;
import com.meizu.smarthome.iot.mesh.connect.message.WelnoNexGatewaySetMessage;
import com.meizu.smarthome.iot.mesh.provision.processor.core.MessageProcessor;
import com.meizu.smarthome.util.LogUtil;

import java.util.concurrent.TimeUnit;

import rx.Observable;

/**
 * 配网后配置节点的gateway params
 */
public class GatewayConfigProcessor extends MessageProcessor {


    private static final String TAG = "IOT_GatewayConfigProcessor";

    @Override
    public void onGetGatewayStatus(int status) {
        if (status == 0) {
            executeNextProcessor();
        } else {
            executeFailed();
        }
    }


    @Override
    public void sendMessage() {
        GatewayInfo gatewayInfo = getConfig().getGatewayInfo();
        if (gatewayInfo == null) {
            LogUtil.i(TAG, "skip.");
            executeNextProcessor();
            return;
        }
        long gateway = gatewayInfo.getAddress();
        // A group node is identified by its group address, and any other node by its unicast
        // address.
        long setId = meshNode.isGroup() ? meshNode.getGroupAddress() : node.getUnicastAddress();
        LogUtil.i(TAG, "config gateway address : " + gateway);
        WelnoNexGatewaySetMessage message = new WelnoNexGatewaySetMessage(app, node, gateway, setId);
        // Sent once, and this step arms no resend or timeout of its own, so progress depends on
        // onGetGatewayStatus.
        sub = Observable.timer(300, TimeUnit.MILLISECONDS).subscribe(aLong -> postMessage(message));
    }
}
