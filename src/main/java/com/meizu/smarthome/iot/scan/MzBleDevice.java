/*
 * Builds a parcelable record of one scanned Bluetooth LE device by merging a plain advertisement,
 * read as manufacturer data under MANUFACTURE_Id, with a mesh advertisement, read as service data
 * under a fixed service UUID. The static factory sets the name and version first, then the
 * plain-advertisement fields, then the mesh fields. Where both advertisements supply a field, the
 * mesh value overwrites the plain one, except for the version. Fields move through a Parcel in one
 * fixed order, and equality and hashing depend only on the MAC address.
 */
package com.meizu.smarthome.iot.scan;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.device.DevicePropManager;
import com.meizu.smarthome.iot.common.BleAdvParser;
import com.meizu.smarthome.iot.common.MeshAdvParser;
import com.meizu.smarthome.util.HexUtil;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.LogUtil;

import java.util.Locale;
import java.util.Objects;

public class MzBleDevice implements Parcelable {


    private static final String TAG = "IOT_MzBleDevice";
    /**
     * Key passed to getManufacturerSpecificData by the name, version and flag parsers; when a
     * record has no data under it, Android returns null and that null goes straight to
     * BleAdvParser.
     */
    public static final int MANUFACTURE_Id = 939;

    /**
     * Rebuilds instances through the protected Parcel constructor, so its read order is what a
     * receiver sees.
     */
    public static final Creator<MzBleDevice> CREATOR = new Creator<MzBleDevice>() {
        @Override
        public MzBleDevice createFromParcel(Parcel in) {
            return new MzBleDevice(in);
        }

        @Override
        public MzBleDevice[] newArray(int size) {
            return new MzBleDevice[size];
        }
    };
    /**
     * Defaults to empty and, like iconUrl and productId, is only filled by setters or a parcel,
     * never by from().
     */
    private String deviceName = "";
    private String iconUrl = "";
    private int rssi;
    private int productId;
    private String bleMac = "";
    private String iotName = "";
    private String version = "";
    private int type;
    private boolean isMeshEnable;
    private boolean isFactoryMode;
    private String pidSku = "";
    private boolean isNetConfigByMesh;
    private boolean isFeatureEnable;
    private boolean isWifiEnable;
    private boolean etherConnected;
    private boolean isNetConfigured;
    private boolean millionDimming;
    private int deviceType;
    private int subDeviceType;

    /**
     * Stays null unless from() received a mesh result with a scan record; the same holds for
     * bleScanResult.
     */
    @Nullable
    private ScanResult meshScanResult;
    @Nullable
    private ScanResult bleScanResult;


    /**
     * Instances come only from from() or from a Parcel.
     */
    private MzBleDevice() {
    }

    /**
     * Order matters: iotName is assigned before parseMeshAdv reads it for its model checks, and
     * parseMeshAdv runs after parseBleAdv so that its rssi and pidSku win. For example, a plain
     * result at -70 and a mesh result at -55 leave rssi at -55. bleMac is stored as given and must
     * be non-null for getIotId, equals and hashCode.
     */
    public static MzBleDevice from(
            String bleMac,
            @Nullable ScanResult bleScanResult,
            @Nullable ScanResult meshScanResult) {
        MzBleDevice device = new MzBleDevice();
        device.bleMac = bleMac;
        device.iotName = parseIotName(bleScanResult, meshScanResult);
        device.version = parseVersion(bleScanResult, meshScanResult);
        parseBleAdv(device, bleScanResult);
        parseMeshAdv(device, meshScanResult);
        return device;
    }

    /**
     * Returns early and leaves defaults when there is no result or scan record. Mesh support needs
     * both the advertised flag and the stored "allow_mesh_scan" setting, which defaults to true.
     */
    private static void parseBleAdv(MzBleDevice device, ScanResult bleScanResult) {
        if (bleScanResult == null || bleScanResult.getScanRecord() == null) {
            return;
        }
        byte[] advData = bleScanResult.getScanRecord().getManufacturerSpecificData(MANUFACTURE_Id);
        LogUtil.d(TAG, "parseBleAdv: advData=" + HexUtil.encodeHexStr(advData) + " - " + bleScanResult.getDevice().getAddress());
        device.isMeshEnable = BleAdvParser.isMeshEnable(advData)
                && KvUtil.decodeBoolean("allow_mesh_scan", true);
        device.isFactoryMode = BleAdvParser.isFactoryMode(advData);
        device.pidSku = BleAdvParser.getPidSku(advData);
        device.rssi = bleScanResult.getRssi();
        device.bleScanResult = bleScanResult;
    }

