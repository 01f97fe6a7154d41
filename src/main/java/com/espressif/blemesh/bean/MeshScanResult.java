/*
 * Wraps a BLE scan result from a mesh node together with the 16-byte provisioning UUID taken from
 * its advertisement, and exposes the fields packed into that UUID. create is the only public way
 * in; it rejects advertisements whose UUID is missing, too short or carries the wrong company
 * value. The getters read fixed positions: bytes 0-1 company, 2-7 MAC, 8 device type, 9-11 product
 * code, 12-14 version and 15 a flag byte. Equality and hashing follow the Bluetooth device
 * address, and the object can be passed as a Parcelable.
 */
package com.espressif.blemesh.bean;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.espressif.blemesh.utils.HexUtil;
import com.espressif.blemesh.utils.MeshUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@Keep
public class MeshScanResult implements Parcelable {

    private static final String TAG = "SM_MeshScanResult";

    /**
     * Product names for which isSupportMillionDimming answers true without checking the flag bit.
     */
    private static final List<String> FIX_RULE = Arrays.asList("T2P3", "T2P4", "T2P5", "T2P6", "T2PA", "T2PB", "T2PC", "T2PD", "T2G2");
    private final ScanResult scanResult;
    private final byte[] uuid;
    /**
     * Filled lazily by getMAC, so it may still be null when parceled.
     */
    private byte[] mac;

    private MeshScanResult(ScanResult scanResult, byte[] uuid) {
        this.scanResult = scanResult;
        this.uuid = uuid;
    }

