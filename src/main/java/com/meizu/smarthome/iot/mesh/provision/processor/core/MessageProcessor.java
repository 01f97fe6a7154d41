/*
 * Runs one step of provisioning a mesh node, as one link in a singly linked chain of processors
 * that share one messenger. execute makes the current link the receiver of messenger and
 * dispatcher callbacks, and then sendMessage starts its step. A subclass ends its step in one of
 * two ways: executeNextProcessor disposes it and executes the next link, while executeFailed stops
 * the chain. onFinish(true) comes from the last link's executeNextProcessor, and onFinish(false)
 * comes from executeFailed in any link.
 */
package com.meizu.smarthome.iot.mesh.provision.processor.core;

import com.espressif.blemesh.client.IMeshMessenger;
import com.espressif.blemesh.client.callback.MessageCallback;
import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.MeshMessage;
import com.espressif.blemesh.model.message.standard.proxyconfiguration.AddAddressesToFilterMessage;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.parser.CusMessageDispatcher;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IProvisionCallback;
import com.meizu.smarthome.iot.mesh.provision.data.MeshNode;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public abstract class MessageProcessor extends MessageCallback implements IProvisionCallback {

    protected App app;
    protected Node node;
    protected MeshNode meshNode;
    protected ProcessorConfig config;
    protected IMeshMessenger messenger;
    protected CusMessageDispatcher parser;
    protected OnProcessCallback processCallback;
    protected Subscription sub;

    /**
     * The following link, set only through Builder.addProcessor; it is null on the last processor,
     * which makes executeNextProcessor report success instead.
     */
    private MessageProcessor next;

    /**
     * Static, so it is shared by every processor of every chain; it lets only the first
     * onSetProxyFilterTypeSuccess after build post the filter addresses, and build resets it.
     */
    private static boolean hasSetProxyAddress;
    private static boolean hasSetProxyFilterType;

    public interface OnProcessCallback{
        void onFinish(boolean success);
    }

    private void next(MessageProcessor next){
        this.next = next;
    }

    private void setApp(App app){
        this.app = app;
    }

    private void setNode(Node node){
        this.node = node;
    }

    private void setMeshNode(MeshNode meshNode){
        this.meshNode = meshNode;
    }

    private void setConfig(ProcessorConfig config){
        this.config = config;
    }

    private void setMessenger(IMeshMessenger messenger){
        this.messenger = messenger;
    }

    private void setMessageParser(CusMessageDispatcher parser){
        this.parser = parser;
    }

    private void setProcessCallback(OnProcessCallback process){
        this.processCallback = process;
    }

    protected abstract void sendMessage();

    /**
     * Walks from this processor to the end of the chain, disposing each one; called on the head it
     * releases the whole chain, but on a later link it releases only that link and the ones after
     * it.
     */
    public void clear(){
        MessageProcessor pro = this;
        while (pro != null){
            pro.dispose();
            pro = pro.next;
        }
    }

    /**
     * Detaching the callback keeps a finished step from handling replies, because the next execute
     * installs its own callback only after this runs.
     */
    protected void dispose(){
        messenger.setMessageCallback(null);
        if(sub != null){
            sub.unsubscribe();
            sub = null;
        }
    }

    public void execute(){
        if (app == null || node == null || meshNode == null || messenger == null || config == null)
            throw new IllegalArgumentException(this.getClass().getSimpleName() + ": execute params error");

        // Both callbacks point at this processor before sendMessage, so a reply that arrives at
        // once is handled by the current step and not the previous one.
        messenger.setMessageCallback(this);
        parser.setCallback(this);
        sendMessage();
    }

    protected void executeFailed(){
        dispose();
        if(processCallback != null) processCallback.onFinish(false);
    }

    protected void executeNextProcessor(){
        dispose();
        if(next != null) next.execute();
        else if(processCallback != null) processCallback.onFinish(true);
    }

    protected ProcessorConfig getConfig(){
        return config;
    }

    @Override
    public void onSetProxyAddressSuccess() {
        sendMessage();
    }

    @Override
    public void onSetProxyFilterTypeSuccess() {
        // The flag is set before posting, so repeated filter type replies from this or any other
        // processor do not add the addresses again.
        if(messenger != null && !hasSetProxyAddress){
            hasSetProxyAddress = true;
            // addresses 0x0001 and 0xFFFF in little-endian form
            List<byte[]> addresses = new ArrayList<>();
            addresses.add(MeshUtils.addressLongToLittleEndianBytes(1L));
            addresses.add(MeshUtils.addressLongToLittleEndianBytes(65535L));
            messenger.addAddressesToFilter(new AddAddressesToFilterMessage(node, addresses));
        }
    }

    protected void postMessage(MeshMessage msg){
        // Every posted message carries the chain's app and node; with no messenger, the message is
        // dropped without an error.
        if(messenger != null) {
            msg.setApp(app);
            msg.setNode(node);
            messenger.postMessage(msg);
        }
    }

    public static class Builder{
        private MessageProcessor head;
        private MessageProcessor tail;

        private App app;
        private Node node;
        private MeshNode meshNode;
        private ProcessorConfig config;
        private IMeshMessenger messenger;
        private CusMessageDispatcher parser;
        private OnProcessCallback processCallback;

        public Builder addApp(App app){
            this.app = app;
            return this;
        }

        public Builder addNode(Node node){
            this.node = node;
            return this;
        }

        public Builder addMeshNode(MeshNode node){
            this.meshNode = node;
            return this;
        }

        public Builder addConfig(ProcessorConfig config){
            this.config = config;
            return this;
        }

        public Builder addMessenger(IMeshMessenger messenger){
            this.messenger = messenger;
            return this;
        }

        public Builder addMessageParser(CusMessageDispatcher parser){
            this.parser = parser;
            return this;
        }

        public Builder addProcessCallback(OnProcessCallback process){
            this.processCallback = process;
            return this;
        }

        /**
         * Appends processors in call order, and the first call sets both head and tail; adding the
         * same instance twice links it to itself, and build's walk would then never end.
         */
        public Builder addProcessor(MessageProcessor processor){
            if(head == null){
                tail = processor;
                head = tail;
            } else {
                tail.next(processor);
                tail = processor;
            }
            return this;
        }

        /**
         * Copies the collected dependencies into every linked processor and returns the head, or
         * null if no processor was added; values that were never set stay null, so execute throws
         * for the required ones.
         */
        public MessageProcessor build(){
            MessageProcessor pro = head;
            while (pro != null){
                pro.setApp(app);
                pro.setNode(node);
                pro.setMeshNode(meshNode);
                pro.setConfig(config);
                pro.setMessenger(messenger);
                pro.setMessageParser(parser);
                pro.setProcessCallback(processCallback);
                pro = pro.next;
            }
            hasSetProxyAddress = false;
            hasSetProxyFilterType = false;
            return head;
        }
    }
}
