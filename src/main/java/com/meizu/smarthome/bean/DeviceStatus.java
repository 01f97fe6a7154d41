/*
 * Builds one device-state object from either of two server payloads. The cloud path creates a new
 * instance; parseDeviceStatus fills it from string key/value properties and from a deviceInfo JSON
 * map that is parsed once and cached on the input bean. parseNetInfo then builds network info and
 * copies res.mac into it, so it must run after parseDeviceStatus. The mesh path copies getters
 * from an IotMeshStatusBean onto a new instance or onto an earlier one it mutates and returns.
 * Numeric and JSON helpers fall back to defaults or null on empty or malformed text.
 */
package com.meizu.smarthome.bean;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.meizu.smarthome.bean.status.TableLightDeviceStatus;
import com.meizu.smarthome.bean.status.TimerState;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.device.LightDeviceManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 云端 & 客户端 的设备状态
 */
@Keep
public class DeviceStatus {
    public static final String TAG = "SM_DeviceStatus";

    /**
     * LAZILY_PARSED_NUMBER keeps numbers in untyped maps as their original digits, so a deviceInfo
     * value of 1 reads back as "1" rather than "1.0", which the "1".equals checks rely on.
     */
    public static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .serializeNulls()
            .create();

    /**
     * Number of temperature gear slots; it sizes temperatureGears and bounds both gear-copying
     * loops.
     */
    public static final int GEAR_COUNT = 3;

    /**
     * Returns null only for a null status bean; parseDeviceStatus must come before parseNetInfo
     * because the latter reads res.mac.
     */
    @WorkerThread
    public static DeviceStatus from(IotDeviceStatusBean statusBean, DeviceConfigBean configBean) {
        if (statusBean == null)
            return null;
        DeviceStatus res = new DeviceStatus();
        parseDeviceStatus(statusBean, configBean, res);
        parseNetInfo(statusBean, configBean, res);
        return res;
    }

    /**
     * Passing null as the earlier state makes the three-argument overload allocate a fresh
     * DeviceStatus.
     */
    public static DeviceStatus from(IotMeshStatusBean meshStatusBean, DeviceInfo deviceInfo) {
        return from(meshStatusBean, deviceInfo, null);
    }

