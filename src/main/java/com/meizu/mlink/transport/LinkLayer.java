/*
 * Splits outgoing byte packages into frames written to an IDevice by one background writer thread,
 * and rebuilds incoming frames into packages or control commands. write and writeCommand queue
 * work in mProvider and mControlList and call startWrite, which creates or wakes WriteThread. That
 * thread sends control frames first, and sends app packages only after setIsSynced(true). onRead
 * keys partial packages by sequenceId in mComposerTable, starting a FrameComposer on a start
 * indicator and handing the finished result to the device. The writer loop drops composers older
 * than the read timeout.
 */
package com.meizu.mlink.transport;

import com.meizu.android.mlink.MLinkLog;
import com.meizu.android.mlink.proto.utils.ByteUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

/**
 * <pre>
 * 该类管理应用空间至另一端的所有数据包传送。
 * 该类将上层的整个数据包分解为指定大小的Frame，并交由上层实现的IDevice子类进行发送。
 *
 * 为防数据积压占用大量内存，待发送数据包数量以200为上限。
 * </pre>
 */
public class LinkLayer implements ILinkLayer {
    /**
     * 正常优先级
     */
    public static final int MIDDLE = 1;

    /**
     * 最高优先级
     */
    public static final int HIGH = 2;

    /**
     * 最低优先级
     */
    public static final int LOW = 0;

    /**
     * Queue bound checked in write with size > 200, so a write is still accepted when 200 packages
     * are queued and up to 201 may be held.
     */
    private static final int MAX_PACKAGE_SIZE = 200;

    /**
     * Size cap in MTU units for both outgoing data and an incoming totalLength; with an MTU of 128
     * the limit is 10240 * 128 = 1,310,720 bytes.
     */
    private static final int MAX_DATA_MULTIPLE_BY_MTU = 10 * 1024;

    private static final String TAG = "LinkLayer";

    private WriteThread mWriteThread;

    /**
     * Pending control frames, guarded by synchronizing on the list itself; the writer sends them
     * ahead of any app data.
     */
    private final ArrayList<Frame> mControlList;

    private final DataListProvider mProvider;

    private final IDevice mDevice;

    /**
     * Incoming packages under reassembly, keyed by sequenceId; an entry lives from its start frame
     * until the package completes or tryCleanRecvBuffer expires it.
     */
    private final ConcurrentHashMap<Integer, FrameComposer> mComposerTable;

    /**
     * Gates app data only, since control frames are sent either way; volatile because the writer
     * thread reads it while other threads set it.
     */
    private volatile boolean isSynced = false;



    public LinkLayer(IDevice device) {
        mDevice = device;
        mProvider = new DataListProvider();
        mControlList = new ArrayList<>();
        mComposerTable = new ConcurrentHashMap<>();
    }

    public boolean hasPackage() {
        return mProvider.getDataListSize() > 0;
    }

    private boolean isConnected() {
        return mDevice.getConnectionState() == 2;
    }

    @Override
    public byte[] getResponse(byte[] request) {
        return new byte[0];
    }

