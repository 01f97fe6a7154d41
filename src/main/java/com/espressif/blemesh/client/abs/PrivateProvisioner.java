/*
 * Declares no methods; it is the type handed back in provisioning results.
 */
package com.espressif.blemesh.client.abs;

public interface PrivateProvisioner {
}
