/*
 * Holds one link's MTU, the bytes of each frame taken by the link layer, and read and write
 * timeouts in seconds; LinkLayer derives its per-frame payload size and its total data cap from
 * these values.
 */
package com.meizu.mlink.transport;

/**
 * <pre>
 *
 * 用于描述链路层参数
 *
 */
public class LinkParam {

    public static final String TAG = "LinkParam";

    private int mtu;

    private int lyOccupied;

    private int readTimeout;

    private int writeTimeout;

    /**
     * Applications data buffer size.
     */
    public static final int MAX_BUFFER_SIZE = 4096;

    public static final int DEFAULT_READ_TIMEOUT = 30;

    public static final int DEFAULT_WRITE_TIMEOUT = 30;

    public class MTU {
        public static final int MTU_32 = 32;

        public static final int MTU_64 = 64;

        public static final int MTU_128 = 128;

        public static final int MTU_256 = 256;

        public static final int MTU_512 = 512;

        public static final int MTU_1K = 1024;

        public static final int MTU_MIN = MTU_32;

        public static final int MTU_MAX = MTU_1K;
    }

    /**
     * Requires mtu greater than occupied so the payload size starts positive; both timeouts start
     * at 30 seconds.
     */
    public LinkParam(int mtu, int occupied) {
        if (mtu <= occupied) {
            throw new IllegalArgumentException("mtu must bigger than occupied");
        }

        this.mtu = mtu;
        this.lyOccupied = occupied;
        this.readTimeout = DEFAULT_READ_TIMEOUT;
        this.writeTimeout = DEFAULT_WRITE_TIMEOUT;
    }

    /**
     * Payload bytes per frame: for example mtu 128 with 8 occupied gives 120.
     */
    public int getAvailableDataSize() {
        return mtu - lyOccupied;
    }

    public int getMtu() {
        return mtu;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public void setLinkLayerOccuopied(int occuopied) {
        this.lyOccupied = occuopied;
    }

    public void setMtu(int mtu) {
        String message = "setMtu >> " + mtu;

        this.mtu = mtu;
    }

    /**
     * Timeouts below 5 seconds are rejected, while 5 itself is allowed.
     */
    public void setReadTimeout(int readTimeout) {
        if (readTimeout < 5) {
            throw new IllegalArgumentException("timeout must bigger than 5 seconds");
        }

        this.readTimeout = readTimeout;
    }

    /**
     * Same 5-second minimum as the read timeout.
     */
    public void setWriteTimeout(int writeTimeout) {
        if (writeTimeout < 5) {
            throw new IllegalArgumentException("timeout must bigger than 5 seconds");
        }

        this.writeTimeout = writeTimeout;
    }

}
