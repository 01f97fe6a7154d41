/*
 * Defines the wire frame: a 14-byte header (prefix, indicator, total length, p1, sequence id)
 * followed by a body. Frames are built with makeHeader and makeBody, serialized by getBytes, and
 * rebuilt from received bytes by parseFrame, which reads the same layout. The indicator tells
 * whether a frame is a whole package, part of a multi-frame package, or a control frame whose p1
 * carries a Command. A static counter hands out sequence ids to both data and control frames.
 */
package com.meizu.mlink.transport;

import com.meizu.android.mlink.MLinkLog;
import com.meizu.android.mlink.proto.utils.ByteUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Frame {
    private static final String TAG = "Frame";
    public static byte HEADR_START = 0x33;
    /**
     * One prefix byte, one indicator byte and three 4-byte ints make 14 bytes.
     */
    public static final int HEADER_SIZE = 14;

    private Header mHeader;
    private ByteBuffer mBody;
    /**
     * The header plus body length, which is also the size of the array getBytes returns.
     */
    private int mFrameSize;

    public static class Indicator {
        public final static byte SINGLE = 0; // 单个响应
        public final static byte START = 1; // 第一个响应
        public final static byte MIDDLE = 2; // 同个流水id的中间相应 frame
        public final static byte END = 3; // 流水id的结尾 frame
        public final static byte CONTROL = (byte) 0x80; // control packet
    }

    public static class Command {
        public final static int ACK = 0;
        public final static int RESEND = 1;
        public final static int SYNC_MTU = 3;
        public final static int SYNC_COMPANION_ID = 4;
    }

    public static class Header {
        public byte prefix;
        public byte indicator;
        public int totalLength; // data总长度
        public int p1; // data frames: frame index, control frames: command
        public int sequenceId;

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer();
            sb.append("[pre=").append(prefix);
            sb.append(", ind=").append(indicator);
            sb.append(", tot=").append(totalLength);
            sb.append(", p1=").append(p1);
            sb.append(", seq=").append(sequenceId);
            sb.append("]#").append(hashCode());
            return sb.toString();
        }
    }

    /**
     * Shared by all frames and incremented on each getNextSequence; as an int it wraps to negative
     * after Integer.MAX_VALUE.
     */
    private static int mSequence;

    private String getHexString(byte[] raw) {
        if(raw == null) {
            return "";
        }
        try {
            final StringBuilder hex = new StringBuilder();
            String temp;
            for (final byte b : raw) {
                // Masking with 0xFF keeps negative bytes from widening to eight hex digits; for
                // example, byte -1 becomes "0XFF,".
                temp = Integer.toHexString(b & 0xFF);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                temp = temp.toUpperCase();
                hex.append("0X").append(temp).append(",");
            }
            return hex.toString();
        } catch(Exception e){
            return "";
        }
    }

    public int getIndicator() {
        // The byte widens with its sign, so CONTROL (0x80) is returned as -128.
        return mHeader.indicator;
    }

    public void setIndicator(byte indicator) {
        mHeader.indicator = indicator;
    }

    /**
     * Must be called before getBytes or setIndicator, since both use mHeader.
     */
    public void makeHeader(int totalLength, int frameNumber, byte indicator, int sequenceId) {
        mHeader = new Header();
        mHeader.prefix = HEADR_START;
        mHeader.indicator = indicator;
        mHeader.totalLength = totalLength;
        mHeader.p1 = frameNumber;
        mHeader.sequenceId = sequenceId;

        String headerMessage = "makeHeader " + mHeader.toString();
    }

    public void makeBody(byte[] originData, int offset, int length) {
        // An empty body is rejected, so every frame built here carries at least one body byte.
        if (length <= 0) {
            throw new IllegalArgumentException("set frame size first, size " + length);
        }
        mBody = ByteBuffer.allocate(length);

        int to = offset + length;
        for (int i = offset; i < to; ++i) {
            mBody.put(originData[i]);
        }
        ((Buffer) mBody).flip();
        // For example, a 20-byte body gives a 34-byte frame.
        mFrameSize = length + HEADER_SIZE;
    }

    public byte[] getBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(mFrameSize);
        buffer.put(mHeader.prefix);
        buffer.put(mHeader.indicator);
        // ByteBuffer writes ints big-endian, the same order parseHeader reads back.
        buffer.putInt(mHeader.totalLength);
        buffer.putInt(mHeader.p1);
        buffer.putInt(mHeader.sequenceId);
        buffer.put(mBody);
        ((Buffer) mBody).flip();
        return buffer.array();
    }

    public ByteBuffer getBody() {
        // Wraps the whole backing array regardless of position, so remaining() equals the body
        // length.
        return ByteBuffer.wrap(mBody.array());
    }

    public Header getHeader(){
        return mHeader;
    }

    public static Frame makeControlFrame(int command, int extra) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        // The extra int becomes a 4-byte big-endian body, so totalLength is 4.
        buffer.putInt(extra);
        ((Buffer) buffer).flip();
        return makeControlFrame(command, buffer.array());
    }

    public static Frame makeControlFrame(int command, byte[] extra) {
        Frame frame = new Frame();
        // For control frames p1 carries the command, and the header total equals the body length.
        frame.makeHeader(extra.length, command, Indicator.CONTROL, getNextSequence());
        frame.makeBody(extra, 0, extra.length);
        return frame;
    }

    public static int getNextSequence() {
        return mSequence++;
    }

    public static Header parseHeader(byte[] frame) {
        // Returns null rather than reading past the end of a short array.
        if(frame == null || frame.length < HEADER_SIZE) {
            return null;
        }

        Header header = new Header();

        ByteBuffer buffer = ByteBuffer.wrap(frame);
        header.prefix = buffer.get();
        header.indicator = buffer.get();
        header.totalLength = buffer.getInt();
        String totalLengthMessage = "parseHeader totalLength=" + header.totalLength;
        header.p1 = buffer.getInt();
        header.sequenceId = buffer.getInt();
        String dataMessage = "parseHeader data: " + ByteUtils.toHexString(frame, 0, frame.length);
        String headerMessage = "parseHeader " + header;
        return header;
    }

    public static Frame parseFrame(byte[] data) {
        if(data == null || data.length < HEADER_SIZE) {
            MLinkLog.log(TAG, "parseFrame, data length is too short");
            return null;
        }

        Header header = parseHeader(data);
        if(header == null) {
            return null;
        }

        Frame frame = new Frame();
        // Everything after the first 14 bytes becomes the body; FrameComposer later compares it
        // with the header total.
        frame.mBody = ByteBuffer.allocate(data.length - HEADER_SIZE);
        MLinkLog.log(TAG, "parseFrame, frame.mBody.put(" + (data.length - HEADER_SIZE) + ")");
        frame.mBody.put(data, HEADER_SIZE, data.length - HEADER_SIZE);
        ((Buffer) frame.mBody).flip();
        frame.mHeader = header;
        // The frame size is the received length, so getBytes reproduces the input.
        frame.mFrameSize = data.length;
        return frame;
    }

    @Override
    public String toString() {
        return new StringBuffer().append(getHexString(getBytes())).toString();

    }
}
