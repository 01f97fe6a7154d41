/*
 * Holds the status of a mesh device group and decodes it from JSON with a custom Gson adapter. The
 * reader walks a fixed field order: group id, a device array, then a group property array. Both
 * arrays hold key/value pairs that are mapped onto typed fields. Field names are read but mostly
 * not checked, so JSON with a different order or extra fields fails. On any failure the reader
 * returns an empty bean instead of throwing.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The annotation makes Gson use the nested adapter for this type wherever the type is decoded.
 */
@com.google.gson.annotations.JsonAdapter(IotMeshGroupStatusBean.JsonAdapter.class)
@Keep
public class IotMeshGroupStatusBean {

    /**
     * @see DeviceStatus#code
     */
    public int code;

    /**
     * 组 id
     */
    public String groupId;

    /**
     * 组内各设备的状态
     */
    public List<Devices> devices = new ArrayList<>();

    /**
     * 组共有的状态
     */
    public GroupProperties groupProperties = new GroupProperties();

    /**
     * 组内单个设备及其状态
     */
    @Keep
    public static class Devices {
        /**
         * 该状态的设备 id
         */
        public String deviceId;

        /**
         * 设备的状态
         */
        public List<Property> properties = new ArrayList<>();
    }

    /**
     * 设备的状态
     */
    @Keep
    public static class Property {

        /**
         * 是否为网关
         */
        public boolean gateway;

        /**
         * 设备地址
         */
        public long address;

        /**
         * 设备的版本
         */
        public String version;

        /**
         * 该设备的蓝牙 mac
         */
        public String bleMac;
    }

    /**
     * 组共有的状态
     */
    @Keep
    public static class GroupProperties {
        /**
         * 开关状态
         */
        public boolean powerState;

        /**
         * 灯蓝牙的 mac
         */
        public String mac;

        /**
         * 重新上电时的档位切换设置
         */
        public String switchGearOnReboot;

        /**
         * 灯的亮度值
         */
        public int brightness;

        /**
         * 灯的色温值
         */
        public int temperature;

        /**
         * 和服务器上一次同步的时间戳
         */
        public long latestSyncTimestamp;

        /**
         * 灯的版本
         */
        public String version;

        /**
         * 渐变状态，非 "0" 即开启
         */
        public boolean fadeState;

        /**
         * 灯的网络状态
         */
        public boolean connectState;

        /**
         * Filled by decoding the "gearList" value, which arrives as an embedded JSON string.
         */
        public List<IotDeviceStatusBean.GearBean> gearList = new ArrayList<>();

        /**
         * Filled the same way from the "rcList" value.
         */
        public List<RemoteControlBean> rcList = new ArrayList<>();
    }

    public static class JsonAdapter extends TypeAdapter<IotMeshGroupStatusBean> {
        @Override
        public void write(JsonWriter out, IotMeshGroupStatusBean value) throws IOException {

        }

