/*
 * Builds the colour-temperature set message under property 0x1a, which is
 * MZ_MESH_PROP_TEMPERATURE; the 26 in the class doc is the same id written in decimal. The percent
 * goes into one value byte between the group-control prefix and a trailing zero index byte.
 */
package com.espressif.blemesh.model.message.custom.welnonex.led;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropSetMessage;
import com.espressif.blemesh.model.message.custom.welnonex.MzMeshPropId;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

/**
 * 26	色温百分比
 */
public class WelnoNexLedTemperatureMsg extends WelnoNexUserPropSetMessage {

    private static final int PROP_ID = 0x1a;
    private final int mTempPercent;

    public WelnoNexLedTemperatureMsg(App app, Node node, int tempPercent) {
        super(app, node);
        mTempPercent = tempPercent;
    }


    @Override
    public byte[] getParameters() {
        byte[] group = MeshUtils.longToLittleEndianBytes(MzMeshPropId.MZ_MESH_GROUP_CONTROL, 2);
        byte[] propId = MeshUtils.longToLittleEndianBytes(PROP_ID, 2);
        // The percent takes a single byte, unlike the four-byte brightness value in the lightness
        // message.
        byte[] value = MeshUtils.longToBigEndianBytes(mTempPercent, 1);
        byte[] idx = MeshUtils.longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(group, propId, value, idx);
    }


}
