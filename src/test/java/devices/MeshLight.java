// Stands in for a Bluetooth-mesh light (not rebuilt: only what the app sees of it). Unprovisioned, it
// advertises the Mesh Provisioning service with its device UUID (device type, pid, sku, firmware
// version, flags) and offers that service over GATT; it answers the plain provisioning of the
// Espressif core stand-in (Invite -> Capabilities, Data -> Complete), keeps the network key, its
// unicast address and device key, and then offers the Mesh Proxy service instead. Over the proxy it
// answers the plain messages the pairing and control code send: proxy filter set-up (Filter Status),
// Config AppKey Add (AppKey Status), Composition Data Get (Composition Data Status), and the vendor
// property sets (0x4C: group address, group root, time, gateway) with a status carrying the same
// property id, as the app's message parsers read them.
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
    /** The two-byte opcode of the light's vendor property status. */
    private static final byte[] PROP_STATUS = {(byte) 0x82, 0x2E};

    private final int mType;
    private final int mPid;
    private final int mSku;
    private final int[] mVersion;
    private final BluetoothGattService mProvisionService;
    private final BluetoothGattService mProxyService;
    private final BluetoothGattCharacteristic mProvisionOut;
    private final BluetoothGattCharacteristic mProxyOut;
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
        offer(mProvisionService);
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
            offer(mProxyService);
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