        /**
         * Reads strictly by position. Each nextName() only moves past a name, and only the first
         * name is compared, so a reordered or extra field throws and ends in the catch.
         */
        @Override
        public IotMeshGroupStatusBean read(JsonReader in) throws IOException {
            try {
                IotMeshGroupStatusBean result = new IotMeshGroupStatusBean();
                in.beginObject();
                // The first member is taken as groupId. Its value is read as a string even when
                // the name differs, but it is stored only if the name matches.
                String pro = in.nextName();
                String groupId = in.nextString();
                if ("groupId".equals(pro)) {
                    result.groupId = groupId;
                }
                // Skips the second name, which must be followed by the device array.
                pro = in.nextName();
                in.beginArray();
                while (in.hasNext()) {
                    Devices devices = new Devices();
                    // One Property per device; all key/value entries of that device fold into it,
                    // and a repeated key overwrites the earlier value.
                    Property property = new Property();
                    in.beginObject();
                    pro = in.nextName();
                    devices.deviceId = in.nextString();
                    pro = in.nextName();
                    in.beginArray();
                    while (in.hasNext()) {
                        // Each entry is an object of exactly two string members, key first and
                        // value second; their names are ignored.
                        in.beginObject();
                        pro = in.nextName();
                        String key = in.nextString();
                        pro = in.nextName();
                        String value = in.nextString();
                        // Keys not listed here are dropped silently.
                        switch (key) {
                            case "address":
                                // A non-numeric address throws NumberFormatException, which the
                                // outer catch turns into an empty bean, losing everything parsed
                                // so far.
                                property.address = Long.parseLong(value);
                                break;
                            case "gateway":
                                // Boolean.parseBoolean is true only for "true" (any case); "1"
                                // gives false.
                                property.gateway = Boolean.parseBoolean(value);
                                break;
                            case "version":
                                property.version = value;
                                break;
                            case "bleMac":
                                property.bleMac = value;
                                break;
                        }
                        in.endObject();
                    }
                    in.endArray();

                    // A third device member may be JSON null or a string; either way its value is
                    // discarded.
                    pro = in.nextName();
                    if (in.peek() == JsonToken.NULL)
                        in.nextNull();
                    else
                        in.nextString();

                    // The code is read as a string and stored only for a gateway device. This
                    // relies on the properties array coming first, so gateway is already set. With
                    // two gateways the later one wins; a non-numeric code aborts the whole parse.
                    pro = in.nextName();
                    String code = in.nextString();
                    if (property.gateway) {
                        result.code = Integer.parseInt(code);
                    }
                    // A fourth string member is read and discarded so the reader reaches the end
                    // of the device object.
                    pro = in.nextName();
                    String structure = in.nextString();

                    in.endObject();
                    devices.properties.add(property);
                    result.devices.add(devices);
                }
                in.endArray();
                // The third top-level name must be followed by the group property array.
                pro = in.nextName();
                in.beginArray();
                while (in.hasNext()) {
                    in.beginObject();
                    pro = in.nextName();
                    String key = in.nextString();
                    pro = in.nextName();
                    String value = in.nextString();
                    switch (key) {
                        case "powerState":
                            //灯的开关状态
                            result.groupProperties.powerState = "1".equals(value);
                            break;
                        case "mac":
                            result.groupProperties.mac = value;
                            break;
                        case "switchGearOnReboot":
                            result.groupProperties.switchGearOnReboot = value;
                            break;
                        case "brightness":
                            //亮度值
                            result.groupProperties.brightness = Integer.parseInt(value);
                            break;
                        case "temperature":
                            //色温值
                            result.groupProperties.temperature = Integer.parseInt(value);
                            break;
                        case "latestSyncTimestamp":
                            //上次同步的时间戳
                            result.groupProperties.latestSyncTimestamp = Long.parseLong(value);
                            break;
                        case "version":
                            //灯的版本
                            result.groupProperties.version = value;
                            break;
                        case "fadeState":
                            //渐变状态
                            result.groupProperties.fadeState = !"0".equals(value);
                            break;
                        case "connectState":
                            //灯的网络状态
                            result.groupProperties.connectState = "1".equals(value);
                            break;
                        case "gearList":
                            // The value is itself JSON text and is decoded a second time; a bad
                            // list yields no entries rather than aborting.
                            result.groupProperties.gearList.addAll(parseGearist(value));
                            break;
                        case "rcList":
                            result.groupProperties.rcList.addAll(parseRcList(value));
                            break;
                    }
                    in.endObject();
                }
                in.endArray();
                // Extra top-level members after the property array make endObject throw, so the
                // result is discarded.
                in.endObject();
                return result;
            } catch (Exception e) {
                // Catches every exception, including malformed structure, parse errors and
                // IOException from the reader.
                e.printStackTrace();
            }
            //解析失败默认
            return new IotMeshGroupStatusBean();
        }

        /**
         * Decodes an embedded JSON string into gear beans with the shared Gson instance. It
         * returns an empty list when decoding fails or yields null, so the caller can addAll
         * without a check.
         */
        private List<IotDeviceStatusBean.GearBean> parseGearist(String value) {
            try {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // GearBean objects, not maps.
                Type type = new TypeToken<List<IotDeviceStatusBean.GearBean>>() {
                }.getType();
                List<IotDeviceStatusBean.GearBean> list = DeviceStatus.GSON.fromJson(value, type);
                if (list != null) return list;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new ArrayList<>();
        }

        /**
         * Same pattern as parseGearist for remote control entries, with the same empty-list
         * fallback.
         */
        private List<RemoteControlBean> parseRcList(String value) {
            try {
                Type type = new TypeToken<List<RemoteControlBean>>() {
                }.getType();
                List<RemoteControlBean> list = DeviceStatus.GSON.fromJson(value, type);
                if (list != null) return list;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new ArrayList<>();
        }
    }
}
