/*
 * Builds, serializes and parses the frames that carry payloads over the pairing transport. Each
 * frame is a 14-byte header (prefix, indicator, total length, p1 and sequence id) followed by a
 * body. Senders call makeHeader and makeBody, or makeControlFrame, and then getBytes. parseFrame
 * splits received bytes back into header and body for FrameComposer to reassemble. The static
 * sequence counter is shared by every frame made in the process.
 */
package com.meizu.smarthome.iot.pair.transport;

import androidx.annotation.Nullable;

import com.meizu.smarthome.util.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Frame {
   /**
    * Shared by every Frame; each getNextSequence call returns the current value and then
    * increments it.
    */
   private static int mSequence = 0;
    private final static String TAG = "IOT_Frame";

   /**
    * The ASCII character '3', written as the first byte of every header.
    */
   public static byte HEADR_START = '3';
   /**
    * One prefix byte, one indicator byte and three 4-byte ints.
    */
   public static final int HEADER_SIZE = 14;



    public static int getNextSequence(){
        return mSequence ++;
    }

    public static class Header{
       public  byte prefix;
       public  byte indicator;
       public int totalLength;
       public int p1;
       public  int sequenceId;
       @Override
       public String toString(){
           StringBuffer buf = new StringBuffer();
            buf.append("[pre=").append(prefix).append(", ind=").append(indicator)
                    .append(", tot=").append(totalLength).append(", p1=").append(p1)
                    .append(", seq=").append(sequenceId).append("]");
           return  buf.toString();
       }
   }
   /**
    * SINGLE carries a whole payload; START, MIDDLE and END carry its first, inner and last pieces;
    * CONTROL marks a control frame. As a byte, CONTROL is negative (-128).
    */
   public  static  class Indicator {
        public static final byte CONTROL = (byte)0x80;
        public static final byte  SINGLE =  0x0;
        public static final byte   START =  0x1;
        public static final byte  MIDDLE =  0x2;
        public static final byte     END =  0x3;
   }

   private  Header mHeader;
   private  ByteBuffer mBody;
   private  int mFrameSize;

   public  Header getHeader(){
       return mHeader;
   }

    public void makeHeader(final int totalLength, final int p1, final byte indicator, final  int sequenceId){
        mHeader = new Header();
        mHeader.prefix = HEADR_START;
        mHeader.indicator = indicator;
        mHeader.totalLength = totalLength;
        mHeader.p1 = p1;
        mHeader.sequenceId = sequenceId;
    }

    public void setIndicator(byte indicator) {
       this.mHeader.indicator = indicator;
    }

    /**
     * The byte is sign-extended, so CONTROL reads as -128, which still equals Indicator.CONTROL
     * because that constant widens the same way.
     */
    public int getIndicator() {
        return mHeader.indicator;
    }

    /**
     * Copies dp[offset] through dp[offset + size - 1] into a new body; if offset + size runs past
     * dp's end, it throws ArrayIndexOutOfBoundsException. The flip makes the body readable from
     * the start, and the recorded size includes the header, so a 4-byte body gives an 18-byte
     * frame.
     */
    public void makeBody(byte[] dp, int offset, int size){
        if(size <= 0 )
            throw new IllegalArgumentException("set frame size first, size " + size);

        mBody = ByteBuffer.allocate(size);
        final int dataEnd = offset + size;
        for( int i = offset ;i  < dataEnd ; i ++ ){
            mBody.put(dp[i]);
        }
        ((Buffer) mBody).flip();
        mFrameSize = size + HEADER_SIZE;
    }

    public ByteBuffer getBody(){
        // Wraps the whole backing array, so each call returns a fresh buffer at position 0
        // covering the full body.
        return ByteBuffer.wrap(mBody.array());
    }

    /**
     * makeHeader and makeBody must both have run, since the buffer size comes from makeBody and
     * the fields from makeHeader. Layout is prefix at 0, indicator at 1, totalLength at 2-5, p1 at
     * 6-9, sequenceId at 10-13 and the body from 14, with ints in ByteBuffer's default big-endian
     * order.
     */
    public byte[] getBytes(){
        ByteBuffer frameBuf = ByteBuffer.allocate(mFrameSize);
        frameBuf.put(mHeader.prefix);
        frameBuf.put(mHeader.indicator);
        frameBuf.putInt(mHeader.totalLength);
        frameBuf.putInt(mHeader.p1);
        frameBuf.putInt(mHeader.sequenceId);
        frameBuf.put(mBody);
        ((Buffer) mBody).flip();
        return frameBuf.array();
    }

    @Override
    public String toString() {
       return  new StringBuffer().append(getHexString(getBytes())).toString();
   }

    private String getHexString(byte[] array){
        if(array == null){
            return "";
        }

        try{
            StringBuilder sb = new StringBuilder();
            for(byte b:array){

                // Masking with 0xFF keeps negative bytes from printing as sign-extended ints, so
                // (byte) 0x80 becomes "80". A single digit gets a leading zero, and each byte is
                // written as "0X" plus two digits and a comma.
                String hex = Integer.toHexString(b & 0XFF);

                if(hex.length() == 1) {
                    hex = '0'+hex;
                }

                hex = hex.toUpperCase();

                sb.append("0X").append(hex).append(",");
            }

            return sb.toString();
        }catch (Exception _e){

            return "";
        }

    }

    public static class Command{
        public static final int ACK = 0;
        public static final int SYNC_MTU = 3;
        public static final int RESEND = 1;
        public static final int SYNC_COMPANION_ID = 4;
    }

    public static Frame makeControlFrame(final int p1, final int cmd){
        // Builds a 4-byte big-endian body holding cmd: RESEND (1) gives 00 00 00 01, so the
        // control frame's totalLength is 4.
        ByteBuffer buf = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
        buf.putInt(cmd);
        ((Buffer) buf).flip();
        return  makeControlFrame(p1, buf.array());
    }

    public static Frame makeControlFrame(final int p1, byte[] body){
        Frame controlFrame = new Frame();
        // Control frames always take the next shared sequence number and use the body length as
        // totalLength.
        controlFrame.makeHeader(body.length,  p1, Indicator.CONTROL, getNextSequence());
        controlFrame.makeBody(body, 0, body.length);
        return  controlFrame;
    }

    @Nullable
    public static Frame parseFrame(byte[] rawData){
        // Anything shorter than the 14-byte header is rejected with null. Everything after the
        // header becomes the body, and the header's totalLength is checked against it only later,
        // by FrameComposer.isValidLength.
        if(rawData == null || rawData.length < HEADER_SIZE){
            LogUtil.d(TAG,"Frame, data length is too short");
            return  null;
        }

        Header header =  parseHeader(rawData);
       if(header == null ){
           return  null;
       }
       Frame frame = new Frame();
        frame.mBody = ByteBuffer.allocate(rawData.length - HEADER_SIZE);
        LogUtil.d(TAG,"frame.mBody.put(" + (rawData.length - HEADER_SIZE) + ")" );
       frame.mBody.put(rawData,HEADER_SIZE, rawData.length - HEADER_SIZE );
       ((Buffer) frame.mBody).flip();
       frame.mHeader = header;
       frame.mFrameSize = rawData.length;

       return  frame;
    }



    @Nullable
    public static Header parseHeader(byte[] rawData){
        if(rawData == null || rawData.length < HEADER_SIZE){
            return  null;
        }

        Header header = new Header();
        // Fields are read in the same order and big-endian byte order that getBytes writes them.
        ByteBuffer buffer = ByteBuffer.wrap(rawData);
       header.prefix = buffer.get();
       header.indicator = buffer.get();
       header.totalLength = buffer.getInt();
       header.p1 = buffer.getInt();
       header.sequenceId = buffer.getInt();
       return  header;
    }
}
