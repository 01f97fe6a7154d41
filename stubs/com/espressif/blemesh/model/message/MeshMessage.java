// Stand-in for com.espressif.blemesh.model.message.MeshMessage of the Espressif BLE-mesh library: a mesh
// access or proxy-configuration message (opcode + parameters) with its addressing and send settings.
package com.espressif.blemesh.model.message;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.utils.DataUtil;

public abstract class MeshMessage {

    public enum SecurityKey {
        AppKey, DeviceKey, NetEncryptionKey
    }

    private long mDstAddress;
    private Node mNode;
    private App mApp;
    private int mCTL;
    private int mTTL = 5;
    private int mPostCount = 1;

    public MeshMessage() {
    }

    public MeshMessage(long dstAddress) {
        mDstAddress = dstAddress;
    }

    public MeshMessage(long dstAddress, Node node) {
        mDstAddress = dstAddress;
        mNode = node;
    }

    public MeshMessage(long dstAddress, Node node, App app) {
        mDstAddress = dstAddress;
        mNode = node;
        mApp = app;
    }

    public abstract byte[] getOpCode();

    public abstract byte[] getParameters();

    public abstract SecurityKey getSecurityKey();

    /** The proxy PDU message type: 0 network PDU, 2 proxy configuration. */
    public abstract int getProxyType();

    /** Opcode followed by the parameters: the access payload. */
    public byte[] getPayload() {
        return DataUtil.mergeBytes(getOpCode(), getParameters());
    }

    public long getDstAddress() {
        return mDstAddress;
    }

    public void setDstAddress(long dstAddress) {
        mDstAddress = dstAddress;
    }

    public Node getNode() {
        return mNode;
    }

    public void setNode(Node node) {
        mNode = node;
    }

    public App getApp() {
        return mApp;
    }

    public void setApp(App app) {
        mApp = app;
    }

    public int getCTL() {
        return mCTL;
    }

    public void setCTL(int CTL) {
        mCTL = CTL;
    }

    public int getTTL() {
        return mTTL;
    }

    public void setTTL(int TTL) {
        mTTL = TTL;
    }

    /** How many times the messenger sends this message. */
    public int getPostCount() {
        return mPostCount;
    }

    public void setPostCount(int postCount) {
        mPostCount = postCount;
    }
}
