/*
 * Reassembles one application package from the frames of a single transfer, with its size fixed up
 * front as the expected total. A SINGLE or CONTROL frame yields a whole package at once. START
 * creates the package from its body, and MIDDLE and END append to it, with byte counts tracked so
 * no frame can overflow the announced length. addFrame reports true only when the package is
 * complete and its capacity equals the size given to the constructor; getPackage then hands it
 * out.
 */
package com.meizu.mlink.transport;

import com.meizu.android.mlink.MLinkLog;

import java.nio.ByteBuffer;

public class FrameComposer {
    private static final String TAG = "FrameComposer";
    private final ByteBuffer mByteBuffer;
    public boolean mIsDone;
    private final long mTimestamp;
    private final int mSize;
    private AppDataPackage mAppDataPackage;
    /**
     * Index of the last accepted frame; starting at -1 lets index 0 through.
     */
    private int lastReceivedFrameIndex = -1;
    /**
     * The total announced by the first frame, compared against the bytes accepted so far.
     */
    private int mPackageLength;
    private int mReceivedLength;

    public FrameComposer(int totalSize) {
        mSize = totalSize;
        mByteBuffer = ByteBuffer.allocate(totalSize);
        mIsDone = false;
        mTimestamp = System.currentTimeMillis();
    }

    public boolean addFrame(Frame frame) {
        Frame.Header header = frame.getHeader();
        // A repeat of the previous frame index is dropped as a duplicate; only the immediately
        // preceding index is compared.
        if (lastReceivedFrameIndex == header.p1) {
            return false;
        }

        if (header.indicator == Frame.Indicator.SINGLE
                || header.indicator == Frame.Indicator.START
                || header.indicator == Frame.Indicator.CONTROL) {
            ByteBuffer body = frame.getBody();
            // The announced total must fit the composer's size, and the first body cannot be
            // longer than that total.
            if (header.totalLength < 0 || header.totalLength > mSize
                    || body.remaining() > header.totalLength) {
                MLinkLog.log(TAG, "frame length mismatch, total = " + header.totalLength);
                return false;
            }
        } else if (header.indicator == Frame.Indicator.MIDDLE
                || header.indicator == Frame.Indicator.END) {
            // Continuation frames need a package already started and must fit within the bytes
            // still expected.
            if (mAppDataPackage == null
                    || frame.getBody().remaining() > mPackageLength - mReceivedLength) {
                MLinkLog.log(TAG, "frame length mismatch, total = " + header.totalLength);
                return false;
            }
        }

        if (header.indicator == Frame.Indicator.SINGLE) {
            ByteBuffer body = frame.getBody();
            mReceivedLength = body.remaining();
            mPackageLength = header.totalLength;
            // The package capacity is the announced total, so later appends cannot exceed it.
            mAppDataPackage = new AppDataPackage(header.totalLength, body);
            mIsDone = true;
            lastReceivedFrameIndex = header.p1;

        } else if (header.indicator == Frame.Indicator.START) {
            ByteBuffer body = frame.getBody();
            mReceivedLength = body.remaining();
            mPackageLength = header.totalLength;
            mAppDataPackage = new AppDataPackage(header.totalLength, body);
            lastReceivedFrameIndex = header.p1;

        } else if (header.indicator == Frame.Indicator.MIDDLE) {
            ByteBuffer body = frame.getBody();
            mReceivedLength += body.remaining();
            mAppDataPackage.append(body);
            lastReceivedFrameIndex = header.p1;

        } else if (header.indicator == Frame.Indicator.END) {
            ByteBuffer body = frame.getBody();
            mReceivedLength += body.remaining();
            mAppDataPackage.append(body);
            lastReceivedFrameIndex = header.p1;
            // Completes only when exactly the announced bytes have arrived; for example, a total
            // of 100 split 60 and 40 finishes here with 100 == 100.
            mIsDone = mReceivedLength == mPackageLength;
        }else if (header.indicator == Frame.Indicator.CONTROL) {
            ByteBuffer body = frame.getBody();
            mReceivedLength = body.remaining();
            mPackageLength = header.totalLength;
            mAppDataPackage = new AppDataPackage(header.totalLength, body);
            mIsDone = true;
            lastReceivedFrameIndex = header.p1;
        } else {
            // Unknown indicators change no state, and the call returns false.
            MLinkLog.log(TAG, "fake frame received");
        }

        if (mAppDataPackage != null)
            MLinkLog.log(TAG, "addFrame total size = " + mAppDataPackage.getDataBuffer().array().length);
        // The package capacity equals the announced total, so this holds only when that total
        // equals mSize; for example, with mSize 100, a START announcing 80 never returns true.
        if (mIsDone && mAppDataPackage != null && mAppDataPackage.getDataBuffer().array().length == mSize) {
            return true;
        }

        return false;
    }

    /**
     * Non-null only after a SINGLE or CONTROL frame, or an END frame that completes the package,
     * has been accepted.
     */
    public AppDataPackage getPackage() {
        if (mIsDone) {
            return mAppDataPackage;
        }
        return null;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
