/*
 * Cuts a payload into frames that each fit an MTU, all sharing one sequence id and numbered from 0
 * in p1. Every frame is built as MIDDLE; then the first and last are relabelled START and END, or
 * a lone frame becomes SINGLE. Each header carries the full payload length as its total.
 */
package com.meizu.mlink.transport;

import com.meizu.android.mlink.MLinkLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class FrameSplitter {
    private static final String TAG = "FrameSplitter";

    /**
     * Reads the whole backing array regardless of position and limit; an empty array, or an MTU of
     * 14 or less, makes makeBody throw.
     */
    public static ArrayList<Frame> getFrames(ByteBuffer data, int mtu) {
        ArrayList<Frame> frameList = new ArrayList<>();
        if (data == null) {
            return frameList;
        }
        // One id is taken per call, before any frame is built.
        int sequenceId = Frame.getNextSequence();


        int offset = 0;
        int leftSize = 0;
        int frameSize;
        // For example, an MTU of 34 leaves 20 body bytes, so a 45-byte payload yields bodies of
        // 20, 20 and 5.
        int maxBodySize = mtu - Frame.HEADER_SIZE;
        int totalRemainSize = data.array().length;
        byte[] dataBytes = data.array();
        int index = 0;
        while (true) {
            leftSize = totalRemainSize - offset;
            Frame frame = new Frame();

            frameSize = Math.min(maxBodySize, leftSize);
            frame.makeHeader(totalRemainSize, index++, Frame.Indicator.MIDDLE, sequenceId);
            MLinkLog.log(TAG, "getFrames " + frame.getHeader().toString());
            frame.makeBody(dataBytes, offset, frameSize);

            offset += frameSize;
            frameList.add(frame);

            if (offset == totalRemainSize) {
                int size = frameList.size();
                if (size != 0) {
                    if (size == 1) {
                        frameList.get(0).setIndicator(Frame.Indicator.SINGLE);
                    } else {
                        frameList.get(0).setIndicator(Frame.Indicator.START);
                        frameList.get(size - 1).setIndicator(Frame.Indicator.END);
                    }
                }
                return frameList;
            }
        }
    }
}
