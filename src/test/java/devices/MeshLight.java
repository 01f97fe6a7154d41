// Stands in for a Bluetooth-mesh light (not rebuilt: only what the app sees of it). Unprovisioned, it
// advertises the Mesh Provisioning service with its device UUID (device type, pid, sku, firmware
// version, flags) and offers that service over GATT; it answers the plain provisioning of the
// Espressif core stand-in (Invite -> Capabilities, Data -> Complete), keeps the network key, its
// unicast address and device key, and then offers the Mesh Proxy service instead. Over the proxy it
// answers the plain messages the pairing and control code send: proxy filter set-up (Filter Status),
// Config AppKey Add (AppKey Status), Composition Data Get (Composition Data Status), and the vendor
// property sets (0x4C: group address, group root, time, gateway) with a status carrying the same
// property id, as the app's message parsers read them. Provisioned, it also offers the ESP BLE OTA
// service (0x8018) the Espressif OTA stand-in (stubs/com/espressif/blemesh/ota) writes: a start command
// with the image size, 4 KiB sectors in packets, each sector acknowledged once its CRC16 checks, and a
// stop command acknowledged once the whole image arrived; it then runs the image's version (the
// "MZFW <iotName> <version>" head of the cloud stand-in's images) and, when a gateway relays it to the
// cloud, the cloud's state of its group shows that version. A light on a Realtek chip offers the
// Realtek DFU service instead, as the DFU stand-in (stubs/com/realsil) drives it: START_DFU with the
// image's size and CRC16, the image on the data characteristic, VALID_FW checked against both, and
// ACTIVE_IMAGE_RESET, after which it restarts into the new version.
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MeshLight extends GattDevice {
    static final UUID PROVISION = uuid16(0x1827);
    static final UUID PROXY = uuid16(0x1828);
    private static final UUID PROVISION_IN = uuid16(0x2ADB);
    private static final UUID PROVISION_OUT = uuid16(0x2ADC);
    private static final UUID PROXY_IN = uuid16(0x2ADD);
    private static final UUID PROXY_OUT = uuid16(0x2ADE);
    private static final UUID CCC = uuid16(0x2902);
    private static final UUID OTA = uuid16(0x8018);
    private static final UUID OTA_FIRMWARE = uuid16(0x8020);
    private static final UUID OTA_COMMAND = uuid16(0x8022);
    private static final int SECTOR = 4096;
    private static final UUID DFU = UUID.fromString("00006287-3c17-d293-8e48-14fe2e4da212");
    private static final UUID DFU_DATA = UUID.fromString("00006387-3c17-d293-8e48-14fe2e4da212");
    private static final UUID DFU_CONTROL = UUID.fromString("00006487-3c17-d293-8e48-14fe2e4da212");
    /** The two-byte opcode of the light's vendor property status. */
    private static final byte[] PROP_STATUS = {(byte) 0x82, 0x2E};

    private final int mType;
    private final int mPid;
    private final int mSku;
    private volatile int[] mVersion;
    private final BluetoothGattService mProvisionService;
    private final BluetoothGattService mProxyService;
    private final BluetoothGattCharacteristic mProvisionOut;
    private final BluetoothGattCharacteristic mProxyOut;
    private final BluetoothGattService mOtaService;
    private final BluetoothGattCharacteristic mOtaFirmware;
    private final BluetoothGattCharacteristic mOtaCommand;
    private final ByteArrayOutputStream mImage = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mSector = new ByteArrayOutputStream();
    private int mImageSize;
    private volatile String mCloudGroup;
    private BluetoothGattService mUpdateService;
    private BluetoothGattCharacteristic mDfuControl;
    private int mDfuSize;
    private int mDfuCrc;
    private boolean mDfuValid;
    private final ByteArrayOutputStream mSegments = new ByteArrayOutputStream();

    private volatile boolean mProvisioned;
    private volatile int mAddress;
    private volatile int mGroupAddress;
    private volatile byte[] mNetKey;
    private volatile byte[] mAppKey;
    private volatile boolean mGroupRoot;

    /** A light of this mesh device type, pid and sku (as the catalogue's models list them), and version. */
    public MeshLight(String mac, int deviceType, int pid, int sku, int... version) {
        super(mac, "MZ-MESH");
        mType = deviceType;
        mPid = pid;
        mSku = sku;
        mVersion = version;
        mProvisionService = service(PROVISION);
        writeNotify(mProvisionService, PROVISION_IN, CCC);
        mProvisionOut = writeNotify(mProvisionService, PROVISION_OUT, CCC);
        mProxyService = service(PROXY);
        writeNotify(mProxyService, PROXY_IN, CCC);
        mProxyOut = writeNotify(mProxyService, PROXY_OUT, CCC);
        mOtaService = service(OTA);
        mOtaFirmware = writeNotify(mOtaService, OTA_FIRMWARE, CCC);
        mOtaCommand = writeNotify(mOtaService, OTA_COMMAND, CCC);
        mUpdateService = mOtaService;
        offer(mProvisionService);
    }

    /** The light is built on a Realtek chip: it takes firmware over the Realtek DFU service. */
    public MeshLight onRealtekChip() {
        BluetoothGattService dfu = service(DFU);
        writeNotify(dfu, DFU_DATA, CCC);
        mDfuControl = writeNotify(dfu, DFU_CONTROL, CCC);
        mUpdateService = dfu;
        return this;
    }

    /**
     * Provisioned before into a network with these keys (hex) at this unicast address, in the cloud
     * as the group device cloudGroup (its iot id) whose gateway relays the light's state.
     */
    public void provisionedEarlier(String netKeyHex, String appKeyHex, int address, String cloudGroup) {
        mNetKey = hex(netKeyHex);
        mAppKey = hex(appKeyHex);
        mAddress = address;
        mCloudGroup = cloudGroup;
        mProvisioned = true;
        offer(mProxyService, mUpdateService);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    public boolean isProvisioned() {
        return mProvisioned;
    }

    public int address() {
        return mAddress;
    }

    public int groupAddress() {
        return mGroupAddress;
    }

    public boolean hasAppKey() {
        return mAppKey != null;
    }

    public String version() {
        return mVersion[0] + "." + mVersion[1] + "." + mVersion[2];
    }

    @Override
    public List<ScanResult> adverts() {
        ByteBuffer record = ByteBuffer.allocate(40);
        record.put(new byte[]{2, 0x01, 0x06});
        if (!mProvisioned) {
            byte[] uuid = new byte[18];
            String[] parts = mac.split(":");
            for (int i = 0; i < 6; i++) {
                uuid[i] = (byte) Integer.parseInt(parts[i], 16);
            }
            uuid[8] = (byte) mType;
            uuid[9] = (byte) (mPid >> 8);
            uuid[10] = (byte) mPid;
            uuid[11] = (byte) mSku;
            uuid[12] = (byte) mVersion[0];
            uuid[13] = (byte) mVersion[1];
            uuid[14] = (byte) mVersion[2];
            record.put(new byte[]{3, 0x03, 0x27, 0x18});
            record.put((byte) (3 + uuid.length)).put((byte) 0x16).put((byte) 0x27).put((byte) 0x18).put(uuid);
        } else {
            // Network identity: type 0 and an 8-byte network id taken from the network key.
            record.put(new byte[]{3, 0x03, 0x28, 0x18});
            record.put((byte) 12).put((byte) 0x16).put((byte) 0x28).put((byte) 0x18).put((byte) 0);
            record.put(mNetKey, 0, 8);
        }
        byte[] bytes = new byte[record.position()];
        record.rewind();
        record.get(bytes);
        return Collections.singletonList(new ScanResult(device, ScanRecord.parseFromBytes(bytes), -60, 0));
    }

    @Override
    protected void onWrite(Link link, BluetoothGattCharacteristic characteristic, byte[] value) {
        UUID id = characteristic.getUuid();
        if (id.equals(OTA_COMMAND) || id.equals(OTA_FIRMWARE)) {
            onOta(link, id, value);
            return;
        }
        if (id.equals(DFU_CONTROL) || id.equals(DFU_DATA)) {
            onDfu(link, id, value);
            return;
        }
        if ((!id.equals(PROVISION_IN) && !id.equals(PROXY_IN)) || value.length == 0) {
            return;
        }
        int sar = (value[0] >> 6) & 0x03;
        int type = value[0] & 0x3F;
        byte[] data = java.util.Arrays.copyOfRange(value, 1, value.length);
        if (sar != 0) {
            if (sar == 1) {
                mSegments.reset();
            }
            mSegments.write(data, 0, data.length);
            if (sar != 3) {
                return;
            }
            data = mSegments.toByteArray();
            mSegments.reset();
        }
        if (type == 3) {
            onProvisioning(link, data);
        } else if (type == 2) {
            // Set Filter Type / Add Addresses: Filter Status (white list, one entry)
            send(link, mProxyOut, 2, new byte[]{0x03, 0x00, 0x00, 0x01});
        } else if (type == 0) {
            onAccess(link, data);
        }
    }

    private void onProvisioning(Link link, byte[] pdu) {
        int type = pdu[0] & 0x3F;
        if (type == 0x00) {
            // Capabilities: one element, FIPS P-256, no OOB
            send(link, mProvisionOut, 3, new byte[]{0x01, 0x01, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
        } else if (type == 0x07 && pdu.length >= 26) {
            mNetKey = java.util.Arrays.copyOfRange(pdu, 1, 17);
            mAddress = ((pdu[24] & 0xff) << 8) | (pdu[25] & 0xff);
            mProvisioned = true;
            // From now on a connection (or a new discovery) finds the proxy service.
            offer(mProxyService, mUpdateService);
            send(link, mProvisionOut, 3, new byte[]{0x08});
        }
    }

    private void onAccess(Link link, byte[] data) {
        int first = data[0] & 0xff;
        int opLen = (first & 0x80) == 0 ? 1 : ((first & 0x40) == 0 ? 2 : 3);
        int opcode = 0;
        for (int i = 0; i < opLen; i++) {
            opcode = opcode << 8 | (data[i] & 0xff);
        }
        byte[] params = java.util.Arrays.copyOfRange(data, opLen, data.length);
        if (opcode == 0x00 && params.length >= 19) {
            // Config AppKey Add -> AppKey Status (success, the same key indexes)
            mAppKey = java.util.Arrays.copyOfRange(params, 3, 19);
            send(link, mProxyOut, 0, new byte[]{(byte) 0x80, 0x03, 0x00, params[0], params[1], params[2]});
        } else if (opcode == 0x8008) {
            // Composition Data Status, page 0: company 0x03AB, pid, version id, one element
            send(link, mProxyOut, 0, new byte[]{0x02, 0x00, (byte) 0xAB, 0x03, (byte) mPid, (byte) (mPid >> 8),
                    (byte) mVersion[2], (byte) mVersion[1], 0x0A, 0x00, 0x03, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x10});
        } else if (opcode == 0x4C && params.length >= 2) {
            onPropertySet(link, (params[0] & 0xff) | (params[1] & 0xff) << 8, params);
        }
    }

    /** A vendor property set: the light keeps what it is told and answers with the property's status. */
    private void onPropertySet(Link link, int prop, byte[] params) {
        byte[] status;
        if (prop == 9 && params.length >= 4) {
            mGroupAddress = ((params[2] & 0xff) << 8) | (params[3] & 0xff);
            status = new byte[]{0x00, 0x01};
        } else if (prop == 0x33) {
            mGroupRoot = true;
            status = new byte[]{0x01};
        } else {
            status = new byte[]{0x00, 0x01};
        }
        byte[] reply = new byte[PROP_STATUS.length + 2 + status.length];
        System.arraycopy(PROP_STATUS, 0, reply, 0, 2);
        reply[2] = (byte) prop;
        reply[3] = (byte) (prop >> 8);
        System.arraycopy(status, 0, reply, 4, status.length);
        send(link, mProxyOut, 0, reply);
    }

    /** The ESP OTA exchange: commands [id LE16][payload][CRC16 LE], packets [sector LE16][seq][data]. */
    private void onOta(Link link, UUID id, byte[] value) {
        if (id.equals(OTA_COMMAND) && value.length >= 20) {
            int cmd = u16(value, 0);
            int status = crc16(value, 18) == u16(value, 18) ? 0 : 1;
            if (cmd == 0x0001) {
                mImageSize = (int) ((value[2] & 0xffL) | (value[3] & 0xffL) << 8 | (value[4] & 0xffL) << 16 | (value[5] & 0xffL) << 24);
                mImage.reset();
                mSector.reset();
            } else if (cmd == 0x0002) {
                byte[] image = mImage.toByteArray();
                int[] version = status == 0 && image.length == mImageSize ? versionOf(image) : null;
                if (version == null) {
                    status = 1;
                }
                link.notify(mOtaCommand, new byte[]{0x02, 0x00, (byte) status, 0x00});
                if (version != null) {
                    mVersion = version;
                    relayVersion();
                }
            }
            return;
        }
        if (id.equals(OTA_FIRMWARE) && value.length >= 3) {
            int sector = u16(value, 0);
            int seq = value[2] & 0xff;
            if (seq != 0xFF) {
                mSector.write(value, 3, value.length - 3);
                return;
            }
            mSector.write(value, 3, value.length - 5);
            byte[] data = mSector.toByteArray();
            mSector.reset();
            int status = sector * SECTOR == mImage.size() && crc16(data, data.length) == u16(value, value.length - 2) ? 0 : 1;
            if (status == 0) {
                mImage.write(data, 0, data.length);
            }
            link.notify(mOtaFirmware, new byte[]{(byte) sector, (byte) (sector >> 8), (byte) status, 0x00});
        }
    }

    /** The Realtek DFU exchange: control point opcodes, answered [0x10][opcode][1 success, 2 failure]. */
    private void onDfu(Link link, UUID id, byte[] value) {
        if (id.equals(DFU_DATA)) {
            mImage.write(value, 0, value.length);
            return;
        }
        if (value.length == 0) {
            return;
        }
        int op = value[0];
        if (op == 0x01 && value.length >= 7) {
            mDfuSize = (int) ((value[1] & 0xffL) | (value[2] & 0xffL) << 8 | (value[3] & 0xffL) << 16 | (value[4] & 0xffL) << 24);
            mDfuCrc = u16(value, 5);
            mDfuValid = false;
            mImage.reset();
            link.notify(mDfuControl, new byte[]{0x10, 0x01, 0x01});
        } else if (op == 0x03) {
            byte[] image = mImage.toByteArray();
            mDfuValid = image.length == mDfuSize && crc16(image, image.length) == mDfuCrc && versionOf(image) != null;
            link.notify(mDfuControl, new byte[]{0x10, 0x03, (byte) (mDfuValid ? 0x01 : 0x02)});
        } else if (op == 0x04 && mDfuValid) {
            mVersion = versionOf(mImage.toByteArray());
            mDfuValid = false;
            relayVersion();
            restart(link);
        }
    }

    /** The version the image's head names ("MZFW <iotName> <a.b.c>"), or null. */
    private static int[] versionOf(byte[] image) {
        String head = new String(image, 0, Math.min(64, image.length), java.nio.charset.StandardCharsets.US_ASCII);
        String[] words = head.split("[ \n]");
        if (words.length < 3 || !words[0].equals("MZFW")) {
            return null;
        }
        String[] parts = words[2].split("\\.");
        return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
    }

    /** The gateway passes the light's running version on to the cloud (its group's state). */
    private void relayVersion() {
        String group = mCloudGroup;
        if (group == null) {
            return;
        }
        cloud.CloudState state = cloud.CloudServer.state();
        synchronized (state) {
            com.google.gson.JsonObject iot = state.iot(group);
            if (iot == null) {
                return;
            }
            iot.getAsJsonObject("properties").addProperty("version", version());
            if (iot.has("devices")) {
                for (com.google.gson.JsonElement e : iot.getAsJsonArray("devices")) {
                    com.google.gson.JsonObject props = e.getAsJsonObject().getAsJsonObject("properties");
                    if (mac.equalsIgnoreCase(props.get("bleMac").getAsString())) {
                        props.addProperty("version", version());
                    }
                }
            }
        }
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    /** CRC-16/CCITT (polynomial 0x1021, initial 0), as the OTA exchange checks it. */
    private static int crc16(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    /** One proxy PDU to the app, in segments that fit a notification. */
    private void send(Link link, BluetoothGattCharacteristic out, int type, byte[] payload) {
        int max = 19;
        if (payload.length <= max) {
            byte[] pdu = new byte[payload.length + 1];
            pdu[0] = (byte) type;
            System.arraycopy(payload, 0, pdu, 1, payload.length);
            link.notify(out, pdu);
            return;
        }
        for (int off = 0; off < payload.length; off += max) {
            int len = Math.min(max, payload.length - off);
            int sar = off == 0 ? 1 : (off + len >= payload.length ? 3 : 2);
            byte[] pdu = new byte[len + 1];
            pdu[0] = (byte) (sar << 6 | type);
            System.arraycopy(payload, off, pdu, 1, len);
            link.notify(out, pdu);
        }
    }
}
