/*
 * Per-device provisioning state wrapped around a scanned BLE device. MAC, names, product ID,
 * device type, RSSI and capability flags are read straight through from the wrapped device. Group
 * membership, label, node address, relay nodes and Matter bridge entries are held here and filled
 * in through setters and add methods. Equality and hashing use only the BLE MAC, so two nodes
 * wrapping devices with the same MAC count as one in sets and maps. The processors read isRoot,
 * the group fields, the relay list and the bridge entries when they decide what to send.
 */
package com.meizu.smarthome.iot.mesh.provision.data;

import androidx.annotation.NonNull;

import com.meizu.smarthome.iot.scan.MzBleDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class MeshNode {
    private final MzBleDevice device;
    private boolean isGroup;
    private int groupAddress;
    private String groupId = "";
    private String label = "";
    public boolean isGatewaySearch;
    public boolean isRoot;
    private long nodeAddress;
    private final List<MatterBridgeConfig> matterBridgeInfos = new ArrayList<>();
    /**
     * Starts false; because it is atomic, a compareAndSet on it lets only one caller flip it.
     */
    public AtomicBoolean hasProvisioned = new AtomicBoolean(false);
    private final ArrayList<Long> relayNodes = new ArrayList<>();

    public MeshNode(@NonNull MzBleDevice device) {
        this.device = device;
    }

    public void addMatterBridgeConfig(MatterBridgeConfig matterBridgeInfo) {
        this.matterBridgeInfos.add(matterBridgeInfo);
    }

    public void addRelayNode(long relayNode) {
        this.relayNodes.add(relayNode);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MeshNode node = (MeshNode) o;
        // Compares by BLE MAC only, so the group, label, address and root fields play no part in
        // equality.
        return getBleMac().equals(node.getBleMac());
    }

    public String getBleMac() {
        return device.getBleMac();
    }

    public MzBleDevice getDevice() {
        return device;
    }

    public int getDeviceType() {
        return device.getDeviceType();
    }

    public int getGroupAddress() {
        return groupAddress;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getIotName() {
        return device.getIotName();
    }

    public String getLabel() {
        return label;
    }

    public List<MatterBridgeConfig> getMatterBridgeConfig() {
        // Returns the live list, so a caller that adds to it changes this node's bridge entries.
        return matterBridgeInfos;
    }

    public String getName() {
        return device.getDeviceName();
    }

    public long getNodeAddress() {
        return nodeAddress;
    }

    public int getProductId() {
        return device.getProductId();
    }

    public List<Long> getRelayNodes() {
        // Read-only view of the live list: later addRelayNode calls show through it, but callers
        // cannot modify it.
        return Collections.unmodifiableList(relayNodes);
    }

    public int getRssi() {
        return device.getRssi();
    }

    @Override
    public int hashCode() {
        // Hashes the same MAC that equals compares, which keeps hashCode consistent with equals.
        return Objects.hash(getBleMac());
    }

    public boolean isFeatureEnable() {
        return device.isFeatureEnable();
    }

    public boolean isGroup() {
        return isGroup;
    }

    public boolean isNetConfigByMesh() {
        return device.isNetConfigByMesh();
    }

    public boolean isWifiEnable() {
        return device.isWifiEnable();
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public void setGroupAddress(int groupAddress) {
        this.groupAddress = groupAddress;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNodeAddress(long nodeAddress) {
        this.nodeAddress = nodeAddress;
    }
}
