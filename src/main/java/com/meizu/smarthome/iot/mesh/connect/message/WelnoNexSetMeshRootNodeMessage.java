/*
 * Builds a user property set for property 0x33 that turns the root role on or off and may also
 * list relay node addresses.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;

import java.util.List;

public class WelnoNexSetMeshRootNodeMessage extends WelnoNexUserPropSetMessage {
    public static final int VALUE = 1;

    private final boolean enableRoot;
    private final List<Long> relayNodes;

    /**
     * Sets the target directly with setDstAddress. The other constructor passes App and Node to
     * the base instead.
     */
    public WelnoNexSetMeshRootNodeMessage(long dstAddr, boolean enable, List<Long> relayNodes) {
        setDstAddress(dstAddr);
        this.enableRoot = enable;
        this.relayNodes = relayNodes;
    }

    @Override
    public byte[] getParameters() {
        byte[] bytelen = MeshUtils.longToLittleEndianBytes(0x33, 2);
        byte[] byteValue = MeshUtils.longToBigEndianBytes(enableRoot ? VALUE : 0, 1);
        // The default body is just the enable byte. It is used when the address list yields no
        // bytes.
        byte[][] dataByteArray = {byteValue};

        // When longListToBigEndianBytes returns non-null, the body becomes the enable byte, a
        // one-byte count from relayNodes.size(), then each address in two big-endian bytes.
        byte[] nodesBytes = DataUtil.longListToBigEndianBytes(relayNodes, 2);
        if (nodesBytes != null) {
            byte[] lenBytes = MeshUtils.longToLittleEndianBytes(relayNodes.size(), 1);
            byte[][] relatNodesTmp = {byteValue, lenBytes, nodesBytes};
            dataByteArray = relatNodesTmp;
        }

        byte[] end = MeshUtils.longToBigEndianBytes(0, 1);

        // Enabled with relay nodes 0x0002 and 0x0005 gives 33 00 01 02 00 02 00 05 00. Disabled
        // with nodesBytes null gives 33 00 00 00.
        return DataUtil.mergeBytes(bytelen, DataUtil.mergeBytes(dataByteArray), end);
    }

    public WelnoNexSetMeshRootNodeMessage(App app, Node node, boolean enable, List<Long> relayNodes) {
        super(app, node);
        this.enableRoot = enable;
        this.relayNodes = relayNodes;
    }
}
