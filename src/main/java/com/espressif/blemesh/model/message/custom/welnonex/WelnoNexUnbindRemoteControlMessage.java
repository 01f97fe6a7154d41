/*
 * Builds the parameters for removing a remote control from a node: the two-byte property id 0x17,
 * then the remote's MAC bytes, then a one-byte index. Unlike the LED messages, it has no
 * group-control prefix.
 */
package com.espressif.blemesh.model.message.custom.welnonex;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropSetMessage;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

import java.util.Locale;

/**
 * 解除/删除遥控器
 */
public class WelnoNexUnbindRemoteControlMessage extends WelnoNexUserPropSetMessage {

    private static final int PROP_ID = MzMeshPropId.MZ_MESH_PROP_REMOVE_RC;
    private final String rcMac;

    public WelnoNexUnbindRemoteControlMessage(String rcMac, App app, Node node) {
        super(app, node);
        this.rcMac = rcMac;
    }

    @Override
    public byte[] getParameters() {
        byte[] propId = MeshUtils.longToLittleEndianBytes(PROP_ID, 2);
        // Colons are stripped and the text is lowercased before hex parsing, so "AA:BB" and "aabb"
        // give the same bytes; a null rcMac throws here.
        byte[] mac = DataUtil.hexStringToBigEndianBytes(rcMac.replace(":", "").toLowerCase(Locale.ROOT));
        // The index byte is always written as 0.
        byte[] idx = MeshUtils.longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(propId, mac, idx);
    }
}
