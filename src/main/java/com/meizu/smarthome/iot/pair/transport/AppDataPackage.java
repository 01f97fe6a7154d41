/*
 * Holds one reassembled or outgoing application payload in a fixed-size buffer, along with a send
 * priority and counters that track acknowledged frames. FrameComposer creates it from the first
 * frame's body and appends later frame bodies, and DataListProvider files it by priority.
 */
package com.meizu.smarthome.iot.pair.transport;

import com.meizu.smarthome.util.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AppDataPackage {
    private final  ByteBuffer mDataBuffer;
    private int mFrameSize;
    private int mAckCount;
    private int priority=1;//优先级默认一般优先级
    private final static String TAG = "AppDataPackage";

    public AppDataPackage(byte[] dataArr){
        // The buffer is exactly the array's length, and after put its position sits at the end, so
        // append would find no room.
        mDataBuffer = ByteBuffer.allocate(dataArr.length);
        mDataBuffer.put(dataArr);
        mFrameSize = 0;
        mAckCount = 0;
    }

    public AppDataPackage(int length, ByteBuffer in){
        mDataBuffer = ByteBuffer.allocate(length);
        mDataBuffer.put(in);
        ((Buffer) in).flip();
        mFrameSize = 0;
        mAckCount = 0;
    }

    /**
     * 合包
     * */
   public void append(ByteBuffer in ) {
       LogUtil.d(TAG,"-- >> append");
       // A chunk larger than the space left is logged and dropped whole, leaving the buffer
       // unchanged.
       if (in.remaining() > mDataBuffer.remaining()) {
           LogUtil.d(TAG,"append exceeds package length");
           return;
       }
       mDataBuffer.put(in);
    }

   public ByteBuffer getDataBuffer(){
        // Wraps the whole backing array, including any part not yet filled, so its length is
        // always the capacity given at construction.
        return ByteBuffer.wrap(mDataBuffer.array());
    }

   public  int getPriority(){
        return this.priority;
   }

   public  void increaseAck(){
        ++this.mAckCount;
   }

   public  boolean isFinished(){
        // Both counters start at 0, so a new package counts as finished until setFrameSize sets a
        // nonzero size.
        return this.mAckCount == this.mFrameSize;
   }

  public  void setFrameSize(int size){
        this.mFrameSize = size;
  }

  public void setPriority(int priorGrade ){
        this.priority = priorGrade;
  }

}
