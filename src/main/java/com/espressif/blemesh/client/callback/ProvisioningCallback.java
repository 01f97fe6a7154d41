/*
 * Gives empty success and failure hooks to override selectively, with 0 and -1 as outcome codes.
 */
package com.espressif.blemesh.client.callback;

import com.espressif.blemesh.model.Node;

public abstract class ProvisioningCallback {

    public static final int CODE_SUCCESS = 0;

    public static final int CODE_FAILED = -1;

    public void onProvisioningSuccess(int code, Node node) {

    }

    public void onProvisioningFailed(int code) {

    }
}
