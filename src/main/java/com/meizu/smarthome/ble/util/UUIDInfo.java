package com.meizu.smarthome.ble.util;

import java.util.UUID;

/**
 * Bluetooth SIG mesh service UUIDs seen in advertisements: Mesh Provisioning (0x1827) for
 * unprovisioned devices and Mesh Proxy (0x1828) for provisioned nodes.
 */
public class UUIDInfo {
    public static final UUID SERVICE_PROVISION = UUID.fromString("00001827-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_PROXY = UUID.fromString("00001828-0000-1000-8000-00805f9b34fb");
}
