/*
 * Enables or disables bed charging by writing sub-field 1 of property 73. Unlike the LED messages
 * there is no group-control prefix, so the payload starts with the property id.
 */
package com.meizu.smarthome.iot.mesh.connect.message.led;

import static com.espressif.blemesh.utils.DataUtil.mergeBytes;
import static com.espressif.blemesh.utils.MeshUtils.longToBigEndianBytes;
import static com.espressif.blemesh.utils.MeshUtils.longToLittleEndianBytes;

import com.meizu.smarthome.iot.mesh.connect.message.MzMeshPropId;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;

public class WelnoNexSetChargingEnableMessage extends WelnoNexUserPropSetMessage {
    private final static long PROP_ID = MzMeshPropId.MZ_MESH_PROP_BED_BATTERY;

    private final Boolean mEnable;

    // param 0: 使能充电
    public WelnoNexSetChargingEnableMessage(boolean onOff) {
        mEnable = onOff;
    }

    @Override
    public byte[] getParameters() {
        // The constructor always stores a non-null Boolean, so this empty default is replaced
        // before return. Enable gives 49 00 01 01 00 and disable gives 49 00 01 00 00.
        byte[] result = new byte[0];
        byte[] groupConfigProp = longToLittleEndianBytes(PROP_ID, 2);
        if (mEnable != null){
            long id = 1;
            long value = mEnable ? 1 : 0;
            byte[] data = mergeBytes(longToBigEndianBytes(id, 1), longToBigEndianBytes(value, 1));
            byte[] category = longToBigEndianBytes(0, 1);
            result = mergeBytes(groupConfigProp, data, category);
        }
        return result;
    }
}