    /**
     * 获取 Mesh 设备的最新状态
     *
     * @param meshStatusBean 返回接口的原始状态数据
     * @param deviceInfo     本地的设备信息
     * @param before         过往的设备状态
     * @return 设备状态
     */
    @SuppressWarnings("unchecked")
    public static <T extends DeviceStatus> T from(IotMeshStatusBean meshStatusBean, DeviceInfo deviceInfo, T before) {
        // When an earlier state is reused, only the fields assigned below are overwritten; others
        // such as wifiMac, lastSetType or lastGearIndex keep their old values.
        DeviceStatus res = before == null ? new DeviceStatus() : before;
        res.connectState = meshStatusBean.getConnectState();
        res.switchOn = meshStatusBean.getPowerState();
        res.fadeState = meshStatusBean.getFadeState();
        res.irSwitch = meshStatusBean.getIrSwitch();
        res.meshInfo = meshStatusBean.getMeshInfo();
        // Only the exact string "1" counts as on; a missing or any other value gives false.
        res.upperLed = "1".equals(meshStatusBean.findDeviceInfoProperty("upperLed"));
        res.ldrAutoSwitch = meshStatusBean.getLdrAutoSwitch();
        res.seatSwitch = meshStatusBean.getSeatSwitch();
        res.beepSwitch = meshStatusBean.getBeepSwitch();
        res.rhythmState = parseInt(meshStatusBean.findProperty("lightRhythmState"), 0);
        res.defaultPowerState = "1".equals(meshStatusBean.findDeviceInfoProperty("boot_led"));
        res.sceneMode = parseInt(meshStatusBean.findDeviceInfoProperty("led_mode"), 0);
        res.labFunc = parseInt(meshStatusBean.findDeviceInfoProperty("lab_func"), 0);
        // Bit 0 of rhythmState marks rhythm support, e.g. 3 gives true and 2 gives false.
        res.isSupportRhythm = (res.rhythmState & 0x1) == 0x1;
        // Each support flag depends only on whether its property is present and non-empty, not on
        // its value.
        res.isSupportIrSwitch = !TextUtils.isEmpty(meshStatusBean.findDeviceInfoProperty("irSwitch")) || !TextUtils.isEmpty(meshStatusBean.findPropertyValue("irSwitch"));
        res.isSupportUpperLed = !TextUtils.isEmpty(meshStatusBean.findDeviceInfoProperty("upperLed"));
        res.isSupportLdrAutoSwitch = !TextUtils.isEmpty(meshStatusBean.findPropertyValue("ldrAutoSwitch"));
        res.isSupportSeatSwitch = !TextUtils.isEmpty(meshStatusBean.findPropertyValue("seatSwitch"));
        res.isSupportBeepSwitch = !TextUtils.isEmpty(meshStatusBean.findPropertyValue("beepSwitch"));
        res.isSupportTimer = !TextUtils.isEmpty(meshStatusBean.findPropertyValue("timerCtrl"));
        res.isSupportDefaultPowerState = !TextUtils.isEmpty(meshStatusBean.findDeviceInfoProperty("boot_led"));
        res.isSupportSceneMode = !TextUtils.isEmpty(meshStatusBean.findDeviceInfoProperty("led_mode"));
        res.isSupportLabFunc = !TextUtils.isEmpty(meshStatusBean.findDeviceInfoProperty("lab_func"));
        res.millionDimming = meshStatusBean.isMillionDimming();
        // The same timerCtrl string is decoded four times into state, pause time, end time and
        // gear.
        String timerCtrl = meshStatusBean.findPropertyValue("timerCtrl");
        res.timerState = TableLightDeviceStatus.getTimerState(timerCtrl);
        res.timerPauseStamp = TableLightDeviceStatus.getTimerPauseStamp(timerCtrl);
        res.timerEndStamp = TableLightDeviceStatus.getTimerEndStamp(timerCtrl);
        res.timerGear = TableLightDeviceStatus.getTimerGear(timerCtrl);
        res.temperature = meshStatusBean.getTemperature();
        res.rcList = meshStatusBean.getRcList();
        res.latestSyncTimestamp = meshStatusBean.getLatestSyncTimestamp();
        //换挡开关
        res.wallGearTempSwitchState = meshStatusBean.getSwitchGearOnReboot();
        res.userBrightness = parseUserBrightness(meshStatusBean.getBrightness(), meshStatusBean.getBrightnessDecimal(), deviceInfo);
        // If the code text is not an integer, code keeps its previous value (0 on a fresh
        // instance), while deviceReset below still compares the raw text.
        try {
            res.code = Integer.parseInt(meshStatusBean.getCode());
        } catch (Exception e) {
            Log.w(TAG, "parse mesh status code error");
        }
        // Either of the two codes marks the device as reset on this path.
        res.deviceReset = "140101".equals(meshStatusBean.getCode()) || "140013".equals(meshStatusBean.getCode());
        res.meshNodeCount = meshStatusBean.deviceList.size();
        res.hasBindGateway = meshStatusBean.hasBindGateway;
        res.gatewayDeviceId = meshStatusBean.gatewayDeviceId;
        // Gears are copied only when at least GEAR_COUNT entries exist; with fewer,
        // temperatureGears is left as it was.
        if (meshStatusBean.getGearList().size() >= GEAR_COUNT) {
            for (int i = 0; i < GEAR_COUNT; i++) {
                res.temperatureGears[i] = meshStatusBean.getGearList().get(i).temperature;
            }
        }
        res.version = meshStatusBean.getVersion();
        res.mac = meshStatusBean.getMac();
        res.deviceId = meshStatusBean.getDeviceId();
        res.meshAddress = meshStatusBean.getAddress();
        res.schId = meshStatusBean.getSchedule();
        res.netInfo = meshStatusBean.getNetInfo();
        // Clearing before adding replaces the reused list in place instead of appending to the
        // previous entries.
        res.deviceList.clear();
        res.deviceList.addAll(meshStatusBean.getDeviceList());
        res.meshChildDevices = meshStatusBean.getMeshChildDeviceList();
        res.fabricInfo = meshStatusBean.getFabric();
        return (T) res;
    }

