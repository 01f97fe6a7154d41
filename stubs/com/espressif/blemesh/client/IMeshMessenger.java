// Stand-in for com.espressif.blemesh.client.IMeshMessenger of the Espressif BLE-mesh library: sends mesh
// messages to a connected proxy node and reports decoded replies to the message callback.
package com.espressif.blemesh.client;

import com.espressif.blemesh.client.callback.MessageCallback;
import com.espressif.blemesh.model.Network;
import com.espressif.blemesh.model.message.MeshMessage;
import com.espressif.blemesh.model.message.standard.AppKeyAddMessage;
import com.espressif.blemesh.model.message.standard.CompositionDataGetMessage;
import com.espressif.blemesh.model.message.standard.ModelAppBindMessage;
import com.espressif.blemesh.model.message.standard.ModelSubscriptionAddMessage;
import com.espressif.blemesh.model.message.standard.proxyconfiguration.AddAddressesToFilterMessage;

public interface IMeshMessenger {

    void setNetwork(Network network);

    Network getNetwork();

    void setMessageCallback(MessageCallback callback);

    /** Sends the message message.getPostCount() times. */
    void postMessage(MeshMessage message);

    void addAddressesToFilter(AddAddressesToFilterMessage message);

    void appKeyAdd(AppKeyAddMessage message);

    void compositionDataGet(CompositionDataGetMessage message);

    void modelAppBind(ModelAppBindMessage message);

    void modelSubscriptionAdd(ModelSubscriptionAddMessage message);
}
