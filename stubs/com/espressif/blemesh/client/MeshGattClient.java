// Stand-in for com.espressif.blemesh.client.MeshGattClient of the Espressif BLE-mesh library. It connects
// through the app's BLE layer, finds the Mesh Provisioning (0x1827) or Mesh Proxy (0x1828) service and
// exchanges proxy PDUs over their data in/out characteristics. The mesh network layer (keys, encryption,
// provisioning key exchange) is not carried out: each message goes over the GATT connection as its plain
// access payload (opcode + parameters), and replies are read the same way. Two caller forms are served: a
// client made with a message parser and connected with connect(boolean, IConnectCallback), and one made for a
// BluetoothDevice and connected with connect(Context), whose raw GATT events go to setGattCallback's callback.
package com.espressif.blemesh.client;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.espressif.blemesh.client.abs.IMessageParser;
import com.espressif.blemesh.client.abs.PrivateMeshGattClientAbs;
import com.espressif.blemesh.client.callback.MeshGattCallback;
import com.espressif.blemesh.client.callback.MessageCallback;
import com.espressif.blemesh.model.Network;
import com.espressif.blemesh.model.Node;
import com.espressif.blemesh.model.message.MeshMessage;
import com.espressif.blemesh.model.message.standard.AppKeyAddMessage;
import com.espressif.blemesh.model.message.standard.CompositionDataGetMessage;
import com.espressif.blemesh.model.message.standard.ModelAppBindMessage;
import com.espressif.blemesh.model.message.standard.ModelSubscriptionAddMessage;
import com.espressif.blemesh.model.message.standard.proxyconfiguration.AddAddressesToFilterMessage;
import com.espressif.blemesh.model.message.standard.proxyconfiguration.SetFilterTypeMessage;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.ble.callback.IConnectCallback;
import com.meizu.smarthome.ble.connect.BleConnectDevice;
import com.meizu.smarthome.ble.connect.BleConnectionPool;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class MeshGattClient extends PrivateMeshGattClientAbs {
    private static final String TAG = "MeshGattClient";

    static final UUID SERVICE_PROVISION = uuid16(0x1827);
    static final UUID SERVICE_PROXY = uuid16(0x1828);
    static final UUID CHAR_PROVISION_IN = uuid16(0x2ADB);
    static final UUID CHAR_PROVISION_OUT = uuid16(0x2ADC);
    static final UUID CHAR_PROXY_IN = uuid16(0x2ADD);
    static final UUID CHAR_PROXY_OUT = uuid16(0x2ADE);
    private static final UUID DESC_CCC = uuid16(0x2902);

    static final int PROXY_TYPE_NETWORK = 0;
    static final int PROXY_TYPE_CONFIG = 2;
    static final int PROXY_TYPE_PROVISIONING = 3;

    private static final int PROXY_OPCODE_FILTER_STATUS = 0x03;

    private final IMessageParser mParser;
    private BluetoothDevice mDevice;
    private byte[] mDeviceUUID;
    private long mAppAddr;
    private long mDeviceAddress;
    private MeshGattCallback mMeshCallback;
    private boolean mProvisioned;

    private final LinkedList<WriteItem> mWriteQueue = new LinkedList<>();
    private boolean mWriting;
    private final ByteArrayOutputStream mSegments = new ByteArrayOutputStream();
    private final Messenger mMessenger = new Messenger();
    private MeshGattProvisioner mProvisioner;
    private volatile BluetoothGattCallback mGattCallback;
    private final UserGattForwarder mUserForwarder = new UserGattForwarder();
    private BleConnectDevice mForwardedTo;

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    public MeshGattClient(IMessageParser parser) {
        mParser = parser;
    }

    /** A client for one device; replies not decoded here reach no parser. */
    public MeshGattClient(BluetoothDevice device) {
        mParser = null;
        mDevice = device;
    }

    /** Receives every GATT event of the connection made by connect(Context); null detaches it. */
    public void setGattCallback(BluetoothGattCallback callback) {
        mGattCallback = callback;
    }

    /**
     * Connects through the app's BLE layer (which uses its own application context); the services found
     * are reported to the mesh callback, and the raw GATT events to the callback of setGattCallback.
     */
    public void connect(Context context) {
        connect(false, null);
        BleConnectDevice device = mDevice == null ? null : BleConnectionPool.find(mDevice.getAddress());
        // A device reused from the connection pool already has the forwarder.
        if (device != null && device != mForwardedTo) {
            mForwardedTo = device;
            device.addGattCallback(mUserForwarder);
        }
    }

    @Override
    public void setAppAddr(long appAddr) {
        mAppAddr = appAddr;
    }

    @Override
    public void setDeviceAddress(long deviceAddress) {
        mDeviceAddress = deviceAddress;
    }

    @Override
    public void setDevice(BluetoothDevice bleDevice) {
        mDevice = bleDevice;
    }

    @Override
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    @Override
    public byte[] getDeviceUUID() {
        return mDeviceUUID;
    }

    @Override
    public void setDeviceUUID(byte[] deviceUUID) {
        mDeviceUUID = deviceUUID;
    }

    @Override
    public void setMeshCallback(MeshGattCallback callback) {
        mMeshCallback = callback;
    }

    long getAppAddr() {
        return mAppAddr;
    }

    long getDeviceAddress() {
        return mDeviceAddress;
    }

    /**
     * Connects; once the services are known the provisioning or proxy service is reported to the
     * mesh callback, then success is passed on to callback.
     */
    @Override
    public void connect(boolean isAutoConnect, IConnectCallback callback) {
        mProvisioned = isAutoConnect;
        connectGatt(new IConnectCallback() {
            @Override
            public void onConnectSuccess(BleConnectDevice device) {
                handleServices(device == null ? getGatt() : device.getGatt());
                if (callback != null) {
                    callback.onConnectSuccess(device);
                }
            }

            @Override
            public void onDisconnect(boolean isActive) {
                if (callback != null) {
                    callback.onDisconnect(isActive);
                }
            }

            @Override
            public void onConnectFailure(String reason) {
                if (callback != null) {
                    callback.onConnectFailure(reason);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        disconnectGatt();
    }

    /** Discovers the services again, clearing the platform cache, and reports them once more. */
    @Override
    public void refreshGattServices() {
        if (!discoverServices(true)) {
            Log.w(TAG, "refreshGattServices: discover failed");
        }
    }

    public void discoverGattServices() {
        discoverServices(false);
    }

    @Override
    public void close() {
        BluetoothGatt gatt = getGatt();
        if (gatt != null) {
            gatt.close();
        }
    }

    @Override
    public void releaseNotify() {
        BluetoothGatt gatt = getGatt();
        if (gatt == null) {
            return;
        }
        for (UUID[] ids : new UUID[][]{{SERVICE_PROXY, CHAR_PROXY_OUT}, {SERVICE_PROVISION, CHAR_PROVISION_OUT}}) {
            BluetoothGattService service = gatt.getService(ids[0]);
            BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(ids[1]);
            if (c != null) {
                gatt.setCharacteristicNotification(c, false);
            }
        }
    }

    @Override
    public void release() {
        super.release();
        synchronized (mWriteQueue) {
            mWriteQueue.clear();
            mWriting = false;
        }
        mMessenger.mCallback = null;
    }

    /** Proxy filter set-up: a white list, to which the messenger's callers then add addresses. */
    @Override
    protected void proxyFilterInit() {
        Node node = new Node();
        node.setUnicastAddress(mDeviceAddress);
        mMessenger.mLastConfig = SetFilterTypeMessage.class;
        mMessenger.send(new SetFilterTypeMessage(node, 0));
    }

    private void handleServices(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        BluetoothGattService proxy = gatt.getService(SERVICE_PROXY);
        BluetoothGattService provision = gatt.getService(SERVICE_PROVISION);
        MeshGattCallback cb = mMeshCallback;
        if (provision != null && !mProvisioned) {
            enableNotify(gatt, provision.getCharacteristic(CHAR_PROVISION_OUT));
            mProvisioner = new MeshGattProvisioner(this);
            if (cb != null) {
                cb.onDiscoverDeviceServiceResult(0, mProvisioner);
            }
        } else if (proxy != null) {
            enableNotify(gatt, proxy.getCharacteristic(CHAR_PROXY_OUT));
            if (cb != null) {
                cb.onDiscoverNodeServiceResult(0, mMessenger);
            }
            proxyFilterInit();
        } else if (cb != null) {
            if (mProvisioned) {
                cb.onDiscoverNodeServiceResult(-1, null);
            } else {
                cb.onDiscoverDeviceServiceResult(-1, null);
            }
        }
    }

    private void enableNotify(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        if (c == null) {
            return;
        }
        gatt.setCharacteristicNotification(c, true);
        BluetoothGattDescriptor d = c.getDescriptor(DESC_CCC);
        if (d != null) {
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            enqueue(new WriteItem(d));
        }
    }

    /** Splits a proxy PDU into segments that fit the ATT payload and queues them. */
    void writeProxyPdu(int type, byte[] payload) {
        boolean provisioning = type == PROXY_TYPE_PROVISIONING;
        int mtu = com.meizu.smarthome.ble.common.BleConfig.get().getMtu();
        int max = Math.max(20, mtu - 3) - 1;
        if (payload.length <= max) {
            enqueue(new WriteItem(provisioning, DataUtil.mergeBytes(new byte[]{(byte) type}, payload)));
            return;
        }
        for (int off = 0; off < payload.length; off += max) {
            int len = Math.min(max, payload.length - off);
            int sar = off == 0 ? 1 : (off + len >= payload.length ? 3 : 2);
            enqueue(new WriteItem(provisioning, DataUtil.mergeBytes(new byte[]{(byte) (sar << 6 | type)},
                    DataUtil.subBytes(payload, off, len))));
        }
    }

    private void enqueue(WriteItem item) {
        synchronized (mWriteQueue) {
            mWriteQueue.add(item);
        }
        writeNext();
    }

    private void writeNext() {
        BluetoothGatt gatt = getGatt();
        WriteItem item;
        synchronized (mWriteQueue) {
            if (mWriting || mWriteQueue.isEmpty() || gatt == null) {
                return;
            }
            item = mWriteQueue.poll();
            mWriting = true;
        }
        boolean started = false;
        if (item.descriptor != null) {
            started = gatt.writeDescriptor(item.descriptor);
        } else {
            BluetoothGattService service = gatt.getService(item.provisioning ? SERVICE_PROVISION : SERVICE_PROXY);
            BluetoothGattCharacteristic c = service == null ? null
                    : service.getCharacteristic(item.provisioning ? CHAR_PROVISION_IN : CHAR_PROXY_IN);
            if (c != null) {
                c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                c.setValue(item.value);
                started = gatt.writeCharacteristic(c);
            }
        }
        if (!started) {
            Log.w(TAG, "write not started");
            synchronized (mWriteQueue) {
                mWriting = false;
            }
        }
    }

    @Override
    protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        synchronized (mWriteQueue) {
            mWriting = false;
        }
        writeNext();
    }

    @Override
    protected void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        synchronized (mWriteQueue) {
            mWriting = false;
        }
        writeNext();
    }

    @Override
    protected void onServicesRefresh(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            handleServices(gatt);
        }
    }

    @Override
    protected void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (value == null || value.length < 1) {
            return;
        }
        int sar = (value[0] >> 6) & 0x03;
        int type = value[0] & 0x3F;
        byte[] data = DataUtil.subBytes(value, 1);
        if (sar == 1) {
            mSegments.reset();
        }
        if (sar != 0) {
            mSegments.write(data, 0, data.length);
            if (sar != 3) {
                return;
            }
            data = mSegments.toByteArray();
            mSegments.reset();
        }
        onProxyPdu(type, data);
    }

    private void onProxyPdu(int type, byte[] data) {
        if (type == PROXY_TYPE_PROVISIONING) {
            if (mProvisioner != null) {
                mProvisioner.onProvisioningPdu(data);
            }
        } else if (type == PROXY_TYPE_CONFIG) {
            if (data.length > 0 && (data[0] & 0xff) == PROXY_OPCODE_FILTER_STATUS) {
                mMessenger.onFilterStatus();
            }
        } else if (type == PROXY_TYPE_NETWORK) {
            mMessenger.onAccessPayload(data);
        }
    }

    /** Passes each GATT event on to the callback set at the time, if any. */
    private class UserGattForwarder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothGattCallback cb = mGattCallback;
            if (cb != null) {
                cb.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCallback cb = mGattCallback;
            if (cb != null) {
                cb.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothGattCallback cb = mGattCallback;
            if (cb != null) {
                cb.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothGattCallback cb = mGattCallback;
            if (cb != null) {
                cb.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BluetoothGattCallback cb = mGattCallback;
            if (cb != null) {
                cb.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCallback cb = mGattCallback;
            if (cb != null) {
                cb.onDescriptorRead(gatt, descriptor, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCallback cb = mGattCallback;
            if (cb != null) {
                cb.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            BluetoothGattCallback cb = mGattCallback;
            if (cb != null) {
                cb.onReliableWriteCompleted(gatt, status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            BluetoothGattCallback cb = mGattCallback;
            if (cb != null) {
                cb.onReadRemoteRssi(gatt, rssi, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BluetoothGattCallback cb = mGattCallback;
            if (cb != null) {
                cb.onMtuChanged(gatt, mtu, status);
            }
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            BluetoothGattCallback cb = mGattCallback;
            if (cb != null) {
                cb.onPhyRead(gatt, txPhy, rxPhy, status);
            }
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            BluetoothGattCallback cb = mGattCallback;
            if (cb != null) {
                cb.onPhyUpdate(gatt, txPhy, rxPhy, status);
            }
        }
    }

    private static class WriteItem {
        final boolean provisioning;
        final byte[] value;
        final BluetoothGattDescriptor descriptor;

        WriteItem(boolean provisioning, byte[] value) {
            this.provisioning = provisioning;
            this.value = value;
            this.descriptor = null;
        }

        WriteItem(BluetoothGattDescriptor descriptor) {
            this.provisioning = false;
            this.value = null;
            this.descriptor = descriptor;
        }
    }

    /** Hands each message over the proxy connection and decodes the replies. */
    private class Messenger implements IMeshMessenger {
        private Network mNetwork;
        private volatile MessageCallback mCallback;
        private volatile Class<?> mLastConfig;

        @Override
        public void setNetwork(Network network) {
            mNetwork = network;
        }

        @Override
        public Network getNetwork() {
            return mNetwork;
        }

        @Override
        public void setMessageCallback(MessageCallback callback) {
            mCallback = callback;
        }

        @Override
        public void postMessage(MeshMessage message) {
            int count = Math.max(1, message.getPostCount());
            for (int i = 0; i < count; i++) {
                send(message);
            }
        }

        void send(MeshMessage message) {
            if (mNetwork != null && message.getProxyType() == PROXY_TYPE_NETWORK) {
                mNetwork.nextSeq();
            }
            writeProxyPdu(message.getProxyType(), message.getPayload());
        }

        @Override
        public void addAddressesToFilter(AddAddressesToFilterMessage message) {
            mLastConfig = AddAddressesToFilterMessage.class;
            postMessage(message);
        }

        @Override
        public void appKeyAdd(AppKeyAddMessage message) {
            postMessage(message);
        }

        @Override
        public void compositionDataGet(CompositionDataGetMessage message) {
            postMessage(message);
        }

        @Override
        public void modelAppBind(ModelAppBindMessage message) {
            postMessage(message);
        }

        @Override
        public void modelSubscriptionAdd(ModelSubscriptionAddMessage message) {
            postMessage(message);
        }

        void onFilterStatus() {
            MessageCallback cb = mCallback;
            if (cb == null) {
                return;
            }
            if (mLastConfig == AddAddressesToFilterMessage.class) {
                cb.onSetProxyAddressSuccess();
            } else {
                cb.onSetProxyFilterTypeSuccess();
            }
        }

        /** Opcode (1, 2 or 3 bytes by its top bits) and parameters of a received access message. */
        void onAccessPayload(byte[] data) {
            if (data.length == 0) {
                return;
            }
            int first = data[0] & 0xff;
            int opLen = (first & 0x80) == 0 ? 1 : ((first & 0x40) == 0 ? 2 : 3);
            if (data.length < opLen) {
                return;
            }
            int opcode = (int) MeshUtils.bigEndianBytesToLong(DataUtil.subBytes(data, 0, opLen));
            byte[] params = DataUtil.subBytes(data, opLen);
            MessageCallback cb = mCallback;
            if (opcode == 0x8003 && params.length >= 4) {
                long indexes = MeshUtils.littleEndianBytesToLong(DataUtil.subBytes(params, 1, 3));
                if (cb != null) {
                    cb.onAppKeyStatus(params[0] & 0xff, indexes & 0xfff, indexes >> 12);
                }
            } else if (opcode == 0x02 && params.length >= 1) {
                if (cb != null) {
                    cb.onCompositionDataStatus(0, params[0] & 0xff);
                }
            } else if (params.length >= 2 && mParser != null) {
                short propId = (short) MeshUtils.littleEndianBytesToLong(DataUtil.subBytes(params, 0, 2));
                mParser.parse(propId, DataUtil.subBytes(data, 0, opLen), data);
            }
        }
    }
}
