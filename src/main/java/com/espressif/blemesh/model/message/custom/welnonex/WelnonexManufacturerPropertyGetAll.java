/*
 * Requests manufacturer properties from a node with a fixed parameter of two zero bytes; each call
 * returns a new array, so a caller can change it without affecting later calls.
 */
package com.espressif.blemesh.model.message.custom.welnonex;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.custom.abs.WelnoNexUserPropGetManufacturerMessage;

public class WelnonexManufacturerPropertyGetAll extends WelnoNexUserPropGetManufacturerMessage {
    public WelnonexManufacturerPropertyGetAll(App app, Node node) {
        super(app, node);
    }

    @Override
    public byte[] getParameters() {
        return new byte[]{0,0};
    }
}
