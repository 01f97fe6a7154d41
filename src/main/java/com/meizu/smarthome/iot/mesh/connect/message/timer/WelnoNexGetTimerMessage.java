/*
 * Reads timer property 69; the parameters are only the property id as 2 little-endian bytes, and
 * the dispatcher sends the reply to both the info and control parsers.
 */
package com.meizu.smarthome.iot.mesh.connect.message.timer;

import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropGetMessage;

public class WelnoNexGetTimerMessage  extends WelnoNexUserPropGetMessage {
    @Override
    public byte[] getParameters() {
        return MeshUtils.longToLittleEndianBytes(69L, 2);
    }
}
