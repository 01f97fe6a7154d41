/*
 * Builds the set message for property 72, which carries the current time as a 4-byte little-endian
 * count of seconds, followed by a trailing zero byte.
 */
package com.meizu.smarthome.iot.mesh.connect.message.timer;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropSetMessage;

public class WelnoNexAdjustTimeMessage extends WelnoNexUserPropSetMessage {
    private static final long PROP_ID = 72;

    public WelnoNexAdjustTimeMessage() { }

    public WelnoNexAdjustTimeMessage(App app, Node node) {
        super(app, node);
    }

    @Override
    public byte[] getParameters() {
        // Milliseconds are divided down to whole seconds and the remainder is dropped, so
        // 1,700,000,000,999 ms gives 1,700,000,000.
        long timeStamp = System.currentTimeMillis() / 1000;
        byte[] propId = MeshUtils.longToLittleEndianBytes(PROP_ID, 2);
        byte[] time = MeshUtils.longToLittleEndianBytes(timeStamp, 4);
        byte[] len = MeshUtils.longToBigEndianBytes(0, 1);
        return DataUtil.mergeBytes(propId, time, len);
    }
}