    /**
     * The mesh branch runs second and overwrites both candidates even when it parses an empty
     * name. So with both results present, a plain name of "ABCD" and an empty mesh name give the
     * mesh device's Bluetooth name, which getName may return as null.
     */
    @SuppressLint("MissingPermission")
    private static String parseIotName(@Nullable ScanResult bleScanResult, @Nullable ScanResult meshScanResult) {
        String iotName = "";
        String deviceName = "";
        if (bleScanResult != null && bleScanResult.getScanRecord() != null) {
            byte[] advData = bleScanResult.getScanRecord().getManufacturerSpecificData(MANUFACTURE_Id);
            iotName = BleAdvParser.getIotName(advData);
            deviceName = bleScanResult.getDevice().getName();
        }
        if (meshScanResult != null && meshScanResult.getScanRecord() != null) {
            byte[] advData = meshScanResult.getScanRecord().getServiceData(ParcelUuid.fromString("00001827-0000-1000-8000-00805F9B34FB"));
            iotName = MeshAdvParser.parseIotName(advData);
            deviceName = meshScanResult.getDevice().getName();
        }
        return TextUtils.isEmpty(iotName) ? deviceName : iotName;
    }

    /**
     * Treats any mesh advertisement as mesh-capable, ignoring the "allow_mesh_scan" setting
     * applied in parseBleAdv, and replaces pidSku with the mesh-parsed value.
     */
    private static void parseMeshAdv(MzBleDevice device, ScanResult meshScanResult) {
        if (meshScanResult == null || meshScanResult.getScanRecord() == null) {
            return;
        }
        byte[] uuid = meshScanResult.getScanRecord().getServiceData(ParcelUuid.fromString("00001827-0000-1000-8000-00805F9B34FB"));
        LogUtil.d(TAG, "parseMeshAdv: uuid=" + HexUtil.encodeHexStr(uuid) + " - " + meshScanResult.getDevice().getAddress());
        device.isMeshEnable = true;
        device.pidSku = MeshAdvParser.parseMeshDeviceType(uuid);
        // Either the advertised bit or a per-model property looked up by iotName enables mesh
        // network configuration.
        device.isNetConfigByMesh = MeshAdvParser.isNetConfigByMesh(uuid) || DevicePropManager.isNetConfigByMesh(device.iotName);
        device.isFeatureEnable = MeshAdvParser.isFeatureEnable(uuid);
        // the factory-mode flag is ignored for these models
        if (!Objects.equals(device.iotName, "21J8") && !Objects.equals(device.iotName, "21JD")) {
            // Only ever raises the flag, so a factory mode already set from the plain
            // advertisement is never cleared here.
            if (MeshAdvParser.isFactoryMode(uuid)) {
                device.isFactoryMode = true;
            }
        }
        // Model "M2W1" counts as Wi-Fi capable even when the advertisement bit is clear.
        device.isWifiEnable = MeshAdvParser.isWifiEnable(uuid) || Objects.equals("M2W1", device.iotName);
        device.etherConnected = MeshAdvParser.isEtherConnected(uuid);
        device.isNetConfigured = MeshAdvParser.isNetConfigured(uuid);

        device.millionDimming = MeshAdvParser.isMillionDimming(uuid);
        device.deviceType = MeshAdvParser.getDeviceType(uuid);
        device.subDeviceType = MeshAdvParser.getSubDeviceType(uuid);

        device.rssi = meshScanResult.getRssi();
        device.meshScanResult = meshScanResult;
    }

    /**
     * Precedence is the reverse of parseIotName: the plain advertisement is checked last, so its
     * version replaces the mesh one whenever a plain scan record exists, even if it parses as
     * empty.
     */
    private static String parseVersion(
            @Nullable ScanResult bleScanResult,
            @Nullable ScanResult meshScanResult) {
        String version = "";
        if (meshScanResult != null && meshScanResult.getScanRecord() != null) {
            byte[] uuid = meshScanResult.getScanRecord().getServiceData(ParcelUuid.fromString("00001827-0000-1000-8000-00805F9B34FB"));
            version = MeshAdvParser.getVersion(uuid);
        }
        if (bleScanResult != null && bleScanResult.getScanRecord() != null) {
            byte[] advData = bleScanResult.getScanRecord().getManufacturerSpecificData(MANUFACTURE_Id);
            version = BleAdvParser.getVersion(advData);
        }
        return version;
    }

    /**
     * Lower-cases with Locale.ROOT so the result does not depend on the device language, strips
     * colons and adds a fixed prefix. For example, "AA:BB:CC:11:22:33" becomes "03abaabbcc112233".
     */
    public String getIotId() {
        return "03ab" + bleMac.toLowerCase(Locale.ROOT).replaceAll(":", "");
    }

