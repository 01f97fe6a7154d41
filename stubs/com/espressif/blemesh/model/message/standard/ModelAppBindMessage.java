// Stand-in for com.espressif.blemesh.model.message.standard.ModelAppBindMessage of the Espressif BLE-mesh
// library: Config Model App Bind (opcode 0x803D): element address, AppKeyIndex, model id.
package com.espressif.blemesh.model.message.standard;

import com.espressif.blemesh.model.Model;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.MeshMessage;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

public class ModelAppBindMessage extends MeshMessage {
    private final Model mModel;
    private final long mAppKeyIndex;

    public ModelAppBindMessage(Node node, Model model, long appKeyIndex) {
        super(node.getUnicastAddress(), node);
        mModel = model;
        mAppKeyIndex = appKeyIndex;
    }

    @Override
    public byte[] getOpCode() {
        return new byte[]{(byte) 0x80, 0x3D};
    }

    @Override
    public byte[] getParameters() {
        return DataUtil.mergeBytes(MeshUtils.longToLittleEndianBytes(mModel.getElementAddress(), 2),
                MeshUtils.longToLittleEndianBytes(mAppKeyIndex, 2),
                ModelSubscriptionAddMessage.modelIdBytes(mModel));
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
