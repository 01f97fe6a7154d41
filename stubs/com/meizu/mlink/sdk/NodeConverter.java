// Stand-in for com.meizu.mlink.sdk.NodeConverter of the MLink library: NodeApi.getRemoteNodes passes each
// remote MLinkDevice to it, and it adds the device (an MLinkDevice is a Node) to the result list.
package com.meizu.mlink.sdk;

import java.util.List;
import java.util.function.Consumer;

public final class NodeConverter implements Consumer<MLinkDevice> {
    private final MLinkApiBase api;
    private final List<Node> result;

    public NodeConverter(MLinkApiBase api, List<Node> result) {
        this.api = api;
        this.result = result;
    }

    @Override
    public void accept(MLinkDevice device) {
        if (device != null) {
            result.add(device);
        }
    }
}