    public static MeshScanResult create(ScanResult scanResult) {
        // Returns null instead of an instance in three cases: MeshUtils finds no UUID, the UUID is
        // shorter than 16 bytes, or the big-endian value of its first two bytes is not 939. The
        // getters below rely on all 16 bytes being present.
        byte[] uuid = MeshUtils.getProvisioningUUID(scanResult.getScanRecord().getBytes());
        if (uuid == null || uuid.length < 16) return null;
        int companyId = ((0xff & uuid[0]) << 8) | (0xff & uuid[1]);
        if (companyId != 939) return null;

        return new MeshScanResult(scanResult, uuid);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || MeshScanResult.class != obj.getClass()) {
            return false;
        }
        MeshScanResult mscResult = (MeshScanResult) obj;
        // Devices are equal when their Bluetooth addresses match. If either side has no scan
        // result, the objects count as different unless they are the same instance.
        if (mscResult.scanResult != null && scanResult != null) {
            return Objects.equals(scanResult.getDevice().getAddress(), mscResult.scanResult.getDevice().getAddress());
        }
        return false;
    }

    @Override
    @NonNull
    public String toString() {
        return "MeshScannedDevice{" +
                "address=" + getAddress() +
                ", isBound=" + isBound() +
                ", deviceType=" + getDeviceType() +
                ", rssi=" + getRssi() +
                '}';
    }

    public String getAddress() {
        return scanResult.getDevice().getAddress();
    }

    public int getCompanyId() {
        return ((0xff & uuid[0]) << 8) | (0xff & uuid[1]);
    }

    public BluetoothDevice getDevice() {
        return scanResult.getDevice();
    }

    public int getDeviceType() {
        // Returned as a signed byte, so values of 0x80 and above come back negative; for example,
        // 0x90 returns -112. getSku behaves the same way.
        return uuid[8];
    }

    public String getIotDeviceType() {
        // Three UUID bytes become hex text, which getIotName matches against its table.
        byte[] tmp = new byte[] {uuid[9], uuid[10], uuid[11]};
        return HexUtil.byteArrToHex(tmp);
    }

    public String getIotName() {
        // Upper-casing matters because the table labels use upper-case hex digits such as
        // "8866FF". Codes missing from the table give an empty string. Every call writes a log
        // line, including calls made through isEtherConnected and isSupportMillionDimming.
        String iotDeviceType = getIotDeviceType().toUpperCase();
        String iotName;
        switch (iotDeviceType) {
            case "881200": {
                iotName = "21O1";
                break;
            }
            case "881201": {
                iotName = "21O2";
                break;
            }
            case "881100":
            case "881101": {
                iotName = "21G2";
                break;
            }
            case "884101": {
                iotName = "M2W1";
                break;
            }
            case "882001": {
                iotName = "22N1";
                break;
            }
            case "880500": {
                iotName = "21A1";
                break;
            }
            case "881000": {
                iotName = "21L1";
                break;
            }
            case "880701": {
                iotName = "21P1";
                break;
            }
            case "880702": {
                iotName = "21P2";
                break;
            }
            case "880703": {
                iotName = "21P3";
                break;
            }
            case "881800": {
                iotName = "22Z1";
                break;
            }
            case "881300": {
                iotName = "21J8";
                break;
            }
            case "881400": {
                iotName = "21JD";
                break;
            }
            case "881500": {
                iotName = "21J9";
                break;
            }
            case "883000":
            case "883001":
            case "883002":
            case "883003":
            case "883004":
            case "883005":
            case "883006":
            case "883007": {
                iotName = "T2G2";
                break;
            }
            case "8866FF":
            case "886602":
            case "886603": {
                iotName = "20X1";
                break;
            }
            case "880100": {
                iotName = "21Q1";
                break;
            }
            case "880800": {
                iotName = "22Q1";
                break;
            }
            case "882002": {
                iotName = "T2N2";
                break;
            }
            case "880200": {
                iotName = "21F1";
                break;
            }
            case "882203": {
                iotName = "T2P3";
                break;
            }
            case "882204": {
                iotName = "T2P4";
                break;
            }
            case "882205": {
                iotName = "T2P5";
                break;
            }
            case "882206": {
                iotName = "T2P6";
                break;
            }
            case "882208": {
                iotName = "T2P8";
                break;
            }
            case "88220A": {
                iotName = "T2PA";
                break;
            }
            case "88220B": {
                iotName = "T2PB";
                break;
            }
            case "88220C": {
                iotName = "T2PC";
                break;
            }
            case "88220D": {
                iotName = "T2PD";
                break;
            }
            case "882802": {
                iotName="T2T2";
                break;
            }
            case "882902": {
                iotName="T2S2";
                break;
            }
            default: {
                iotName = "";
            }
        }
        Log.i(TAG, "mac: " + getAddress() + " - iotType: " + iotDeviceType + " - iotName: " + iotName);
        return iotName;
    }

    public byte[] getMAC() {
        if (mac == null) {
            // Copies UUID bytes 2 to 7 once and caches the copy. Later calls return that same
            // array, so any change a caller makes to it shows up in later results.
            mac = Arrays.copyOfRange(uuid, 2, 8);
        }
        return mac;
    }

    public String getName() {
        // Falls back to the name in the advertisement record when the device has no name of its
        // own; the result can still be null.
        String deviceName = scanResult.getDevice().getName();
        if (deviceName == null) {
            deviceName = scanResult.getScanRecord().getDeviceName();
        }
        return deviceName;
    }

    public int getPid() {
        // Bytes 9 and 10 form a big-endian 16-bit value, so 0x88 and 0x12 give 0x8812, which is
        // 34834.
        return ((uuid[9] & 0xff) << 8) | (uuid[10] & 0xff);
    }

    public int getRssi() {
        return scanResult.getRssi();
    }

    public ScanRecord getScanRecord() {
        return scanResult.getScanRecord();
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public int getSku() {
        return uuid[11];
    }

    public int getSubDeviceType() {
        // Reads bits 3 to 5 of the flag byte: 0x28 masked with 56 stays 0x28, and shifting right
        // by 3 gives 5.
        return (uuid[15] & 56) >> 3 & 0xFF;
    }

    public byte[] getUuid() {
        return uuid;
    }

    public int getVersion() {
        // Three bytes packed big-endian, so 01 02 03 gives 0x010203, which is 66051.
        return ((uuid[12] & 0xff) << 16) | ((uuid[13] & 0xff) << 8) | (uuid[14] & 0xff);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scanResult != null ? scanResult.getDevice().getAddress() : null);
    }

    public boolean isBound() {
        // Bit 7 of the flag byte marks bound. Bit 6 is read by isWifiEnable, and bit 1 by
        // isEtherConnected and isSupportMillionDimming.
        return (uuid[15] & 0x80) != 0;
    }

    public boolean isEtherConnected() {
        // Bit 1 means Ethernet connected only for M2W1; for other names, isSupportMillionDimming
        // reads the same bit as dimming support.
        return "M2W1".equals(getIotName()) && (uuid[15] & 2) != 0;
    }

    public boolean isSupportMillionDimming() {
        String iotName = getIotName();
        if (FIX_RULE.contains(iotName)) return true;
        // Names in FIX_RULE return true first and M2W1 never does. Every other name depends on bit
        // 1, including the empty name given to unknown codes.
        return !Objects.equals(iotName, "M2W1") && (uuid[15] & 2) != 0;
    }

    public boolean isWifiEnable() {
        return (uuid[15] & 0x40) != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is scan result, UUID, MAC, and it must match the Parcel constructor. A null
        // mac is written as an absent array and comes back null, so getMAC computes it again.
        dest.writeParcelable(this.scanResult, flags);
        dest.writeByteArray(this.uuid);
        dest.writeByteArray(this.mac);
    }

    public static final Creator<MeshScanResult> CREATOR = new Creator<MeshScanResult>() {
        @Override
        public MeshScanResult createFromParcel(Parcel source) {
            return new MeshScanResult(source);
        }

        @Override
        public MeshScanResult[] newArray(int size) {
            return new MeshScanResult[size];
        }
    };

    protected MeshScanResult(Parcel in) {
        this.scanResult = in.readParcelable(ScanResult.class.getClassLoader());
        this.uuid = in.createByteArray();
        this.mac = in.createByteArray();
    }
}
