/*
 * Builds the transfer service and characteristic UUIDs by prefixing DEVICE_TYPE to fixed suffixes
 * that differ only in their second group. Each getter parses a new UUID on every call.
 */
package com.meizu.smarthome.iot.common;

import java.util.UUID;

public class Uuids {
    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-574c-03ab-004d45495a55");

    private static final String TRANSFER_SERVICE_UUID_POSTFIX = "-0001-574c-03ab-004d45495a55";
    private static final String RX_CHAR_UUID_POSTFIX = "-0002-574c-03ab-004d45495a55";
    private static final String TX_CHAR_UUID_POSTFIX = "-0003-574c-03ab-004d45495a55";
    private static final String NOTIFY_UUID_POSTFIX = "-0004-574c-03ab-004d45495a55";
    private static final String DESC_NOTIFY_UUID_POSTFIX = "-0005-574c-03ab-004d45495a55";
    /**
     * Changing this prefix changes every UUID below; getTxCharUuid, for example, yields
     * ff000001-0003-574c-03ab-004d45495a55.
     */
    public static final String DEVICE_TYPE = "ff000001";

    public static UUID getTransferServiceUuid() {
        return UUID.fromString(DEVICE_TYPE + TRANSFER_SERVICE_UUID_POSTFIX);
    }

    /**
     * rx notify 属性
     */
    public static UUID getRxCharUuid() {
        return UUID.fromString(DEVICE_TYPE + RX_CHAR_UUID_POSTFIX);
    }

    public static UUID getTxCharUuid() {
        return UUID.fromString(DEVICE_TYPE + TX_CHAR_UUID_POSTFIX);
    }

    /**
     * Returns the same -0002 UUID as getRxCharUuid.
     */
    public static UUID getNotifyUuid() {
        return getRxCharUuid();
    }

    /**
     * 写客户端特征
     */
    public static UUID getDesNotifyUuid() {
        // Built from the -0005 suffix.
        return UUID.fromString(DEVICE_TYPE + DESC_NOTIFY_UUID_POSTFIX);
    }


}
