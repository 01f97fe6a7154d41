/*
 * Lets the user pick a mesh gateway for the node and confirms the choice. sendMessage asks the
 * node for gateway info and collects notifications for two seconds. It then publishes the list on
 * the search_gateway bus, or skips ahead when none arrived. A ChooseGatewayEvent on choose_gateway
 * records the chosen address and sends the set message, and the status reply must echo that
 * address for the chain to advance.
 */
package com.meizu.smarthome.manager.mesh.processor;

import androidx.lifecycle.Observer;

import com.espressif.blemesh.bean.GatewayInfo;
import com.espressif.blemesh.model.message.MeshMessage;
import com.espressif.blemesh.model.message.custom.welnonex.WelnoNexGatewayInfoMessage;
import com.espressif.blemesh.model.message.custom.welnonex.WelnoNexGatewaySetMessage;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.DebugActivity;
import com.meizu.smarthome.bean.event.ChooseGatewayEvent;
import com.meizu.smarthome.bean.event.SearchGatewayEvent;
import com.meizu.smarthome.manager.mesh.processor.core.MessageProcessor;
import com.meizu.smarthome.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;

public class SearchAndSetGatewayProcessor extends MessageProcessor {

    private static final String TAG = "SM_SearchGatewayProcessor";
    /**
     * Holds the address picked through the choose_gateway event; it stays 0 until an event
     * arrives, so a status reply before that is compared against 0.
     */
    private long gatewayAddress;

    /**
     * Sent together with the chosen gateway address in the set message.
     */
    private final long mDestAddress;

    private final List<GatewayInfo> gatewayInfoList = new ArrayList<>();

    public SearchAndSetGatewayProcessor(long destAddress) {
        this.mDestAddress = destAddress;
    }

    @Override
    public void dispose() {
        super.dispose();
        if (observer != null) {
            LiveEventBus.get("choose_gateway").removeObserver(observer);
            observer = null;
        }
    }

    @Override
    public void onGetGatewayNotification(GatewayInfo info) {
        // Skips entries equal to one already stored, so repeated notifications do not list a
        // gateway twice.
        if (!gatewayInfoList.contains(info)) {
            gatewayInfoList.add(info);
        }
    }

    @Override
    public void onGetGatewayStatus(long gatewayAddress) {
        if (this.gatewayAddress == gatewayAddress) {
            executeNextProcessor();
        } else {
            executeFailed();
        }
    }

    private Observer<Object> observer = new Observer<Object>() {
        @Override
        public void onChanged(Object event) {
            if (event instanceof ChooseGatewayEvent) {
                ChooseGatewayEvent chooseGatewayEvent = (ChooseGatewayEvent) event;
                gatewayAddress = chooseGatewayEvent.gatewayAddress;
                setGateway(gatewayAddress);
            }
        }
    };

    @Override
    public void sendMessage() {
        // When the debug flag disallows mesh gateways, the whole step is skipped and the chain
        // advances at once.
        if (!DebugActivity.allowMeshGateway()) {
            executeNextProcessor();
            return;
        }
        LogUtil.i(TAG, "Fetch Gateway Info");
        MeshMessage message = new WelnoNexGatewayInfoMessage(this.app, node);
        message.setPostCount(2);
        postMessage(message);
        sub = Observable.timer(2000, TimeUnit.MILLISECONDS).subscribe(x -> {
            // Copies the list before publishing, so later notifications do not change what
            // subscribers received.
            List<GatewayInfo> gatewayInfos = new ArrayList<>(gatewayInfoList);
            if (gatewayInfos.size() > 0) {
                LiveEventBus.get("search_gateway").post(new SearchGatewayEvent(gatewayInfos));
            } else {
                // With no gateway found, the step counts as done instead of failing.
                executeNextProcessor();
            }
        });
        // Registered after the timer is set up; dispose() removes it.
        LiveEventBus.get("choose_gateway").observeForever(observer);
    }

    public void setGateway(long gatewayAddress) {
        LogUtil.i(TAG, "set Gateway Address: " + gatewayAddress);
        postMessage(new WelnoNexGatewaySetMessage(this.app, node, gatewayAddress, mDestAddress));
    }

}
