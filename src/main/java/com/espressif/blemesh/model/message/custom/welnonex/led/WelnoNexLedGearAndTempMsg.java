/*
 * Builds the set message that carries a brightness gear index and a colour-temperature percent
 * together under property 0x25, the value of MZ_MESH_PROP_GEAR_INDEX_TEMPERATURE. The layout is
 * the group-control prefix, the property id, the two value bytes with the gear first, and then a
 * zero index byte.
 */
package com.espressif.blemesh.model.message.custom.welnonex.led;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropSetMessage;
import com.espressif.blemesh.model.message.custom.welnonex.MzMeshPropId;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

/**
 * 25	亮度档位和色温百分比
 */
public class WelnoNexLedGearAndTempMsg extends WelnoNexUserPropSetMessage {


    private static final int PROP_ID = 0x25;

    private final int gearIndex;
    private final int tempPercent;

    public WelnoNexLedGearAndTempMsg(App app, Node node, int gearIndex, int tempPercent) {
        super(app, node);
        this.gearIndex = gearIndex;
        this.tempPercent = tempPercent;
    }

    @Override
    public byte[] getParameters() {
        byte[] group = MeshUtils.longToLittleEndianBytes(MzMeshPropId.MZ_MESH_GROUP_CONTROL, 2);
        byte[] propId = MeshUtils.longToLittleEndianBytes(PROP_ID, 2);
        // Each int is cast to a byte, which keeps only its low 8 bits, so 300 becomes 44; neither
        // value is range-checked.
        byte[] value = new byte[]{(byte) gearIndex, (byte) tempPercent};
        byte[] idx = MeshUtils.longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(group, propId, value, idx);
    }
}
