/*
 * Provisioning step that queries a node's feature flags and records in the ProcessorConfig whether
 * the node may be configured for a gateway and may be set as group root. sendMessage skips
 * straight on when the device reports features disabled. Otherwise it posts a feature query after
 * 300 ms and arms a 1200 ms timeout. Whichever comes first, the reply in onGetFeature or the
 * timeout passing null, goes through handlerGetFeature. That method runs once and advances with
 * executeNextProcessor, never executeFailed.
 */
package com.meizu.smarthome.iot.mesh.provision.processor;

import androidx.annotation.Nullable;

import com.meizu.smarthome.iot.mesh.connect.data.FeatureInfo;
import com.meizu.smarthome.iot.mesh.connect.message.WelnoNexFeatureMessage;
import com.meizu.smarthome.iot.mesh.provision.processor.core.MessageProcessor;
import com.meizu.smarthome.iot.mesh.provision.processor.core.ProcessorConfig;
import com.meizu.smarthome.util.LogUtil;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

/**
 * 配网后主动去获取节点的特征值。
 */
public class FeatureProcessor extends MessageProcessor {
    private static final String TAG = "IOT_FeatureProcessor";
    private Subscription mTimeoutSub;
    /**
     * Guard against handling twice, for example a reply that arrives after the timeout has already
     * fired.
     */
    private boolean mHasHandlerFeature;

    private void cancelTimeoutSub() {
        if (mTimeoutSub != null) {
            mTimeoutSub.unsubscribe();
            mTimeoutSub = null;
        }
    }

    private void handlerGetFeature(@Nullable FeatureInfo featureInfo) {
        if (mHasHandlerFeature) {
            return;
        }
        mHasHandlerFeature = true;
        cancelTimeoutSub();
        ProcessorConfig config = getConfig();
        if (config != null) {
            // Needs gateway, BLE and group support together, and Wi-Fi only when the node is root.
            // Example: a non-root node with Wi-Fi off and the other three flags on gives true.
            boolean canConfigGateway = featureInfo != null
                    && featureInfo.isGatewayEnable()
                    && featureInfo.isBleEnable()
                    && featureInfo.isSupportGroup()
                    && (featureInfo.isWifiEnable() || !meshNode.isRoot);
            // A null feature info, as passed by the timeout, makes both flags false.
            boolean canSetGroupRoot = featureInfo != null && featureInfo.isSupportGroup();
            LogUtil.i(TAG, meshNode.getBleMac() + ": canConfigGateway=" + canConfigGateway + ", canSetGroupRoot=" + canSetGroupRoot);
            config.addFeatureForGateway(canConfigGateway);
            config.addFeatureForGroupRoot(canSetGroupRoot);
        }
        // Runs even when config is null, so the chain continues with no features recorded.
        executeNextProcessor();
    }

    @Override
    protected void dispose() {
        super.dispose();
        // Also cancels the timeout, so it cannot call handlerGetFeature after disposal.
        cancelTimeoutSub();
    }

    @Override
    public void onGetFeature(FeatureInfo featureInfo) {
        LogUtil.i(TAG, meshNode.getBleMac() + " onGetFeature: " + (featureInfo == null ? "null" : featureInfo));
        handlerGetFeature(featureInfo);
    }

    @Override
    protected void sendMessage() {
        if (!meshNode.isFeatureEnable()) {
            LogUtil.i(TAG, "skip.");
            executeNextProcessor();
            return;
        }
        sub = Observable.timer(300, TimeUnit.MILLISECONDS).subscribe(
                aLong -> {
                    LogUtil.i(TAG, "try to get feature: " + meshNode.getBleMac());
                    postMessage(new WelnoNexFeatureMessage(app, node));
                }
        );

        // Counts 1200 ms from sendMessage, which is 900 ms after the query is posted.
        mTimeoutSub = Observable.timer(1200, TimeUnit.MILLISECONDS).subscribe(aLong -> {
            LogUtil.i(TAG, "get feature timeout: " + meshNode.getBleMac());
            handlerGetFeature(null);
        });
    }
}
