/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: one infrared
 * frame of a key. data is the coded frame that irdnasdk.IrDnaSdkHelper.getIrCode expands into
 * on/off durations; ir_mark identifies the code, so remotes that send the same frame for a key
 * share the mark (the exact-match search compares marks).
 */
package com.tiqiaa.remote.entity;

import java.util.Arrays;

public class Infrared {
    private int freq;
    private byte[] data;
    private int ir_mark;

    public Infrared() {
    }

    public Infrared(int freq, byte[] data) {
        this.freq = freq;
        setData(data);
    }

    public int getFreq() { return freq; }
    public void setFreq(int freq) { this.freq = freq; }
    public byte[] getData() { return data; }

    /** Sets the frame and recomputes its mark. */
    public void setData(byte[] data) {
        this.data = data;
        this.ir_mark = data == null ? 0 : Arrays.hashCode(data) & 0x7fffffff;
    }

    public int getIr_mark() { return ir_mark; }
}