    @Override
    public int onRead(byte[] buffer) {
        MLinkLog.log(TAG, "onRead, data.length:" + buffer.length);
        StringBuilder sb = new StringBuilder();
        sb.append("onRead, data:");
        sb.append(ByteUtils.bytesToString(buffer, 0, buffer.length));
        mDevice.onTransgerDataChanged(new TransferUploadState(true));

        // A frame longer than the device's payload size (mtu minus occupied bytes) is rejected
        // before it is parsed.
        if (buffer.length > mDevice.getParam().getAvailableDataSize()) {
            MLinkLog.log(TAG, "onRead, frame mtu error.");
            return TransportLayerErrorCode.TL_ERR_READ_FRAME_FORMAT_EXCEPTION;
        }

        Frame frame = Frame.parseFrame(buffer);

        if (frame == null) {
            MLinkLog.log(TAG, "onRead, frame format exception.");
            return TransportLayerErrorCode.TL_ERR_READ_FRAME_FORMAT_EXCEPTION;
        }

        Frame.Header head = frame.getHeader();

        if (head == null) {
            MLinkLog.log(TAG, "onRead, frame format exception.");
            return TransportLayerErrorCode.TL_ERR_READ_FRAME_FORMAT_EXCEPTION;
        }

        MLinkLog.log(TAG, "onRead, header " + head.toString());

        if (head.prefix != Frame.HEADR_START) {
            MLinkLog.log(TAG, "onRead, wrong prefix indicator " + head.prefix);
            return TransportLayerErrorCode.TL_ERR_READ_FRAME_FORMAT_EXCEPTION;
        }

        // Indicators that open a new frame sequence
        if (head.indicator == 1
                || head.indicator == 0
                || head.indicator == -128) {

            // A second start frame for a sequenceId already in progress is ignored and reported as
            // success, so the earlier partial package keeps its slot.
            if (mComposerTable.containsKey(head.sequenceId)) {
                MLinkLog.log(TAG, "onRead, wrong data frame, duplicated sequenceId");
                return TransportLayerErrorCode.TL_ERR_NO_ERROR;
            }

            // The product is computed as long so a large MTU cannot overflow int; negative lengths
            // are rejected as well.
            if (head.totalLength < 0
                    || head.totalLength > (long) MAX_DATA_MULTIPLE_BY_MTU * mDevice.getParam().getMtu()) {
                MLinkLog.log(TAG, "onRead, wrong total length " + head.totalLength);
                return TransportLayerErrorCode.TL_ERR_READ_FRAME_FORMAT_EXCEPTION;
            }

            FrameComposer composer = new FrameComposer(head.totalLength);

            String createdInfo = "onRead, new FrameComposer#" + composer.hashCode() + " len=" + head.totalLength;

            mComposerTable.put(Integer.valueOf(head.sequenceId), composer);
        }

        // Continuation frames come straight here; without a composer made by an earlier start
        // frame they are reported as out of order.
        FrameComposer composer = mComposerTable.get(head.sequenceId);
        if (composer == null) {
            MLinkLog.log(TAG, "onRead, wrong data frame, start frame is missing");
            return TransportLayerErrorCode.TL_ERR_READ_FRAME_DISORDER;
        }

        String composerInfo = "onRead, frameComposer:" + composer;

        // addFrame returns true once the package is complete; the last frame's indicator picks
        // control command or app data, and removing the entry lets the sequenceId be reused.
        if (composer.addFrame(frame)) {
            if (frame.getIndicator() == -128) {
                processCommand(frame);
            } else {
                mDevice.onReadPackage(composer.getPackage().getDataBuffer().array());
            }
            mComposerTable.remove(Integer.valueOf(head.sequenceId));
        }

        return TransportLayerErrorCode.TL_ERR_NO_ERROR;
    }

    @Override
    public void setIsSynced(boolean isSynced) {
        MLinkLog.log(TAG, "setIsSynced " + isSynced);
        this.isSynced = isSynced;
        // Wakes the writer so app data already queued is sent as soon as sync is turned on.
        startWrite();
    }

    @Override
    public int write(byte[] data) {
        return write(data, MIDDLE);
    }

    @Override
    public int write(byte[] data, @Priority int priority) {
        // Returns 0 once queued; null or empty data, data over MAX_DATA_MULTIPLE_BY_MTU MTUs and a
        // full queue each return their own error code instead.
        if (data == null || data.length == 0) {
            return TransportLayerErrorCode.TL_ERR_WRITE_DATA_EMPTY;
        }

        if (data.length > MAX_DATA_MULTIPLE_BY_MTU * mDevice.getParam().getMtu()) {
            return TransportLayerErrorCode.TL_ERR_WRITE_DATA_TOO_LARGE;
        }

        int size = mProvider.getDataListSize();

        if (size > MAX_PACKAGE_SIZE) {
            return TransportLayerErrorCode.TL_ERR_WRITE_BUFFER_OVERFLOW;
        }

        // Adding and waking under the mProvider lock keeps the package and its wake-up together;
        // the priority is stored on the package itself.
        synchronized (mProvider) {
            AppDataPackage pkg = new AppDataPackage(data);
            pkg.setPriority(priority);
            mProvider.add(pkg);
            startWrite();
        }

        return 0;
    }

    @Override
    public boolean writeCommand(int command, byte[] data) {
        // Control frames skip the size and queue checks and the isSynced gate; the method returns
        // true because it only queues.
        Frame frame = Frame.makeControlFrame(command, data);

        synchronized (mControlList) {
            mControlList.add(frame);
        }

        startWrite();

        return true;
    }

