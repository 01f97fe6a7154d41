/*
 * Sends byte payloads over one GATT characteristic by splitting them into MTU-sized frames, and
 * rebuilds incoming frames into packages keyed by sequence id. send replaces the outgoing queue
 * and writes its first frame, and each nextCmd call writes one more, so the queue drains only as
 * fast as nextCmd is invoked. onRead parses each received chunk and starts a composer on start
 * indicators. When a package completes it goes to onReadPackage, which decodes it to JSON and
 * hands matching responses to the subclass through notifyPairState.
 */
package com.meizu.smarthome.iot.pair;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.meizu.smarthome.ble.common.BleConfig;
import com.meizu.smarthome.iot.pair.data.DeviceCmdResponse;
import com.meizu.smarthome.iot.pair.security.DataSignUtils;
import com.meizu.smarthome.iot.pair.transport.Frame;
import com.meizu.smarthome.iot.pair.transport.FrameComposer;
import com.meizu.smarthome.iot.pair.transport.FrameSplitter;
import com.meizu.smarthome.util.HexUtil;
import com.meizu.smarthome.util.LogUtil;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 命令处理类（分帧发送，组帧接收）
 */
public abstract class CmdHandler implements ICmdHandler {

    private static final String TAG = "IOT_PairHandler";

    /**
     * 帧头长度
     */
    private static final int HEADER_SIZE = 3;

    /**
     * Read once when the class loads, and every frame's payload is capped at this minus the
     * header; for example, an MTU of 20 leaves 17 data bytes per frame.
     */
    public static final int MTU = BleConfig.get().getMtu();

    /**
     * 写入类型为默认（需要回复）
     */
    private static final int WRITE_TYPE = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

    private final BluetoothGatt mGatt;
    /**
     * Frames still waiting to be written, replaced by each send and consumed one per nextCmd; it
     * is a plain list with no synchronization.
     */
    private final LinkedList<Frame> mFrames = new LinkedList<>();
    /**
     * One composer per incoming sequenceId. It is removed when its package completes, or replaced
     * when a new start frame reuses the id.
     */
    private final ConcurrentHashMap<Integer, FrameComposer> mComposerTable = new ConcurrentHashMap<>();
    private final BluetoothGattCharacteristic mTransportChar;

    /**
     * Every write goes to this gatt and characteristic.
     */
    public CmdHandler(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        mGatt = gatt;
        mTransportChar = characteristic;
    }

    public int getAvailableDataSize() {
        return MTU - HEADER_SIZE;
    }

    public void nextCmd() {
        // With an empty queue this only logs, so extra nextCmd calls are harmless.
        if (mFrames.peek() != null) {
            Frame frame = mFrames.poll();
            Objects.requireNonNull(frame);
            sendFrame(frame);
        } else {
            LogUtil.i(TAG, "send finish");
        }
    }

    public void onRead(byte[] data) {
        Frame frame = Frame.parseFrame(data);
        if (frame == null) {
            LogUtil.e(TAG, "parseFrame return null!");
            return;
        }

        Frame.Header header = frame.getHeader();
        if (header == null) {
            LogUtil.e(TAG, "frame getHeader return null!");
            return;
        }

        // check the prefix indicator
        // invalid frame, just ignore
        if (header.prefix != Frame.HEADR_START) {
            LogUtil.e(TAG, " wrong prefix indicator : " + header.prefix);
            return;
        }

        // start of a package, let's init a frame composer and bind it
        // with the sequence id
        //
        if ((header.indicator == 1) ||
                (header.indicator == 0) ||
                (header.indicator == -128)) {

            // duplicated sequenceId restarts the package
            if (mComposerTable.containsKey(header.sequenceId)) {
                // A start frame whose id is still being assembled replaces the unfinished composer.
                LogUtil.e(TAG, "wrong data frame, duplicated sequenceId");
                mComposerTable.put(header.sequenceId, new FrameComposer(header.totalLength));
            } else {
                // cache the composer
                FrameComposer composer = new FrameComposer(header.totalLength);
                mComposerTable.put(header.sequenceId, composer);
            }
        }

        // The start frame also reaches this lookup, so a one-frame package completes on the same
        // call; later frames with an unknown id are dropped.
        FrameComposer composer = mComposerTable.get(header.sequenceId);
        if (composer == null) {
            // wrong sequenceId
            // no start frame exists, this frame is invalid
            // ignore the frame
            LogUtil.w(TAG, "wrong data frame, start frame is missing");
            return;
        }

        // the composer add frame and then go on.
        // ready to return composed package
        if (composer.addFrame(frame)) {

            // A completed package whose last frame has indicator -128 goes to processCommand,
            // which only logs, instead of onReadPackage.
            if (frame.getIndicator() == -128) {
                processCommand(frame);
            } else {
                onReadPackage(composer.getPackage().getDataBuffer().array());
            }

            // remove the finished composer
            mComposerTable.remove(header.sequenceId);
        }
    }

    @SuppressLint("MissingPermission")
    private void sendFrame(Frame frame) {
        byte[] value = frame.getBytes();
        LogUtil.i(TAG, "start send frame, value= " + HexUtil.encodeHexStr(value));
        LogUtil.i(TAG, "start send frame, length= " + value.length);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, each write first blocks the calling thread for 1.5 seconds, and
            // the newer overload returns a status code instead of a boolean.
            SystemClock.sleep(1500);
            int result = mGatt.writeCharacteristic(mTransportChar, value, WRITE_TYPE);
            LogUtil.i(TAG, "sendFrame result = " + result);
        } else {
            // The older API takes the value and write type from the characteristic object itself,
            // so both are set before the write.
            mTransportChar.setValue(value);
            mTransportChar.setWriteType(WRITE_TYPE);
            boolean result = mGatt.writeCharacteristic(mTransportChar);
            LogUtil.i(TAG, "sendFrame result = " + result);
        }
    }

    /**
     * Subclasses receive the parsed responses that passed the filter in onReadPackage.
     */
    protected abstract void notifyPairState(@NonNull DeviceCmdResponse response);

    private void processCommand(Frame frame) {
        LogUtil.d(TAG, "call processCommand");
    }

    @Override
    public void send(byte[] rawData) {
        LogUtil.i(TAG, "start send, data length= " + rawData.length);


        // Each frame carries at most getAvailableDataSize bytes of the payload.
        List<Frame> frames = FrameSplitter.getFrames(ByteBuffer.wrap(rawData), getAvailableDataSize());

        if (frames.isEmpty()) {
            LogUtil.w(TAG, "frames is empty");
            return;
        }

        // Frames left over from an earlier send that were not yet written are discarded.
        mFrames.clear();
        mFrames.addAll(frames);

        // Only the first frame goes out now; the rest wait for nextCmd.
        Frame frame = mFrames.poll();
        Objects.requireNonNull(frame);
        sendFrame(frame);
    }

    @Override
    public void onReadPackage(byte[] receivedPackage) {
        // The bytes become a string in the platform default charset and are then decoded into JSON
        // text.
        String strResponse = DataSignUtils.decode(new String(receivedPackage));
        LogUtil.w(TAG, "onGetData: " + strResponse);
        try {
            // Numbers in untyped fields stay lazily parsed instead of becoming doubles, and nulls
            // are kept.
            Gson gson = new GsonBuilder()
                    .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
                    .serializeNulls().create();
            DeviceCmdResponse response = gson.fromJson(strResponse, DeviceCmdResponse.class);

            // Other responses, null results and parse errors are dropped, and exceptions only
            // print a stack trace.
            if (response != null && response.isIntermediaryNetConfigResp()) {
                notifyPairState(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