    /**
     * Guards against null because the setter and the parcel constructor can store one.
     */
    public String getDeviceName() {
        return deviceName == null ? "" : deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getIconUrl() {
        return iconUrl == null ? "" : iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getRssi() {
        return rssi;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getBleMac() {
        return bleMac;
    }

    public String getIotName() {
        return iotName;
    }

    public String getVersion() {
        return version;
    }

    public int getType() {
        return type;
    }

    public boolean isMeshEnable() {
        return isMeshEnable;
    }

    public boolean isFactoryMode() {
        return isFactoryMode;
    }

    /**
     * Needs at least six characters and takes the first four. For example, "12345678" gives "1234"
     * and getSku gives "56", while "12345" gives "" for both. TextUtils.isEmpty also covers a null
     * pidSku.
     */
    public String getPid() {
        return TextUtils.isEmpty(pidSku) || pidSku.length() < 6
                ? ""
                : pidSku.substring(0, 4);
    }

    public String getSku() {
        return TextUtils.isEmpty(pidSku) || pidSku.length() < 6
                ? ""
                : pidSku.substring(4, 6);
    }

    public String getPidSku() {
        return pidSku;
    }

    public boolean isNetConfigByMesh() {
        return isNetConfigByMesh;
    }

    public boolean isFeatureEnable() {
        return isFeatureEnable;
    }

    public boolean isWifiEnable() {
        return isWifiEnable;
    }

    public boolean isEtherConnected() {
        return etherConnected;
    }

    public boolean isNetConfigured() {
        return isNetConfigured;
    }

    public boolean isMillionDimmingEnable() {
        return millionDimming;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getSubDeviceType() {
        return subDeviceType;
    }

    @Nullable
    public ScanResult getMeshScanResult() {
        return meshScanResult;
    }

    @Nullable
    public ScanResult getBleScanResult() {
        return bleScanResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The value labelled isHomekitEnable is isNetConfigured.
     */
    @NonNull
    @Override
    public String toString() {
        return "MzBleDevice{" +
                "bleMac='" + bleMac + '\'' +
                ", iotName='" + iotName + '\'' +
                ", version='" + version + '\'' +
                ", type=" + type +
                ", rssi=" + rssi +
                ", isMeshEnable=" + isMeshEnable +
                ", isFactoryMode=" + isFactoryMode +
                ", pidSku='" + pidSku + '\'' +
                ", isNetConfigByMesh='" + isNetConfigByMesh + '\'' +
                ", isFeatureEnable=" + isFeatureEnable +
                ", isWifiEnable=" + isWifiEnable +
                ", etherConnected=" + etherConnected +
                ", isHomekitEnable=" + isNetConfigured +
                ", millionDimming=" + millionDimming +
                ", deviceType=" + deviceType +
                ", subDeviceType=" + subDeviceType +
                '}';
    }


    /**
     * The write order must match the Parcel constructor field for field, since a Parcel has no
     * names. Booleans travel as bytes 1 or 0, and both ScanResults are written even when null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deviceName);
        dest.writeString(this.iconUrl);
        dest.writeInt(this.productId);
        dest.writeString(this.bleMac);
        dest.writeString(this.iotName);
        dest.writeString(this.version);
        dest.writeInt(this.type);
        dest.writeInt(this.rssi);
        dest.writeByte(this.isMeshEnable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isFactoryMode ? (byte) 1 : (byte) 0);
        dest.writeString(this.pidSku);
        dest.writeByte(this.isNetConfigByMesh ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isFeatureEnable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isWifiEnable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.etherConnected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isNetConfigured ? (byte) 1 : (byte) 0);
        dest.writeByte(this.millionDimming ? (byte) 1 : (byte) 0);
        dest.writeInt(this.deviceType);
        dest.writeInt(this.subDeviceType);
        dest.writeParcelable(this.meshScanResult, flags);
        dest.writeParcelable(this.bleScanResult, flags);
    }

    /**
     * Reads in the same order as writeToParcel and maps any non-zero byte back to true. Each
     * ScanResult is loaded with its own class loader.
     */
    protected MzBleDevice(Parcel in) {
        this.deviceName = in.readString();
        this.iconUrl = in.readString();
        this.productId = in.readInt();
        this.bleMac = in.readString();
        this.iotName = in.readString();
        this.version = in.readString();
        this.type = in.readInt();
        this.rssi = in.readInt();
        this.isMeshEnable = in.readByte() != 0;
        this.isFactoryMode = in.readByte() != 0;
        this.pidSku = in.readString();
        this.isNetConfigByMesh = in.readByte() != 0;
        this.isFeatureEnable = in.readByte() != 0;
        this.isWifiEnable = in.readByte() != 0;
        this.etherConnected = in.readByte() != 0;
        this.isNetConfigured = in.readByte() != 0;
        this.millionDimming = in.readByte() != 0;
        this.deviceType = in.readInt();
        this.subDeviceType = in.readInt();
        this.meshScanResult = in.readParcelable(ScanResult.class.getClassLoader());
        this.bleScanResult = in.readParcelable(ScanResult.class.getClassLoader());
    }


    /**
     * Compares only bleMac, so two records of the same address with different rssi or flags are
     * equal, and hashCode hashes the same single field to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MzBleDevice device = (MzBleDevice) o;
        return bleMac.equals(device.bleMac);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bleMac);
    }
}