    /**
     * The command code is header field p1; for codes 4 and 3 the first int of the body is logged,
     * and every command is then passed with its whole body array to the device.
     */
    private void processCommand(Frame frame) {
        int command = frame.getHeader().p1;
        MLinkLog.log(TAG, "processCommand " + command);

        switch (command) {
            case 4:
                int id = frame.getBody().getInt();
                MLinkLog.log(TAG, "processCommand, SYNC_COMPANION_ID  " + id);
                break;
            case 3:
                int mtu = frame.getBody().getInt();
                MLinkLog.log(TAG, "processCommand, SYNC_MTU  " + mtu);
                break;
            default:
                break;
        }

        mDevice.onControlCommandReceived(command, frame.getBody().array());
    }

    /**
     * Synchronized on the LinkLayer so a single writer is created at a time, and a finished thread
     * is replaced. Setting mWoken before notify lets the writer skip its idle wait even if it has
     * not reached wait yet.
     */
    private synchronized void startWrite() {
        MLinkLog.log(TAG, "startWrite.");

        if (mWriteThread == null || !mWriteThread.isAlive()) {
            mWriteThread = new WriteThread();
            mWriteThread.start();
            MLinkLog.log(TAG, "mWriteThread.start().");
        }

        synchronized (mWriteThread.lock) {
            mWriteThread.mWoken = true;
            mWriteThread.lock.notify();
        }
    }

    /**
     * Called by the writer under the LinkLayer lock, so the next startWrite builds a fresh thread.
     */
    private void release() {
        mWriteThread = null;
    }

    /**
     * Read timeout is in seconds; with the default 30, composers stamped before now minus 30,000
     * ms are removed. ConcurrentHashMap iterators allow this removal while onRead runs on another
     * thread.
     */
    private void tryCleanRecvBuffer() {
        int timeout = mDevice.getParam().getReadTimeout() * 1000;
        long low = System.currentTimeMillis() - timeout;

        for (Iterator<FrameComposer> iterator =
                     mComposerTable.values().iterator(); iterator.hasNext(); ) {
            FrameComposer composer = iterator.next();
            if (composer.getTimestamp() < low) {
                iterator.remove();
            }
        }
    }

    /**
     * Background loop that sends queued frames and exits when idle; lock and mWoken carry wake-ups
     * from startWrite.
     */
    public class WriteThread extends Thread {

        public final Object lock = new Object();

        /**
         * Set by startWrite and cleared at the top of each pass, both under lock, so a wake-up
         * arriving between the emptiness check and the wait is not lost.
         */
        private boolean mWoken;

        @Override
        public synchronized void start() {
            super.start();
        }

