// Stand-in for com.espressif.blemesh.model.message.standard.ModelSubscriptionAddMessage of the Espressif
// BLE-mesh library: Config Model Subscription Add (opcode 0x801B): element address, group address, model id.
package com.espressif.blemesh.model.message.standard;

import com.espressif.blemesh.model.Model;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.MeshMessage;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

public class ModelSubscriptionAddMessage extends MeshMessage {
    private final Model mModel;
    private final long mGroupAddress;

    public ModelSubscriptionAddMessage(Node node, Model model, long groupAddress) {
        super(node.getUnicastAddress(), node);
        mModel = model;
        mGroupAddress = groupAddress;
    }

    /** A SIG model id in 2 bytes, a vendor model id (company id, then model) in 4, each part little-endian. */
    static byte[] modelIdBytes(Model model) {
        long id = Long.parseLong(model.getId(), 16);
        if (model.isVendor()) {
            return DataUtil.mergeBytes(MeshUtils.longToLittleEndianBytes(id >> 16, 2),
                    MeshUtils.longToLittleEndianBytes(id & 0xffff, 2));
        }
        return MeshUtils.longToLittleEndianBytes(id, 2);
    }

    @Override
    public byte[] getOpCode() {
        return new byte[]{(byte) 0x80, 0x1B};
    }

    @Override
    public byte[] getParameters() {
        return DataUtil.mergeBytes(MeshUtils.longToLittleEndianBytes(mModel.getElementAddress(), 2),
                MeshUtils.longToLittleEndianBytes(mGroupAddress, 2), modelIdBytes(mModel));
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
