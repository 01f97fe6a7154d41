/*
 * Generic device record that carries scan data, identity, role, link parameters and its own link
 * layer, and relays link events to a single transport callback. Writes go down through
 * writePackage to the link layer. Received frames go to the link layer through onReadFrame, and a
 * nonzero result is reported as an error. onReadPackage hands a whole application payload to the
 * callback. DeviceManager installs the callback these methods call, and T is the underlying
 * platform device object kept in mRealDevice.
 */
package com.meizu.mlink.transport;

import com.meizu.android.mlink.proto.base.BaseProto;
import com.meizu.mlink.transport.callback.ITransportCallback;

import timber.log.Timber;

public class BaseDevice<T> implements IDevice {
    private static final String TAG = "BaseDevice";
    public String mName;
    public String mAddress;
    public int mRssi;
    public ITransportCallback mTransportCallback;
    public ILinkLayer mLinkLayer;
    public DeviceRole mRole;
    public BaseProto mProto;
    public T mRealDevice;
    public int mType;
    public byte[] mBytes;
    public String mDeviceId;
    public LinkParam mLinkParam;

    public int autoConnect;

    public BaseDevice() {
        autoConnect = 1;
        mRole = DeviceRole.ROLE_UNSET;
        // Each device owns its own link layer, created with a reference back to this device.
        mLinkLayer = new LinkLayer(this);
        mLinkParam = new LinkParam(32, 0);
        // Both timeouts start at 30; resetMtu later changes only the MTU on this same parameter
        // object.
        mLinkParam.setReadTimeout(30);
        mLinkParam.setWriteTimeout(30);
    }

    @Override
    public boolean connect() {
        // The base default never connects, so DeviceManager.connect returns -10002 for a device
        // that does not override this.
        return false;
    }

    @Override
    public void disconnect() {

    }

    @Override
    public boolean isBusy() {
        // The base default reports busy at all times.
        return true;
    }

    @Override
    public int writePackage(byte[] data, int priority) {
        // The priority is passed through unchanged, and the link layer's status is returned as is.
        return mLinkLayer.write(data, priority);
    }

    @Override
    public int writeFrame(Frame frame) {
        return 0;
    }

    @Override
    public void onReadPackage(byte[] appData) {
        String lengthMessage = "onReadPackage, data.length:" + appData.length;
        String dataMessage = "onReadPackage, data:" + com.meizu.android.mlink.proto.utils.ByteUtils.toHexString(appData, 0, appData.length);
        // Without a callback the payload is dropped silently.
        if (mTransportCallback != null) {
            mTransportCallback.onAppDataAvailable(appData);
        }
    }

    @Override
    public int getConnectionState() {
        return 0;
    }

    @Override
    public void onTransferErrorOccurred(int error) {
        if (mTransportCallback != null) {
            mTransportCallback.onErrorOccurred(error);
        } else {
            // When no callback is set this only logs, and the error goes no further.
            Timber.tag(TAG).i("mTransportCallback = " + mTransportCallback);
        }
    }

    @Override
    public void onTransgerDataChanged(TransferState changed) {
        // State changes are dropped when no callback is set.
        if (mTransportCallback != null) {
            mTransportCallback.onTransferStateChanged(changed);
        }
    }

    public BaseProto getProto() {
        return mProto;
    }

    public void setProto(BaseProto proto) {
        mProto = proto;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setRssi(int rssi) {
        this.mRssi = rssi;
    }

    public int getRssi() {
        return mRssi;
    }

    /**
     * The argument is stored as the device id returned by getId and shown by toString.
     */
    public void setId(String mac) {
        this.mDeviceId = mac;
    }

    public String getId() {
        return mDeviceId;
    }

    public T getRealDevice() {
        return mRealDevice;
    }

    public void setRealDevice(T realDevice) {
        this.mRealDevice = realDevice;
    }

    @Override
    public void resetMtu(int mtu) {
        mLinkParam.setMtu(mtu);
    }

    public void setTransportCallback(ITransportCallback callback) {
        this.mTransportCallback = callback;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public void setType(int type) {
        mType = type;
    }

    @Override
    public void setRole(DeviceRole role) {
        this.mRole = role;
    }

    @Override
    public void setBytes(byte[] scanResult) {
        this.mBytes = scanResult;
    }

    @Override
    public byte[] getBytes() {
        return mBytes;
    }

    @Override
    public LinkParam getParam() {
        return mLinkParam;
    }

    @Override
    public boolean onReadFrame(byte[] readBuffer) {
        // The link layer returns 0 on success; any other value is forwarded as an error code
        // through onTransferErrorOccurred before false is returned.
        int result = mLinkLayer.onRead(readBuffer);
        if (result != 0) {
            onTransferErrorOccurred(result);
            return false;
        }
        return true;
    }

    @Override
    public void onControlCommandReceived(int cmd, byte[] cmdData) {
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public BaseDevice<T> setAutoConnect(int autoConnect) {
        this.autoConnect = autoConnect;
        return this;
    }

    @Override
    public String toString() {
        return "BaseDevice{" +
                "mDeviceId='" + mDeviceId + '\'' +
                ", mName='" + mName + '\'' +
                ", mAddress='" + mAddress + '\'' +
                ", mRssi=" + mRssi +
                ", mRole=" + mRole +
                ", mType=" + mType +
                ", autoConnect=" + autoConnect +
                '}';
    }

    public int getAutoConnect() {
        return autoConnect;
    }
}
