// Stand-in for com.espressif.blemesh.model.Model of the Espressif BLE-mesh library: a model of a node
// element, named by the element address and its model id (hex, 4 digits for SIG, 8 for vendor models).
package com.espressif.blemesh.model;

public class Model {
    private final long mElementAddress;
    private final String mId;

    public Model(long elementAddress, String id) {
        mElementAddress = elementAddress;
        mId = id;
    }

    public long getElementAddress() {
        return mElementAddress;
    }

    public String getId() {
        return mId;
    }

    public boolean isVendor() {
        return mId != null && mId.length() > 4;
    }
}