        @Override
        public void run() {
            MLinkLog.log(TAG, "run  ");
            while (true) {
                synchronized (lock) {
                    mWoken = false;
                }
                // With nothing queued, waits up to ten minutes for a wake-up.
                if ((mProvider.getDataListSize() + mControlList.size()) <= 0) {
                    try {
                        synchronized (lock) {
                            if (!mWoken) {
                                lock.wait(10 * 60 * 1000);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Still empty after the wait: the thread clears mWriteThread and exits, but checks
                // once more and calls startWrite if work arrived meanwhile, so that work still
                // gets a thread.
                if ((mProvider.getDataListSize() + mControlList.size()) <= 0) {
                    synchronized (LinkLayer.this) {
                        if (mWriteThread == this) {
                            release();
                        }
                    }
                    if ((mProvider.getDataListSize() + mControlList.size()) > 0) {
                        startWrite();
                    }
                    return;
                }

                sendControlFrames();

                // Before sync, app data stays queued and the loop waits up to 10 seconds on lock,
                // or until woken, before trying again.
                if (isSynced) {
                    sendAppData();
                } else {
                    try {
                        synchronized (lock) {
                            lock.wait(10 * 1000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Expiry of partial incoming packages runs once per pass, so it happens only while
                // the writer is running.
                tryCleanRecvBuffer();
            }
        }

        /**
         * Polls the busy flag every 10 ms; the counter gives up after 301 polls, about 3 seconds,
         * and writes anyway. Returns the device's result code.
         */
        public int sendFrame(Frame frame) {
            MLinkLog.log(TAG, "sendFrame, wait busy status "
                    + mDevice.isBusy());
            int count = 0;
            while (mDevice.isBusy()) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
                if (count++ == 300) {
                    break;
                }
            }
            MLinkLog.log(TAG, "sendFrame :" + frame.getHeader());
            return mDevice.writeFrame(frame);
        }

        /**
         * Sends control frames from the head one at a time, recursing until the list is empty.
         * Each frame is removed after its send whatever the result, so a failure is reported but
         * not resent; the lock is released during the send so writeCommand can keep adding.
         */
        public void sendControlFrames() {
            Frame frame;
            synchronized (mControlList) {
                if (mControlList.size() <= 0) {
                    return;
                }
                frame = mControlList.get(0);
            }

            int result = sendFrame(frame);

            synchronized (mControlList) {
                mControlList.remove(frame);
            }

            if (result != TransportLayerErrorCode.TL_ERR_NO_ERROR) {
                MLinkLog.log(TAG, "sendControlFrames Fail " + result);
                mDevice.onTransferErrorOccurred(result);
            }

            sendControlFrames();
        }

        /**
         * Sends whole packages one after another, recursing until hasPackage is false. Each
         * successful frame adds an ack; any error other than a write timeout abandons the package
         * and reports the last result.
         */
        public void sendAppData() {
            if (!hasPackage()) {
                return;
            }
            AppDataPackage dataPackage;
            synchronized (mProvider) {
                dataPackage = mProvider.getAppDataPackage();
            }

            // A null package from the provider is logged and skipped by recursing.
            if (null == dataPackage) {
                Timber.tag(TAG).e("null == dataPackage");
                sendAppData();
                return;
            }

            // Frame payload size is the device's available data size, the same limit onRead
            // applies to incoming frames.
            ArrayList<Frame> frames = FrameSplitter.getFrames(dataPackage.getDataBuffer(),
                    mDevice.getParam().getAvailableDataSize());

            if (null == frames) {
                Timber.tag(TAG).e("null == frames");
                sendAppData();
                return;
            }

            mDevice.onTransgerDataChanged(new TransferDownloadState(true));

            dataPackage.setFrameSize(frames.size());

            Timber.tag(TAG).d("sendPackage...");

            int result = TransportLayerErrorCode.TL_ERR_NO_ERROR;

            boolean retryFlag = false;

            for (Frame frame : frames) {

                result = sendFrame(frame);

                if (result == TransportLayerErrorCode.TL_ERR_NO_ERROR) {
                    dataPackage.increaseAck();
                    retryFlag = false;
                    continue;
                }

                // Disconnect drops every queued package and reports once; the recursive call then
                // finds nothing to send.
                if (result == TransportLayerErrorCode.TL_ERR_DISCONNECTED) {
                    mProvider.clear();
                    mDevice.onTransferErrorOccurred(result);
                    sendAppData();
                    return;
                }

                if (result != TransportLayerErrorCode.BLE_ERR_WRITE_TIMEOUT) {
                    Timber.tag(TAG).e("sendPackage error ");
                    break;
                }

                Timber.tag(TAG).e("sendPackage timeout " + retryFlag);

                if (retryFlag) {
                    break;
                }

                // Single resend of the timed-out frame; the loop moves on whatever its result, and
                // retryFlag makes a timeout on the very next frame end the package.
                result = sendFrame(frame);
                if (result == TransportLayerErrorCode.TL_ERR_NO_ERROR) {
                    dataPackage.increaseAck();
                }
                Timber.tag(TAG).e("sendPackage timeout " + true);
                retryFlag = true;
            }

            // Completion is judged by the package from the acks counted above; an unfinished
            // package reports the last result code to the device.
            if (dataPackage.isFinished()) {
                MLinkLog.log(TAG, "Send OK ");
            } else {
                MLinkLog.log(TAG, "Send Fail ");
                mDevice.onTransferErrorOccurred(result);
            }

            // The package leaves the queue whether or not it was fully sent.
            mProvider.remove(dataPackage);

            sendAppData();
        }
    }

    /**
     * Source-only marker for the LOW, MIDDLE and HIGH values passed to write.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Priority {}
}
