/*
 * Roles a device can hold; a new BaseDevice starts as ROLE_UNSET.
 */
package com.meizu.mlink.transport;

public enum DeviceRole {
    ROLE_UNSET,
    ROLE_PERIPHERAL,
    ROLE_CENTRAL
}
