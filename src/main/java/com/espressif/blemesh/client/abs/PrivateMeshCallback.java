/*
 * Declares no methods; the provisioning callback interface extends it as its common supertype.
 */
package com.espressif.blemesh.client.abs;

public interface PrivateMeshCallback {
}
