// Stand-in for com.espressif.blemesh.model.message.custom.welnonex.led.WelnoNexLedOnOffMsg, the one
// class of this library package the tree lacks; built like its in-tree siblings (e.g. WelnoNexLedFadeStateMsg):
// group-control id, property id 0x18, value 1 or 0, category 0.
package com.espressif.blemesh.model.message.custom.welnonex.led;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropSetMessage;
import com.espressif.blemesh.model.message.custom.welnonex.MzMeshPropId;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;

public class WelnoNexLedOnOffMsg extends WelnoNexUserPropSetMessage {

    private static final int PROP_ID = MzMeshPropId.MZ_MESH_PROP_ONOFF;

    private final boolean on;

    public WelnoNexLedOnOffMsg(App app, Node node, boolean on) {
        super(app, node);
        this.on = on;
    }

    @Override
    public byte[] getParameters() {
        byte[] group = MeshUtils.longToLittleEndianBytes(MzMeshPropId.MZ_MESH_GROUP_CONTROL, 2);
        byte[] propId = MeshUtils.longToLittleEndianBytes(PROP_ID, 2);
        byte[] value = MeshUtils.longToBigEndianBytes(on ? 1 : 0, 1);
        byte[] idx = MeshUtils.longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(group, propId, value, idx);
    }
}
