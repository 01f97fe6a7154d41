// Stands in for a Wi-Fi light that is paired over Bluetooth (not rebuilt: only what the app sees of
// it). It advertises the company's manufacturer data (pid, firmware version, sku, bound flag), offers
// the pairing service (a transfer characteristic that is written in frames and notifies in frames),
// and answers the network configuration the app writes: it takes the frames apart, decrypts the
// command, joins the network if the home access point accepts its name and key, and reports each
// step (connecting, got an IP, Wi-Fi connected, MQTT connecting, MQTT connected, bound) in signed
// frames as the pairing code reads them. Once its MQTT link is up it is online in the cloud
// stand-in's IoT state under its IoT id, with its firmware version, and keeps a link there over which
// it takes a firmware update: it downloads the image from the address it is given, reports its
// progress, checks that the image is its own product's and then runs (and reports) the new version.
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meizu.smarthome.iot.common.Uuids;
import com.meizu.smarthome.iot.pair.security.DataSignUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import cloud.CloudServer;
import cloud.CloudState;

public class WifiLight extends GattDevice {
    private static final int COMPANY = 0x03AB;
    private static final int FRAME_HEADER = 14;
    private static final int FRAME_BODY = 180;

    private final String mIotName;
    private final int mPid;
    private final int mSku;
    private volatile int[] mVersion;
    private final BluetoothGattCharacteristic mTransfer;
    private final ByteArrayOutputStream mIncoming = new ByteArrayOutputStream();
    private int mIncomingTotal = -1;
    private int mSequence = 0x100;
    private volatile boolean mBound;
    private volatile String mJoinedSsid;

    /** Its product (iot name, pid and sku as the catalogue's models list them), version as three numbers. */
    public WifiLight(String mac, String iotName, int pid, int sku, int... version) {
        super(mac, "MZ-LIGHT");
        mIotName = iotName;
        mPid = pid;
        mSku = sku;
        mVersion = version;
        BluetoothGattService pairing = service(Uuids.getTransferServiceUuid());
        mTransfer = writeNotify(pairing, Uuids.getRxCharUuid(), Uuids.getDesNotifyUuid());
        offer(pairing);
    }

    /** A light paired before: bound, on this network and online in the IoT cloud. */
    public void pairedEarlier(String ssid) {
        mBound = true;
        mJoinedSsid = ssid;
        goOnline();
    }

    /** The user resets the light: it leaves its network and the cloud (offline) and advertises unbound. */
    public void resetByUser() {
        mBound = false;
        mJoinedSsid = null;
        CloudServer.unlinkDevice(iotId());
        CloudState state = CloudServer.state();
        synchronized (state) {
            JsonObject iot = state.iot(iotId());
            if (iot != null) {
                iot.addProperty("online", false);
            }
        }
    }

    public String iotId() {
        return "03ab" + mac.toLowerCase(Locale.ROOT).replace(":", "");
    }

    public boolean isBound() {
        return mBound;
    }

    /** The network the light joined, or null. */
    public String joinedSsid() {
        return mJoinedSsid;
    }

