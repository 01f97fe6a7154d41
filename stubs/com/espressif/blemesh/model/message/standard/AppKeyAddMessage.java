// Stand-in for com.espressif.blemesh.model.message.standard.AppKeyAddMessage of the Espressif BLE-mesh
// library: Config AppKey Add (opcode 0x00), NetKeyIndex and AppKeyIndex packed in 3 bytes, then the key.
package com.espressif.blemesh.model.message.standard;

import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.MeshMessage;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

public class AppKeyAddMessage extends MeshMessage {
    private final byte[] mAppKey;
    private final long mAppKeyIndex;
    private final long mNetKeyIndex;

    public AppKeyAddMessage(Node node, byte[] appKey, long appKeyIndex, long netKeyIndex) {
        super(node.getUnicastAddress(), node);
        mAppKey = appKey;
        mAppKeyIndex = appKeyIndex;
        mNetKeyIndex = netKeyIndex;
    }

    @Override
    public byte[] getOpCode() {
        return new byte[]{0x00};
    }

    @Override
    public byte[] getParameters() {
        long indexes = (mNetKeyIndex & 0xfff) | (mAppKeyIndex & 0xfff) << 12;
        return DataUtil.mergeBytes(MeshUtils.longToLittleEndianBytes(indexes, 3), mAppKey);
    }

    @Override
    public SecurityKey getSecurityKey() {
        return SecurityKey.DeviceKey;
    }

    @Override
    public int getProxyType() {
        return 0;
    }
}
