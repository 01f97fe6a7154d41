/*
 * Asks a mesh node for the gateways it can see, gathers the distinct replies and, after a short
 * wait, publishes them so one can be chosen. sendMessage decides whether to search at all, posts
 * the query and starts a 1.5-second timer; onGetGatewayNotification fills gatewayInfoList
 * meanwhile. When the timer fires, a copy of the list goes out on "search_gateway_result"; a later
 * "choose_gateway" event stores the chosen gateway in the processor config and advances to the
 * next processor. dispose removes that observer.
 */
package com.meizu.smarthome.iot.mesh.provision.processor;

import androidx.lifecycle.Observer;

import com.espressif.blemesh.model.message.MeshMessage;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.iot.mesh.connect.data.GatewayInfo;
import com.meizu.smarthome.iot.mesh.connect.message.WelnoNexGatewayInfoMessage;
import com.meizu.smarthome.iot.mesh.provision.event.ChooseGatewayEvent;
import com.meizu.smarthome.iot.mesh.provision.event.SearchGatewayResultEvent;
import com.meizu.smarthome.iot.mesh.provision.processor.core.MessageProcessor;
import com.meizu.smarthome.iot.mesh.provision.processor.core.ProcessorConfig;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;

public class SearchGatewayProcessor extends MessageProcessor {
    private static final String TAG = "IOT_SearchGatewayProcessor";
    private final LivedRef<SearchGatewayProcessor> mLivedRef = new LivedRef<>(this);

    /**
     * Duplicates are filtered with contains, so equality of GatewayInfo decides what counts as the
     * same gateway.
     */
    private final List<GatewayInfo> gatewayInfoList = new ArrayList<>();

    /**
     * False when no config is set, so a Wi-Fi node without a config never searches.
     */
    private boolean checkFeature() {
        ProcessorConfig config = getConfig();
        return config != null && config.canConfigGateway();
    }

    @Override
    public void dispose() {
        super.dispose();
        mLivedRef.clear();
        if (observer != null) {
            LiveEventBus.get("choose_gateway", ChooseGatewayEvent.class).removeObserver(observer);
            observer = null;
        }
    }

    @Override
    public void onGetGatewayNotification(GatewayInfo gatewayInfo) {
        if (!gatewayInfoList.contains(gatewayInfo)) {
            LogUtil.i(TAG, "found new gateway: " + gatewayInfo.getMac());
            gatewayInfoList.add(gatewayInfo);
        }
    }

    private Observer<ChooseGatewayEvent> observer = event -> {
        getConfig().setGatewayInfo(event.gatewayInfo);
        executeNextProcessor();
    };

    @Override
    public void sendMessage() {
        // The stored setting defaults to true, so search is only turned off when explicitly saved
        // as false.
        if (!KvUtil.decodeBoolean("allow_mesh_gateway", true)) {
            executeNextProcessor();
            return;
        }
        boolean isSingleBleDevice = !meshNode.isWifiEnable();
        boolean isValidWifiDevice = meshNode.isWifiEnable() &&
                !meshNode.getIotName().equals("M2W1")
                && meshNode.isFeatureEnable()
                && checkFeature();
        // Search runs only when the node asks for gateway search and is either BLE-only or a Wi-Fi
        // node passing every check; e.g. a Wi-Fi node named "M2W1" skips.
        boolean skipSearch = !meshNode.isGatewaySearch || (!isSingleBleDevice && !isValidWifiDevice);
        LogUtil.i(TAG, "isSingleBleDevice = " + isSingleBleDevice
                + ", isValidWifiDevice = " + isValidWifiDevice
        );
        if (skipSearch) {
            LogUtil.i(TAG, "skip.");
            executeNextProcessor();
        } else {
            LogUtil.i(TAG, "Fetch Gateway Info");
            MeshMessage meshMessage = new WelnoNexGatewayInfoMessage(app, node);
            meshMessage.setPostCount(2);
            postMessage(meshMessage);
            sub = Observable.timer(1500, TimeUnit.MILLISECONDS).subscribe(aLong -> {
                // Copying keeps notifications that arrive after the timer from changing the list
                // already posted.
                ArrayList<GatewayInfo> arrayList = new ArrayList<>(gatewayInfoList);
                LogUtil.i(TAG, "found gateway size: " + arrayList.size());
                LiveEventBus.get("search_gateway_result").post(new SearchGatewayResultEvent(meshNode.isWifiEnable(), arrayList));
            });
            // The step advances only when a gateway is chosen; the result post alone does not
            // advance it.
            LiveEventBus.get("choose_gateway", ChooseGatewayEvent.class).observeForever(observer);
        }
    }
}
