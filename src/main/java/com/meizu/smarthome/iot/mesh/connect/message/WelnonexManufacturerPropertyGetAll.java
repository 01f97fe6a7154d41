/*
 * Manufacturer property get with fixed parameters 00 00. The static and dynamic variants differ
 * from it only in the first byte, 01 and 02.
 */
package com.meizu.smarthome.iot.mesh.connect.message;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.meizu.smarthome.iot.mesh.connect.message.abs.WelnoNexUserPropGetManufacturerMessage;

/**
 * 节点通用属性 - 获取全部属性值
 */
public class WelnonexManufacturerPropertyGetAll extends WelnoNexUserPropGetManufacturerMessage {

    public WelnonexManufacturerPropertyGetAll(App app, Node node) {
        super(app, node);
    }

    @Override
    public byte[] getParameters() {
        return new byte[]{0x00, 0x00};
    }
}
