/*
 * Reassembles one application payload of a known size from received frames. addFrame accepts a
 * SINGLE or CONTROL frame as a whole package, or a START frame followed by MIDDLE frames and an
 * END frame. Their bodies are appended to an AppDataPackage sized by the opening frame's
 * totalLength. A frame with the same p1 as the last accepted one is dropped. Once addFrame returns
 * true, getPackage yields the result, and getTimestamp reports when the composer was created.
 */
package com.meizu.smarthome.iot.pair.transport;

import com.meizu.smarthome.util.LogUtil;

import java.nio.ByteBuffer;

public class FrameComposer {
    /**
     * Expected payload length in bytes; it caps totalLength and decides when an END frame
     * completes the package.
     */
    private final int mSize;
    private final ByteBuffer mByteBuffer;
    boolean mIsDone;
    private final long mTimestamp;
    private AppDataPackage mAppDataPackage;
    private int lastReceivedFrameIndex = -1;
    private int mReceivedLength;
    private final static String TAG = "IOT_FrameComposer";



    public FrameComposer(int size) {
        this.mSize = size;
        this.mByteBuffer = ByteBuffer.allocate(size);
        this.mIsDone = false;
        this.mTimestamp = System.currentTimeMillis();
    }

    /**
     * @return 合成成功返回 true,失败或需要继续添加返回 false
     */
    public boolean addFrame(Frame frame) {
        Frame.Header header = frame.getHeader();

        // Only the most recent p1 is remembered, so a frame repeated right away is ignored, but
        // one repeated after another frame is accepted again.
        if (lastReceivedFrameIndex == header.p1) {
            return false;
        }

        final boolean opensPackage = header.indicator == Frame.Indicator.SINGLE
                || header.indicator == Frame.Indicator.START
                || header.indicator == Frame.Indicator.CONTROL;
        // Opening frames need 0 <= totalLength <= mSize and a body no longer than totalLength;
        // with mSize 100, a START frame claiming 120 is refused. This check also guarantees the
        // body fits in the new AppDataPackage.
        if (opensPackage && !isValidLength(header.totalLength, frame.getBody())) {
            LogUtil.d(TAG, "invalid frame length " + header.totalLength);
            return false;
        }

        final boolean continuesPackage = header.indicator == Frame.Indicator.MIDDLE
                || header.indicator == Frame.Indicator.END;
        // A MIDDLE or END frame that arrives before any START or SINGLE has nothing to append to
        // and is refused.
        if (continuesPackage && mAppDataPackage == null) {
            LogUtil.d(TAG, "frame received without start frame");
            return false;
        }

        if (header.indicator == Frame.Indicator.SINGLE) {
            // A new package replaces any earlier one, so a SINGLE or START arriving mid-sequence
            // discards what had been collected.
            mAppDataPackage = new AppDataPackage(header.totalLength, frame.getBody());
            mIsDone = true;
            lastReceivedFrameIndex = header.p1;
        } else if (header.indicator == Frame.Indicator.START) {
            // START resets the running count to its own body length, dropping any earlier total.
            mReceivedLength = frame.getBody().remaining();
            mAppDataPackage = new AppDataPackage(header.totalLength, frame.getBody());
            lastReceivedFrameIndex = header.p1;
        } else if (header.indicator == Frame.Indicator.MIDDLE) {
            mReceivedLength += frame.getBody().remaining();
            mAppDataPackage.append(frame.getBody());
            lastReceivedFrameIndex = header.p1;
        } else if (header.indicator == Frame.Indicator.END) {
            mReceivedLength += frame.getBody().remaining();
            mAppDataPackage.append(frame.getBody());
            lastReceivedFrameIndex = header.p1;
            // Done only when the summed body lengths equal mSize: with mSize 100, bodies of 40, 40
            // and 20 reach 100, while an END after 40 and 40 leaves the package unfinished.
            mIsDone = mReceivedLength == mSize;
        } else if (header.indicator == Frame.Indicator.CONTROL) {
            mAppDataPackage = new AppDataPackage(header.totalLength, frame.getBody());
            mIsDone = true;
            lastReceivedFrameIndex = header.p1;
       } else {
            LogUtil.d(TAG, "fake frame received");
        }

        if (mAppDataPackage != null) {
            LogUtil.d(TAG, "addFrame total size = " + mAppDataPackage.getDataBuffer().array().length);
        }

        // The package's array length is the opening frame's totalLength, so a true result also
        // needs totalLength to equal mSize; a SINGLE frame with a smaller totalLength sets mIsDone
        // yet returns false.
        return mIsDone && mAppDataPackage != null && mAppDataPackage.getDataBuffer().array().length == mSize;

    }

    private boolean isValidLength(int totalLength, ByteBuffer body) {
        return totalLength >= 0 && totalLength <= mSize && body.remaining() <= totalLength;
    }

    public AppDataPackage getPackage() {
        // Returns the package whenever mIsDone is set, which can happen even when addFrame
        // returned false because of a length mismatch.
        return mIsDone ? mAppDataPackage : null;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
