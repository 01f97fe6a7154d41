/*
 * Runs mesh messages as a chain of steps, one after another, where each step is a MessageCallback
 * that registers itself on the shared messenger, sends its message and then moves on or fails. The
 * Builder links the steps into a singly linked list and gives each one the same app, node,
 * messenger and finish callback. Callers call build and then execute on the returned head.
 * Subclasses end their step with executeNextProcessor or executeFailed. onFinish then reports true
 * after the last step, or false at the first failure.
 */
package com.meizu.smarthome.manager.mesh.processor.core;

import com.espressif.blemesh.client.IMeshMessenger;
import com.espressif.blemesh.client.callback.MessageCallback;
import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.MeshMessage;

import rx.Subscription;

public abstract class MessageProcessor extends MessageCallback {
    protected App app;
    protected Node node;
    protected IMeshMessenger messenger;

    /**
     * Following step in the chain; null on the last step, which makes executeNextProcessor report
     * success.
     */
    private MessageProcessor next;

    protected OnProcessCallback processCallback;

    /**
     * Subscription a subclass may hold; dispose unsubscribes it and sets it to null.
     */
    protected Subscription sub;

    public static class Builder {

        private MessageProcessor head;
        private MessageProcessor tail;
        private App app;
        private Node node;
        private IMeshMessenger messenger;
        private OnProcessCallback processCallback;

        public Builder addProcessor(MessageProcessor processor) {
            if (head == null) {
                head = tail = processor;
            } else {
                tail.next(processor);
                tail = processor;
            }
            return this;
        }

        public Builder addApp(App app) {
            this.app = app;
            return this;
        }

        public Builder addNode(Node node) {
            this.node = node;
            return this;
        }

        public Builder addMessenger(IMeshMessenger messenger) {
            this.messenger = messenger;
            return this;
        }

        public Builder addProcessCallback(OnProcessCallback callback) {
            this.processCallback = callback;
            return this;
        }

        /**
         * Settings are copied to every step here, so add calls may come in any order; returns null
         * if no processor was added.
         */
        public MessageProcessor build() {
            for (MessageProcessor processor = head; processor != null; processor = processor.next) {
                processor.setApp(app);
                processor.setNode(node);
                processor.setMessenger(messenger);
                processor.setProcessCallback(processCallback);
            }
            return head;
        }
    }

    private void next(MessageProcessor processor) {
        next = processor;
    }

    private void setApp(App app) {
        this.app = app;
    }

    private void setNode(Node node) {
        this.node = node;
    }

    private void setMessenger(IMeshMessenger messenger) {
        this.messenger = messenger;
    }

    private void setProcessCallback(OnProcessCallback callback) {
        processCallback = callback;
    }


    protected abstract void sendMessage();

    /**
     * Walks only from this step onward, so call it on the head to release the whole chain.
     */
    public void clear() {
        MessageProcessor processor = this;
        while (processor != null) {
            processor.dispose();
            processor = processor.next;
        }
    }

    /**
     * Detaches this step from the messenger so later replies no longer reach it.
     */
    protected void dispose() {
        messenger.setMessageCallback(null);
        if (sub != null) {
            sub.unsubscribe();
            sub = null;
        }
    }

    public void execute() {
        // The finish callback is optional; the other three are required.
        if (app == null || node == null || messenger == null) {
            throw new IllegalArgumentException(this.getClass().getSimpleName()
                    + ": execute params error");
        }
        // Registered before sending so that any reply to this step's message is delivered to it.
        messenger.setMessageCallback(this);
        sendMessage();
    }

    protected void executeFailed() {
        dispose();
        if (processCallback != null) {
            processCallback.onFinish(false);
        }
    }

    protected void executeNextProcessor() {
        // Must run before next.execute, otherwise clearing the callback would undo the next step's
        // registration.
        dispose();
        if (next != null) {
            next.execute();
        } else {
            if (processCallback != null) {
                processCallback.onFinish(true);
            }
        }
    }

    protected void postMessage(MeshMessage message) {
        if (messenger != null) {
            messenger.postMessage(message);
        }
    }

    public interface OnProcessCallback {
        void onFinish(boolean success);
    }
}