    @Override
    public List<ScanResult> adverts() {
        byte[] data = new byte[23];
        byte[] addr = macBytes();
        System.arraycopy(addr, 0, data, 0, 6);
        data[8] = (byte) (mPid >> 8);
        data[9] = (byte) mPid;
        data[10] = (byte) mVersion[0];
        data[11] = (byte) mVersion[1];
        data[12] = (byte) mVersion[2];
        data[20] = (byte) mSku;
        data[21] = (byte) (mBound ? 0x04 : 0x00);
        ByteBuffer record = ByteBuffer.allocate(3 + 4 + data.length);
        record.put(new byte[]{2, 0x01, 0x06});
        record.put((byte) (3 + data.length)).put((byte) 0xFF).put((byte) COMPANY).put((byte) (COMPANY >> 8)).put(data);
        return Collections.singletonList(new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -55, 0));
    }

    byte[] macBytes() {
        String[] parts = mac.split(":");
        byte[] out = new byte[6];
        for (int i = 0; i < 6; i++) {
            out[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return out;
    }

    @Override
    protected void onWrite(Link link, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!characteristic.getUuid().equals(mTransfer.getUuid()) || value.length < FRAME_HEADER) {
            return;
        }
        ByteBuffer frame = ByteBuffer.wrap(value);
        frame.get();
        int indicator = frame.get();
        int total = frame.getInt();
        frame.getInt();
        frame.getInt();
        if (indicator == 0 || indicator == 1) {
            mIncoming.reset();
            mIncomingTotal = total;
        }
        mIncoming.write(value, FRAME_HEADER, value.length - FRAME_HEADER);
        if (mIncoming.size() >= mIncomingTotal) {
            byte[] payload = mIncoming.toByteArray();
            int end = payload.length;
            while (end > 0 && payload[end - 1] == 0) {
                end--;
            }
            onCommand(link, DataSignUtils.decode(new String(payload, 0, end, StandardCharsets.US_ASCII)));
        }
    }

    /** The network configuration command: join the network it names, then the cloud. */
    private void onCommand(Link link, String json) {
        JsonObject cmd = JsonParser.parseString(json).getAsJsonObject();
        if (cmd.get("cmd_t").getAsInt() != 0) {
            return;
        }
        String ssid = cmd.get("ssid").getAsString();
        String password = cmd.get("password").getAsString();
        List<int[]> steps = new ArrayList<>();
        steps.add(new int[]{1, 0});
        if (Air.homeWifiAccepts(ssid, password)) {
            steps.add(new int[]{3, 0});
            steps.add(new int[]{0, 0});
            steps.add(new int[]{7, 0});
            steps.add(new int[]{6, 0});
            steps.add(new int[]{4, 0});
        } else {
            // disconnected: authentication failed
            steps.add(new int[]{2, 202});
        }
        long at = 0;
        for (int[] step : steps) {
            at += 400;
            Air.radio().postDelayed(() -> {
                if (!inReach()) {
                    return;
                }
                if (step[0] == 6) {
                    mJoinedSsid = ssid;
                    goOnline();
                } else if (step[0] == 4) {
                    mBound = true;
                }
                report(link, step[0], step[1]);
            }, at);
        }
    }

    /** The light's MQTT link is up: the IoT cloud knows it online, with its firmware version. */
    private void goOnline() {
        CloudState state = CloudServer.state();
        synchronized (state) {
            JsonObject iot = state.iot(iotId());
            if (iot == null) {
                iot = state.newIot(iotId());
            }
            iot.addProperty("online", true);
            iot.getAsJsonObject("properties").addProperty("version", version());
            iot.getAsJsonObject("deviceInfo").addProperty("wifi_ssid", mJoinedSsid);
        }
        CloudServer.linkDevice(iotId(), (command, order) -> {
            if ("OTA_UPDATE".equals(command)) {
                new Thread(() -> update(order.get("firmwareUrl").getAsString()), "light_ota").start();
            }
        });
    }

    /** A firmware update: download, progress in the IoT state, then the image's version runs. */
    private void update(String url) {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            int total = Math.max(1, connection.getContentLength());
            try (java.io.InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[total / 10 + 1];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    image.write(buffer, 0, n);
                    reportOta(image.size() * 100 / total, 0);
                    Thread.sleep(20);
                }
            }
        } catch (IOException | InterruptedException e) {
            reportOta(-1, System.currentTimeMillis());
            return;
        }
        String head = new String(image.toByteArray(), 0, Math.min(64, image.size()), StandardCharsets.US_ASCII).split("\n")[0];
        String[] parts = head.split(" ");
        if (parts.length < 3 || !"MZFW".equals(parts[0]) || !mIotName.equals(parts[1])) {
            reportOta(-1, System.currentTimeMillis());
            return;
        }
        String[] numbers = parts[2].split("\\.");
        mVersion = new int[]{Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1]), Integer.parseInt(numbers[2])};
        CloudState state = CloudServer.state();
        synchronized (state) {
            JsonObject iot = state.iot(iotId());
            iot.getAsJsonObject("properties").addProperty("version", version());
            iot.getAsJsonObject("ota").addProperty("otaSuccessTime", System.currentTimeMillis());
            iot.addProperty("otaProgress", 100);
        }
    }

    private void reportOta(int progress, long errorTime) {
        CloudState state = CloudServer.state();
        synchronized (state) {
            JsonObject iot = state.iot(iotId());
            iot.addProperty("otaProgress", progress);
            if (errorTime > 0) {
                iot.getAsJsonObject("ota").addProperty("otaErrorTime", errorTime);
            }
        }
    }

    public String version() {
        return mVersion[0] + "." + mVersion[1] + "." + mVersion[2];
    }

    /** One state report: signed JSON, in frames of the transfer characteristic. */
    private void report(Link link, int state, int status) {
        JsonObject status_value = new JsonObject();
        status_value.addProperty("status", status);
        status_value.addProperty("message", "");
        JsonObject resp = new JsonObject();
        resp.addProperty("cmd_t", 0);
        resp.addProperty("sign", "20499699");
        resp.addProperty("state", state);
        resp.add("status_value", status_value);
        byte[] body = DataSignUtils.encode(resp.toString()).getBytes(StandardCharsets.US_ASCII);
        int sequence = mSequence++;
        int count = (body.length + FRAME_BODY - 1) / FRAME_BODY;
        for (int i = 0; i < count; i++) {
            int off = i * FRAME_BODY;
            int len = Math.min(FRAME_BODY, body.length - off);
            byte indicator = (byte) (count == 1 ? 0 : i == 0 ? 1 : i == count - 1 ? 3 : 2);
            ByteBuffer frame = ByteBuffer.allocate(FRAME_HEADER + len);
            frame.put((byte) '3').put(indicator).putInt(body.length).putInt(i).putInt(sequence).put(body, off, len);
            link.notify(mTransfer, frame.array());
        }
    }
}