    /**
     * Integer brightness of 1 or more is returned unchanged apart from rounding; below 1, the 0 to
     * 65535 decimal value is turned into a fraction between 0.01 and about 1.00.
     */
    public static float parseUserBrightness(int brightness, int brightnessDecimal, DeviceInfo deviceInfo) {
        float sourceValue = brightness;
        DeviceConfigBean configBean = DeviceConfigLoader.getByDeviceInfo(deviceInfo);
        if (brightness < 1) {
            boolean isNeedFixMinBrightness = LightDeviceManager
                    .isNeedFixMinBrightness(deviceInfo.iotName, deviceInfo.status == null ? "" : deviceInfo.status.version);
            boolean isSupportMillionDimming = LightDeviceManager.supportMillionDimming(deviceInfo);
            // Precedence: a per-model fixed minimum, then 0.01 for million dimming, then the
            // config minimum, or 1 when no config is found.
            float minBrightness;
            if (isNeedFixMinBrightness) {
                minBrightness = LightDeviceManager.getMinBrightness(deviceInfo.iotName);
            } else if (isSupportMillionDimming) {
                minBrightness = 0.01F;
            } else {
                minBrightness = configBean == null ? 1 : configBean.minBrightness;
            }

            // Maps the decimal range from minBrightness*65535 up to 65535 linearly onto 0.01 to
            // 1.00; e.g. with a minimum of 0.1, a decimal of 65535 gives 58981.5 / (58981.5/99) =
            // 99, so 0.99 + 0.01 = 1.00.
            if (minBrightness < 1 && minBrightness > 0.01f) {
                float area = 99;
                float offset = minBrightness * 65535;
                float minusA = brightnessDecimal - offset;
                float minusB = 1 - minBrightness;
                float minusC = minusB * 65535;
                float minusD = minusC / area;
                float minusE = minusA / minusD;
                sourceValue = minusE / 100 + 0.01f;
            } else {
                // With a minimum of 1 or at most 0.01 the value is a plain ratio, e.g. 32768 /
                // 65535 is about 0.5.
                sourceValue = brightnessDecimal / 65535f;
            }
            // Decimals below the offset can make the result tiny or negative; the floor keeps it
            // at 0.01.
            float f = Math.max(sourceValue, 0.01F);
            sourceValue = f;
        }
        // Rounds half-up to two decimals, so 0.505 becomes 0.51 only if the float's exact binary
        // value is at or above the midpoint.
        return new BigDecimal(sourceValue).setScale(2, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * Always replaces netInfo; a missing net type becomes -1 and a missing signal strength 0.
     */
    public static void parseNetInfo(IotDeviceStatusBean statusBean, DeviceConfigBean configBean, DeviceStatus res) {
        res.netInfo = new NetInfo();
        res.netInfo.setNetType(parseInt(getDeviceInfoProperty(statusBean, "net_type"), -1));
        res.netInfo.setIp(getDeviceInfoProperty(statusBean, "ip"));
        res.netInfo.setWifiRssi(parseInt(getDeviceInfoProperty(statusBean, "wifi_rssi"), 0));
        res.netInfo.setWifiSsid(getDeviceInfoProperty(statusBean, "wifi_ssid"));
        res.netInfo.setBleMac(res.mac);
    }

    @WorkerThread
    public static void parseDeviceStatus(IotDeviceStatusBean statusBean, DeviceConfigBean configBean, DeviceStatus res) {
        // A null bean leaves res untouched.
        if (statusBean == null) {
            return;
        }
        res.connectState = "1".equals(getProperty(statusBean, "connectState"));
        res.switchOn = "1".equals(getProperty(statusBean, "powerState"));
        res.beepSwitch = "1".equals(getProperty(statusBean, "beepSwitch"));
        // fadeState is true unless the value is exactly "0", so a missing property counts as on.
        res.fadeState = !"0".equals(getProperty(statusBean, "fadeState"));
        // Defaults to 50 when absent; decimal text such as "50.5" also falls back to 50, since
        // Integer.parseInt rejects it.
        res.userBrightness = parseInt(getProperty(statusBean, "brightness"), 50);
        res.version = getProperty(statusBean, "version");
        // Presence of brightnessDecimal alone marks million dimming.
        res.millionDimming = !TextUtils.isEmpty(getProperty(statusBean, "brightnessDecimal"));
        String mac = getProperty(statusBean, "bleMac");
        if (mac == null || mac.isEmpty()) {
            // Without bleMac, a 16-character id starting with "03ab" yields the MAC from its last
            // 12 characters, e.g. "03abaabbccddeeff" becomes "AA:BB:CC:DD:EE:FF".
            if (!TextUtils.isEmpty(statusBean.deviceId) && statusBean.deviceId.length() == 16 && statusBean.deviceId.startsWith("03ab")) {
                StringBuilder builder = new StringBuilder();
                char[] chars = statusBean.deviceId.substring(4).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    builder.append(chars[i]);
                    // A colon follows every second character (odd index) except the last.
                    if (i % 2 != 0 && i != chars.length - 1) {
                        builder.append(":");
                    }
                }
                mac = builder.toString().toUpperCase();
            } else {
                mac = "";
            }
        }
        res.mac = mac;
        res.wifiMac = getProperty(statusBean, "mac");
        if (!TextUtils.isEmpty(mac)) {
            // Rebuilding the id as "03ab" plus the lowercase MAC without colons mirrors the
            // derivation above; if both MAC and bean id are empty, deviceId keeps its earlier
            // value.
            res.deviceId = "03ab" + mac.replace(":", "").toLowerCase();
        } else if (!TextUtils.isEmpty(statusBean.deviceId)) {
            res.deviceId = statusBean.deviceId;
        }
        res.temperature = parseInt(getProperty(statusBean, "temperature"), 50);
        res.rcList = parseRcList(statusBean, "rcList");
        res.latestSyncTimestamp = parseLong(getProperty(statusBean, "latestSyncTimestamp"), 0);
        res.code = statusBean.code;
        // Only "140101" marks a reset here, whereas the mesh path also accepts "140013".
        res.deviceReset = "140101".equals(String.valueOf(statusBean.code));
        res.wallGearTempSwitchState = getProperty(statusBean, "switchGearOnReboot");
        String gearList = getProperty(statusBean, "gearList");
        if (gearList != null && gearList.length() > 0) {
            try {
                List<IotDeviceStatusBean.GearBean> gearBeans = GSON.fromJson(gearList, new TypeToken<List<IotDeviceStatusBean.GearBean>>() {
                }.getType());
                // Missing or null entries in the gear list fill their slot with 50; if the JSON
                // fails to parse, no slot changes.
                int len = gearBeans != null ? gearBeans.size() : 0;
                for (int i = 0; i < GEAR_COUNT; i++) {
                    IotDeviceStatusBean.GearBean item = i < len && gearBeans != null ? gearBeans.get(i) : null;
                    res.temperatureGears[i] = item == null ? 50 : item.temperature;
                }
            } catch (Exception e) {
                Log.w(TAG, "" + e.getMessage());
            }
        }
        // Matter, read as the mesh path's IotMeshStatusBean.getFabric reads it: the setting
        // components need one on every status.
        String eco = getDeviceInfoProperty(statusBean, "eco");
        // ecoList stays null when eco is absent or not a JSON integer list.
        List<Integer> ecoList = null;
        try {
            ecoList = GSON.fromJson(eco, new TypeToken<List<Integer>>() {
            }.getType());
        } catch (Exception e) {
            Log.w(TAG, "" + e.getMessage());
        }
        // The second argument records whether eco was present at all, independent of whether it
        // parsed.
        res.fabricInfo = new FabricInfo(ecoList, !TextUtils.isEmpty(eco), getDeviceInfoProperty(statusBean, "payloadCode"),
                getDeviceInfoProperty(statusBean, "scode"));
        // 掉电默认开关
        String bootLed = getDeviceInfoProperty(statusBean, "boot_led");
        // Both flags are written only when boot_led is present; otherwise earlier values (false on
        // a new instance) stay.
        if (!TextUtils.isEmpty(bootLed)) {
            res.isSupportDefaultPowerState = true;
            res.defaultPowerState = "1".equals(bootLed);
        }
    }

    /**
     * Returns def for null, empty or non-integer text.
     */
    public static int parseInt(String str, int def) {
        if (str != null && str.length() > 0) {
            try {
                return Integer.parseInt(str);
            } catch (Exception e) {
                Log.w("DeviceProperties", "parseInt: " + e.getMessage());
            }
        }
        return def;
    }

    /**
     * Returns null when the key is missing, empty or not a JSON list.
     */
    public static List<RemoteControlBean> parseRcList(IotDeviceStatusBean statusBean, String key) {
        String value = getProperty(statusBean, key);
        if (value != null && value.length() > 0) {
            try {
                return GSON.fromJson(value, new TypeToken<List<RemoteControlBean>>() {
                }.getType());
            } catch (Exception e) {
                Log.w(TAG, "" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Same fallback rules as parseInt, for long values.
     */
    public static long parseLong(String str, long def) {
        if (str != null && str.length() > 0) {
            try {
                return Long.parseLong(str);
            } catch (Exception e) {
                Log.w("DeviceProperties", "parseLong: " + e.getMessage());
            }
        }
        return def;
    }

    /**
     * @param statusBean The json data from iot cloud
     * @return null if not found
     */
    public static String getProperty(IotDeviceStatusBean statusBean, String key) {
        // statusBean must be non-null; a linear scan returns the first match, so a duplicate key
        // after it is ignored.
        if (key != null && statusBean.properties != null && statusBean.properties.size() > 0) {
            for (IotDeviceStatusBean.DeviceProperty prop : statusBean.properties) {
                if (key.equals(prop.key))
                    return prop.value;
            }
        }
        return null;
    }

    /**
     * @param statusBean The json data from iot cloud
     * @return null if the device info is missing
     */
    public static String getDeviceInfoProperty(IotDeviceStatusBean statusBean, String key) {
        // Parses the deviceInfo property once and stores the map on the input bean, so later calls
        // reuse it; a failed parse is retried on each call.
        if (statusBean.deviceInfo == null) {
            String deviceInfo = getProperty(statusBean, "deviceInfo");
            if (deviceInfo != null && !deviceInfo.isEmpty()) {
                try {
                    statusBean.deviceInfo = GSON.fromJson(deviceInfo, new TypeToken<Map<String, Object>>() {
                    }.getType());
                } catch (Exception e) {
                    Log.w(TAG, "" + e.getMessage());
                }
            }
        }
        // Returns null only when no map exists; a missing key or null value gives "", and
        // collections are re-serialized to JSON so callers such as the eco reader can parse them
        // again.
        if (statusBean.deviceInfo != null) {
            Object obj = statusBean.deviceInfo.get(key);
            String v = "";
            if (obj instanceof Collection) {
                v = GSON.toJson(obj);
            } else if (obj != null) {
                v = obj.toString();
            }
            return v;
        } else {
            return null;
        }
    }

    public boolean switchOn;
    public boolean connectState;
    public float userBrightness;
    public int temperature;
    public boolean fadeState;
    public long latestSyncTimestamp;
    /**
     * lastSetNativeTime, lastSetServerTime and lastSetType are never assigned by the parsers here.
     */
    public long lastSetNativeTime;
    public long lastSetServerTime;
    public int lastSetType;
    public List<RemoteControlBean> rcList;
    public String wallGearTempSwitchState;
    public String version;
    /**
     * Indexed 0 to GEAR_COUNT-1; on a fresh instance all slots start at 0 until a gear list fills
     * them.
     */
    public int[] temperatureGears = new int[GEAR_COUNT];

    /**
     * MAC 地址 即"FF:FF:FF:FF:FF:FF"
     */
    public String mac = "";
    /**
     * 用在数据存储DB的标识
     */
    public String deviceId = "";
    /**
     * Mesh 设备当前信道和路由
     */
    public String meshInfo = "";
    /**
     * -1 until the mesh path sets an address.
     */
    public long meshAddress = -1L;
    /**
     * Defaults to true; only the mesh path overwrites it.
     */
    public boolean hasBindGateway = true;
    public String wifiMac = "";
    /**
     * The mesh path clears and refills this list in place, so references to it stay valid across
     * updates.
     */
    public List<MeshDevice> deviceList = new ArrayList<>();
    @NonNull
    public List<MeshChildDevice> meshChildDevices = new ArrayList<>();
    public String gatewayDeviceId;
    public NetInfo netInfo;
    public boolean deviceReset;
    /**
     * transient, so Gson and Java serialization skip it; after deserialization it is 0.
     */
    public transient int code;
    public boolean defaultPowerState;
    public boolean isSupportDefaultPowerState;
    public boolean millionDimming;
    /**
     * Taken from the mesh bean's device list size.
     */
    public int meshNodeCount;

    /**
     * One node of a mesh network; getBleMac and getExtensions return "" for null, while deviceId
     * and schedule can be null.
     */
    public static class MeshDevice {
        private boolean groupRoot;
        private long address;
        private boolean gateway;
        private String bleMac;
        private String deviceId;
        private String extensions;
        private String schedule;

        public long getAddress() {
            return address;
        }

        public String getBleMac() {
            return bleMac == null ? "" : bleMac;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getExtensions() {
            return extensions == null ? "" : extensions;
        }

        public String getSchedule() {
            return schedule;
        }

        public boolean isGateway() {
            return gateway;
        }

        public boolean isGroupRoot() {
            return groupRoot;
        }

        public void setAddress(long address) {
            this.address = address;
        }

        public void setBleMac(String bleMac) {
            this.bleMac = bleMac;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setExtensions(String extensions) {
            this.extensions = extensions;
        }

        public void setGateway(boolean gateway) {
            this.gateway = gateway;
        }

        public void setGroupRoot(boolean groupRoot) {
            this.groupRoot = groupRoot;
        }

        public void setSchedule(String schedule) {
            this.schedule = schedule;
        }
    }

    public boolean irSwitch;
    public boolean upperLed;
    public boolean ldrAutoSwitch;
    public boolean seatSwitch;
    public boolean beepSwitch;
    public boolean isSupportIrSwitch;
    public boolean isSupportUpperLed;
    public boolean isSupportLdrAutoSwitch;
    public boolean isSupportSeatSwitch;
    public boolean isSupportBeepSwitch;
    public boolean isSupportTimer;
    public boolean isSupportSceneMode;
    public boolean isSupportLabFunc;
    public boolean isSupportRhythm;
    public int rhythmState;
    public int sceneMode;
    public int labFunc;
    /**
     * Starts as FREED until timerCtrl is decoded on the mesh path.
     */
    public TimerState timerState = TimerState.FREED;
    public long timerPauseStamp;
    public long timerEndStamp;
    public int timerGear;

    public FabricInfo fabricInfo;
    /**
     * -1 until something outside these parsers sets it.
     */
    public int lastGearIndex = -1;
    public String schId;

    /**
     * Covers only a subset of fields, so switches, support flags and network info do not appear in
     * logs.
     */
    @Override
    public String toString() {
        return "DeviceStatus{" +
                "connectState=" + connectState +
                ", switchOn=" + switchOn +
                ", deviceReset=" + deviceReset +
                ", userBrightness=" + userBrightness +
                ", temperature=" + temperature +
                ", temperatureGears=" + Arrays.toString(temperatureGears) +
                ", rcList=" + rcList +
                ", wallGearTempSwitchState=" + wallGearTempSwitchState +
                ", mac='" + mac +
                ", meshAddress='" + meshAddress +
                ", version='" + version + '\'' +
                ", schItem='" + schId + '\'' +
                '}';
    }
}
