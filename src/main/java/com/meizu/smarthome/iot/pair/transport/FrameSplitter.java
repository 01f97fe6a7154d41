package com.meizu.smarthome.iot.pair.transport;

import com.meizu.smarthome.util.LogUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Splits the payload into frames that share one sequence number and are told apart by index and
 * position indicator.
 */
public class FrameSplitter {

    private static final String TAG = "IOT_FrameSplitter";

    /**
     * Splits the whole backing array of the buffer into frames that share one
     * sequence number. A single frame gets indicator 0; with several frames the
     * first gets 1 and the last gets 3.
     * 
     * @param buffer
     *            the buffer containing the payload
     * @param maxDataSize
     *            maximum size of one frame
     * @return an array list containing frames
     */
    public static ArrayList<Frame> getFrames(ByteBuffer buffer, int maxDataSize) {
        ArrayList<Frame> framesArray = new ArrayList<>();

        if (buffer != null) {
            int sequence = Frame.getNextSequence();
            // Reads the whole backing array and ignores position and limit. A buffer with no
            // accessible array throws here.
            int totalLength = buffer.array().length;
            int remaining = totalLength;
            byte buff[] = buffer.array();
            int index = 0;
            int offset = 0;
            int length;
            // A do-while, so an empty array still yields one frame with an empty body.
            do {
                length = remaining;
                Frame frame = new Frame();
                // payload room per frame
                int maxLen = maxDataSize - 14;
                // maxDataSize must exceed 14. Otherwise length is zero or negative and remaining
                // never reaches zero. Example: 50 bytes with maxDataSize 34 gives bodies of 20, 20
                // and 10.
                if (maxLen <= length) {
                    length = maxLen;
                }
                frame.makeHeader(totalLength, index, (byte) 0x02, sequence);
                LogUtil.d(TAG, "LY, getFrames " + frame.getHeader().toString());
                frame.makeBody(buff, offset, length);
                remaining -= length;
                offset += length;
                ++index;

                framesArray.add(frame);
            } while (remaining != 0);

            int size = framesArray.size();
            if (size != 0) {
                if (size == 1) {
                    framesArray.get(0).setIndicator((byte) 0);
                } else {
                    framesArray.get(0).setIndicator((byte) 1);
                    framesArray.get(size - 1).setIndicator((byte) 3);
                }
            }
        }
        return framesArray;
    }
}
