/*
 * Provisioning step that registers a root node with the chosen gateway as a Matter bridged device.
 * It skips unless four conditions hold: a gateway exists, that gateway reports both Matter and
 * bridge support, the node has at least one MatterBridgeConfig, and the node is root. Otherwise it
 * posts the bridge message twice and arms a 10 second timer. The first status reply or the timer
 * moves on to the next processor, so this step never calls executeFailed.
 */
package com.meizu.smarthome.iot.mesh.provision.processor;

import com.meizu.smarthome.iot.mesh.connect.data.GatewayInfo;
import com.meizu.smarthome.iot.mesh.connect.message.matter.WelnoNexMatterBridgeMessage;
import com.meizu.smarthome.iot.mesh.provision.data.MatterBridgeConfig;
import com.meizu.smarthome.iot.mesh.provision.processor.core.MessageProcessor;
import com.meizu.smarthome.util.LogUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

/**
 * 配网后向 Matter 网关设置桥接信息
 */
public class MatterBridgeProcessor extends MessageProcessor {


    private static final String TAG = "IOT_MatterBridgeProcessor";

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
    public void onGetMatterStatus(int status) {
        // Any status advances, success or not; the timer is cancelled first so it cannot advance a
        // second time.
        if (mTimerSub != null) {
            mTimerSub.unsubscribe();
            mTimerSub = null;
        }
        executeNextProcessor();
    }


    @Override
    protected void sendMessage() {
        GatewayInfo gatewayInfo = getConfig().getGatewayInfo();
        if (gatewayInfo == null || !gatewayInfo.isMatterEnable() ||
                !gatewayInfo.isBridgeEnable() || meshNode.getMatterBridgeConfig().isEmpty() || !meshNode.isRoot) {
            LogUtil.i(TAG, "skip.");
            executeNextProcessor();
            return;
        }

        LogUtil.i(TAG, "setMatterInfo");
        // First post at 2000 ms and second at 5000 ms. The node fields are read inside the lambda,
        // so each send uses their values at that moment.
        sub = Observable.interval(2000, 3000, TimeUnit.MILLISECONDS).take(2).subscribe(
                aLong -> {
                    LogUtil.i(TAG, "set setMatterInfo Address: " + gatewayInfo.getAddress());
                    String bleMac = meshNode.getBleMac();
                    int productId = meshNode.getProductId();
                    int deviceType = meshNode.getDeviceType();
                    // The node's own unicast address serves as the sub-device ID.
                    long subDeviceId = node.getUnicastAddress();
                    String iotName = meshNode.getIotName();
                    String label = meshNode.getLabel();
                    boolean isGroup = meshNode.isGroup();
                    // The list MeshNode holds is passed by reference, including any entries added
                    // since sendMessage began.
                    List<MatterBridgeConfig> matterBridgeInfos = meshNode.getMatterBridgeConfig();

                    WelnoNexMatterBridgeMessage meshMessage =
                            new WelnoNexMatterBridgeMessage(app, node, gatewayInfo.getAddress(),
                                    bleMac, productId, deviceType, subDeviceId, iotName, label,
                                    isGroup, matterBridgeInfos);
                    postMessage(meshMessage);
                }
        );

        // Ten seconds leaves room for both sends, the last at 5000 ms, before advancing without
        // any reply.
        mTimerSub = Observable.timer(10000, TimeUnit.MILLISECONDS).subscribe(aLong -> {
            LogUtil.w(TAG, "matter setup timeout!");
            executeNextProcessor();
        });
    }
}
