/*
 * Holds one application payload in a fixed-capacity buffer, along with a send priority and an
 * acknowledgement counter that is compared against a frame count. FrameComposer builds a package
 * from a first frame and appends later bodies to it, and DataListProvider queues packages by
 * priority.
 */
package com.meizu.mlink.transport;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import timber.log.Timber;

public class AppDataPackage {
    private static final String TAG = "AppDataPackage";
    private final ByteBuffer mDataBuffer;
    private int mFrameSize;
    private int mAckCount;
    /**
     * The default of 1 places new packages in DataListProvider's medium list.
     */
    private int priority = 1;

    public AppDataPackage(int initialCapacity, ByteBuffer initialData) {
        mDataBuffer = ByteBuffer.allocate(initialCapacity);
        mDataBuffer.put(initialData);
        ((Buffer) initialData).flip();
        mFrameSize = 0;
        mAckCount = 0;
    }

    public AppDataPackage(byte[] data) {
        mDataBuffer = ByteBuffer.allocate(data.length);
        mDataBuffer.put(data);
        mFrameSize = 0;
        mAckCount = 0;
    }

    public void append(ByteBuffer buffer) {
        Timber.tag(TAG).d("-- >> append");
        // Throws BufferOverflowException if the bytes exceed the remaining capacity; FrameComposer
        // checks the length before appending.
        mDataBuffer.put(buffer);
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public ByteBuffer getDataBuffer() {
        // Wraps the whole backing array, so its length is always the capacity, not the number of
        // bytes written so far.
        return ByteBuffer.wrap(mDataBuffer.array());
    }

    public void increaseAck() {
        mAckCount++;
    }

    public boolean isFinished() {
        // Both counters start at 0, so a new package reports finished until setFrameSize gives it
        // a nonzero count.
        return mAckCount == mFrameSize;
    }

    public void setFrameSize(int frameSize) {
        mFrameSize = frameSize;
    }
}
