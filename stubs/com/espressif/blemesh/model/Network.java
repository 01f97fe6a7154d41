// Stand-in for com.espressif.blemesh.model.Network of the Espressif BLE-mesh library: the network key,
// its index, name, IV index and the sequence number that each sent message uses up.
package com.espressif.blemesh.model;

public class Network {
    private final byte[] mNetKey;
    private final long mKeyIndex;
    private final String mName;
    private final long mIvIndex;
    private int mSeq;

    public Network(byte[] netKey, long keyIndex, String name, long ivIndex, int seq) {
        mNetKey = netKey;
        mKeyIndex = keyIndex;
        mName = name;
        mIvIndex = ivIndex;
        mSeq = seq;
    }

    public byte[] getNetKey() {
        return mNetKey;
    }

    public long getKeyIndex() {
        return mKeyIndex;
    }

    public String getName() {
        return mName;
    }

    public long getIvIndex() {
        return mIvIndex;
    }

    public synchronized void initSeq(int seq) {
        mSeq = seq;
    }

    public synchronized int getSeq() {
        return mSeq;
    }

    /** The sequence number for the next message; each call uses one up. */
    public synchronized int nextSeq() {
        return mSeq++;
    }
}
