/*
 * Sets the mesh root with id 0x0033 and value byte 1, optionally followed by a relay list, and
 * ends with a 0 result byte.
 */
package com.espressif.blemesh.model.message.custom.welnonex;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropSetMessage;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

import java.util.List;

public class WelnoNexSetMeshRootNodeMessage extends WelnoNexUserPropSetMessage {

    public final static int VALUE = 1;

    private final List<Long> relayNodes;

    public WelnoNexSetMeshRootNodeMessage(App app, Node dstNode, List<Long> relayNodes) {
        super(app, dstNode);
        this.relayNodes = relayNodes;
    }

    @Override
    public byte[] getParameters() {
        byte[] propIdBytes = MeshUtils.longToLittleEndianBytes(0x0033, 2);
        byte[] valueBytes = MeshUtils.longToBigEndianBytes(VALUE, 1);

        // 有中继节点数据时，追加节点数量和节点地址
        byte[] nodesBytes = DataUtil.longListToBigEndianBytes(relayNodes, 2);
        byte[] sizeBytes = null;
        // Relays are added only when the helper returns bytes: one count byte, then each address
        // as two big-endian bytes. Relays 0x0005 and 0x0010 give 33 00 01 02 00 05 00 10 00;
        // without them the payload is 33 00 01 00.
        if (nodesBytes != null) {
            int size = this.relayNodes.size();
            sizeBytes = MeshUtils.longToLittleEndianBytes(size, 1);
            valueBytes = DataUtil.mergeBytes(valueBytes, sizeBytes, nodesBytes);
        }

        byte[] resultBytes = MeshUtils.longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(propIdBytes, valueBytes, resultBytes);
    }

}
