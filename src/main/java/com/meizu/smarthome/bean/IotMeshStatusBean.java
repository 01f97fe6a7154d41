/*
 * Holds a mesh group's status as decoded by Gson: group-level key/value properties, plus one entry
 * per node with that node's own properties. Values are read as strings in three ways.
 * findPropertyValue scans the group properties. findNodePropertyValue picks the properties of one
 * node. findDeviceInfoProperty parses the group's "deviceInfo" property as a JSON object. Typed
 * getters convert these strings and fall back to 0, "" or an empty list when a key is missing or
 * will not parse; most boolean getters are true only for the exact string "1".
 */
package com.meizu.smarthome.bean;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.MathUtil;
import com.meizu.smarthome.util.VersionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@SuppressLint("LogNotTimber") @Keep
public class IotMeshStatusBean {
  private static final String TAG = "IotMeshGroupStatusBean";

  /**
   * Group-level properties under the JSON key "properties". The default list can be replaced by
   * null when the JSON holds null, which is why the scans check for null first.
   */
  @SerializedName("properties")
  public List<Property> groupProperties = new ArrayList<>();
  @SerializedName("devices")
  public List<Devices> deviceList = new ArrayList<>();
  public String gatewayDeviceId;
  public String groupId;
  public boolean hasBindGateway;

  /**
   * One node entry. Only the first entry's code is read, by getCode.
   */
  @Keep
  public static class Devices {
    public String deviceId;
    public String message;
    public String code;
    public List<Property> properties = new ArrayList<>();
  }

  @Keep
  public static class Property {
    public String key;
    public String value;
  }

  /**
   * Returns the value of the first property whose key matches. That value may be null. Returns ""
   * when the node has no property list or no match.
   */
  private String findDeviceProp(Devices device, String key) {
    if (device.properties != null) {
      for (Property property : device.properties) {
        if (Objects.equals(property.key, key)) {
          return property.value;
        }
      }
    }
    return "";
  }

  /**
   * Collections are serialized back to JSON text so that a list value such as [1,3] can be parsed
   * again, as getFabric does. Any other non-null value uses toString, and an absent key gives "".
   */
  public static String getJsonValue(Map<String, Object> map, String name) {
    Object value = map.get(name);
    if (value instanceof Collection) {
      return DeviceStatus.GSON.toJson(value);
    }
    if (value != null) {
      return value.toString();
    }
    return "";
  }

  /**
   * A null or empty input returns a new empty map. A parse failure logs a warning and returns that
   * same empty map, so callers get a map rather than an exception.
   */
  public static Map<String, Object> jsonToMap(String jsonResult) {
    Map<String, Object> resultMap = new HashMap<>();
    if (jsonResult == null || jsonResult.isEmpty()) {
      return resultMap;
    }
    try {
      resultMap = DeviceStatus.GSON.fromJson(jsonResult, new TypeToken<Map<String, Object>>() {}.getType());
    } catch (Exception ignored) {
      LogUtil.w(TAG, ignored.getMessage());
    }
    return resultMap;
  }

  /**
   * Never returns null. A null parse result, which Gson gives for empty input, and malformed JSON
   * both become an empty list. parseRcList and parseSwitchPanelInfo follow the same pattern.
   */
  private List<IotDeviceStatusBean.GearBean> parseGearList(String v) {
    try {
      List<IotDeviceStatusBean.GearBean> list = DeviceStatus.GSON.fromJson(v, new TypeToken<List<IotDeviceStatusBean.GearBean>>() {
      }.getType());
      if (list == null) {
        return new ArrayList<>();
      } else {
        return list;
      }
    } catch (Exception e) {
      Log.w(TAG, "parseGearList error");
      return new ArrayList<>();
    }
  }

  private List<RemoteControlBean> parseRcList(String v) {
    try {
      List<RemoteControlBean> list = DeviceStatus.GSON.fromJson(v, new TypeToken<List<RemoteControlBean>>() {
      }.getType());
      if (list == null) {
        return new ArrayList<>();
      } else {
        return list;
      }
    } catch (Exception e) {
      Log.w(TAG, "parseRcList error");
      return new ArrayList<>();
    }
  }

  private List<SwitchPanelInfo> parseSwitchPanelInfo(String v) {
    try {
      List<SwitchPanelInfo> list = DeviceStatus.GSON.fromJson(v, new TypeToken<List<SwitchPanelInfo>>() {
      }.getType());
      if (list == null) {
        return new ArrayList<>();
      } else {
        return list;
      }
    } catch (Exception e) {
      Log.w(TAG, "parseSwitchPanelInfo error");
      return new ArrayList<>();
    }
  }

  /**
   * Reads "address" from the node chosen by findNodePropertyValue. A missing key gives "", which
   * fails to parse and returns 0.
   */
  public long getAddress() {
    String str = findNodePropertyValue("address");
    try {
      return Long.parseLong(str);
    } catch (Exception e) {
      return 0L;
    }
  }

  /**
   * Chooses one node. A lone entry is used whatever its flags. With several entries the outer loop
   * keeps going after a match, because break only leaves the inner loop, so the last node flagged
   * gateway or groupRoot "true" wins. For example, with A(gateway=true) and B(groupRoot=true), B's
   * properties are used. With no flagged node, or a null value, the result is "".
   */
  public String findNodePropertyValue(String key) {
    String value = "";
    List<Devices> list = deviceList;
    if (list != null && !list.isEmpty()) {
      List<Property> propertyList = null;
      if (list.size() == 1) {
        Devices d = list.get(0);
        if (d != null) {
          propertyList = d.properties;
        }
      } else {
        for (Devices device : list) {
          if (device == null) {
            continue;
          }
          if (device.properties == null) {
            continue;
          }
          for (Property p : device.properties) {
            if (p == null) {
              continue;
            }
            if (Objects.equals(p.key, "gateway") && "true".equals(p.value)) {
              propertyList = device.properties;
              break;
            }
            if (Objects.equals(p.key, "groupRoot") && "true".equals(p.value)) {
              propertyList = device.properties;
              break;
            }
          }
        }
      }

      if (propertyList != null && !propertyList.isEmpty()) {
        // Takes the first non-null property with the key, so a later duplicate key is ignored.
        Property property = propertyList.stream().filter(property1 -> property1 != null && Objects.equals(property1.key, key)).findFirst().orElse(null);
        if (property != null) {
          String v = property.value;
          if (v != null) {
            value = v;
          }
        }
      }
    }
    return value;
  }

  /**
   * The "deviceInfo" group property holds a JSON object. For example, {"sch_id":"7"} with key
   * "sch_id" yields "7". A missing deviceInfo gives an empty map and therefore "".
   */
  public String findDeviceInfoProperty(String deviceInfoKey) {
    String v = findPropertyValue("deviceInfo");
    Map<String, Object> map = jsonToMap(v);
    return getJsonValue(map, deviceInfoKey);
  }

  /**
   * Scans group-level properties only. The first non-null match counts, and an absent key or a
   * null value returns "".
   */
  public String findPropertyValue(String key) {
    Collection<Property> properties = this.groupProperties;
    if (properties == null) {
      return "";
    }
    Property property = properties.stream().filter(property1 -> property1 != null && Objects.equals(property1.key, key)).findFirst().orElse(null);

    String value = "";

    if (property != null) {
      String v = property.value;
      if (v != null) {
        value = v;
      }
    }
    return value;
  }

  /**
   * Checks the group property first and falls back to deviceInfo when it is empty. getIrSwitch and
   * getNetInfo use the reverse order.
   */
  public String findProperty(String key) {
    String v = findPropertyValue(key);
    if (TextUtils.isEmpty(v)) {
      return findDeviceInfoProperty(key);
    }
    return v;
  }

  /**
   * Only "1" is true; "true" or "01" give false. The other flag getters below use the same test.
   */
  public boolean getBeepSwitch() {
    String value = findPropertyValue("beepSwitch");
    return "1".equals(value);
  }

  /**
   * Any value Integer.parseInt rejects, such as "" or "50.5", returns 0. Every int and long getter
   * here follows this rule.
   */
  public int getBrightness() {
    String value = findPropertyValue("brightness");
    try {
      return Integer.parseInt(value);
    } catch (Exception e) {
      return 0;
    }
  }

  public int getBrightnessDecimal() {
    String v = findPropertyValue("brightnessDecimal");
    try {
      return Integer.parseInt(v);
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * With no first entry a fixed code string is returned. A present first entry with a null code
   * gives "".
   */
  public String getCode() {
    List<Devices> list = this.deviceList;
    if (list == null || list.isEmpty() || list.get(0) == null) {
      return "140013";
    } else {
      String code = list.get(0).code;
      return code == null ? "" : code;
    }
  }

  public boolean getConnectState() {
    String value = findPropertyValue("connectState");
    return "1".equals(value);
  }

  /**
   * Returns the first node flagged groupRoot, in list order. A gateway-only node or a lone
   * unflagged node still yields "", unlike findNodePropertyValue.
   */
  public String getDeviceId() {
    List<Devices> list = this.deviceList;
    if (list == null || list.isEmpty()) return "";

    List<DeviceStatus.MeshDevice> meshDeviceList = getDeviceList();
    for (DeviceStatus.MeshDevice meshDevice : meshDeviceList) {
      if (meshDevice.isGroupRoot()) {
        return meshDevice.getDeviceId();
      }
    }
    return "";
  }

  /**
   * Builds one MeshDevice per entry, in order, and requires deviceList to be non-null. An address
   * that will not parse leaves the device's address unset. The gateway and groupRoot flags are set
   * only for the exact value "true".
   */
  public List<DeviceStatus.MeshDevice> getDeviceList() {
    List<DeviceStatus.MeshDevice> list = new ArrayList<>();
    deviceList.forEach(devices -> {
      DeviceStatus.MeshDevice device = new DeviceStatus.MeshDevice();
      device.setDeviceId(devices.deviceId);

      String address = findDeviceProp(devices, "address");
      if (!TextUtils.isEmpty(address)) {
        try {
          device.setAddress(Long.parseLong(address));
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }

      String schedule = findDeviceProp(devices, "schedule");
      if (!TextUtils.isEmpty(schedule)) {
        try {
          device.setSchedule(schedule);
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }
      String isGateway = findDeviceProp(devices, "gateway");
      if ("true".equals(isGateway)) {
        device.setGateway(true);
      }
      String isGroupRoot = findDeviceProp(devices, "groupRoot");
      if ("true".equals(isGroupRoot)) {
        device.setGroupRoot(true);
      }
      device.setBleMac(findDeviceProp(devices, "bleMac"));
      device.setExtensions(findDeviceProp(devices, "extensions"));
      list.add(device);
    });
    return list;
  }

  /**
   * "eco" in deviceInfo is a JSON int list, so "[1,3]" becomes [1,3]. isSupportMatter depends only
   * on eco being non-empty, so a malformed eco gives an empty list with true. An absent eco gives
   * a null list, because Gson returns null for empty input, with false.
   */
  public FabricInfo getFabric() {
    String fabricKey = findDeviceInfoProperty("eco");
    List<Integer> fabricList;
    try {
      fabricList = DeviceStatus.GSON.fromJson(fabricKey, new TypeToken<List<Integer>>() {}.getType());
    } catch (Exception e) {
      LogUtil.e(TAG, e);
      fabricList = new ArrayList<>();
    }
    boolean isSupportMatter = !TextUtils.isEmpty(fabricKey);
    String payloadCode = findDeviceInfoProperty("payloadCode");
    String scode = findDeviceInfoProperty("scode");
    return new FabricInfo(fabricList, isSupportMatter, payloadCode, scode);
  }

  public boolean getFadeState() {
    String value = findPropertyValue("fadeState");
    return "1".equals(value);
  }

  public int getFanMode() {
    String v = findPropertyValue("fanMode");
    try {
      return Integer.parseInt(v);
    } catch (Exception e) {
      return 0;
    }
  }

  public boolean getFanOnOff() {
    String value = findPropertyValue("fanOnOff");
    return "1".equals(value);
  }

  public int getFanGear() {
    String v = findPropertyValue("fanGear");
    try {
      return Integer.parseInt(v);
    } catch (Exception e) {
      return 0;
    }
  }

  public List<IotDeviceStatusBean.GearBean> getGearList() {
    String v = findPropertyValue("gearList");
    return parseGearList(v);
  }

  /**
   * Checks deviceInfo first and falls back to the group property when that is empty.
   */
  public boolean getIrSwitch() {
    String value = findDeviceInfoProperty("irSwitch");
    if (TextUtils.isEmpty(value)) {
      value = findPropertyValue("irSwitch");
    }
    return "1".equals(value);
  }

  public long getLatestSyncTimestamp() {
    String v = findPropertyValue("latestSyncTimestamp");
    try {
      return Long.parseLong(v);
    } catch (Exception e) {
      return 0L;
    }
  }

  public boolean getLdrAutoSwitch() {
    String value = findPropertyValue("ldrAutoSwitch");
    return "1".equals(value);
  }

  public boolean getLed() {
    String value = findPropertyValue("led");
    return "1".equals(value);
  }

  /**
   * Prefers the chosen node's "bleMac", upper-cased. Otherwise it derives a MAC from the first
   * entry's deviceId by removing every "03ab" and requiring exactly 12 characters left. For
   * example, "03abaabbccddeeff" gives "AA:BB:CC:DD:EE:FF"; any other length gives "".
   */
  public String getMac() {
    List<Devices> list = this.deviceList;
    String bleMac = findNodePropertyValue("bleMac");
    if (!TextUtils.isEmpty(bleMac)) {
      return bleMac.toUpperCase();
    }

    if (list == null || list.isEmpty() || list.get(0) == null) {
      return "";
    }

    String mac = list.get(0).deviceId;
    if (mac == null) {
      return "";
    }

    char[] strArray = mac.replace("03ab", "").toCharArray();

    if (strArray.length != 12) {
      return "";
    }
    StringBuilder macResult = new StringBuilder();
    for (int i = 0; i < strArray.length; i++) {
      // Puts a colon before each even index except 0, which splits the 12 characters into six
      // pairs.
      if (i != 0 && i % 2 == 0) {
        macResult.append(":");
      }
      macResult.append(strArray[i]);
    }
    return macResult.toString().toUpperCase();
  }

  public boolean getMemory() {
    String value = findPropertyValue("memory");
    return "1".equals(value);
  }

  /**
   * Adds one child per non-null entry that has a property list; entries without properties are
   * skipped. Unparsable values take the defaults passed to MathUtil (0 or false), and a repeated
   * key overwrites the earlier value.
   */
  public List<MeshChildDevice> getMeshChildDeviceList() {
    List<MeshChildDevice> meshChildDeviceList = new ArrayList<>();

    List<Devices> list = this.deviceList;
    if (list != null && list.size() > 0) {
      for (Devices devices : list) {
        if (devices != null && devices.properties != null) {
          MeshChildDevice meshChildDevice = new MeshChildDevice();
          for (Property property : devices.properties) {
            if (property == null) continue;

            if (Objects.equals(property.key, "address")) {
              meshChildDevice.meshAddress = MathUtil.parseIntSafe(property.value, 0);
            } else if (Objects.equals(property.key, "meshType")) {
              meshChildDevice.meshType = MathUtil.parseIntSafe(property.value, 0);
            } else if (Objects.equals(property.key, "gateway")) {
              meshChildDevice.isGateWay = MathUtil.parseBooleanSafe(property.value, false);
            }
          }
          meshChildDevice.deviceId = devices.deviceId;
          meshChildDeviceList.add(meshChildDevice);
        }
      }
    }
    return meshChildDeviceList;
  }

  public String getMeshInfo() {
    return findPropertyValue("peneMeshInfo");
  }

  /**
   * Each field is read from deviceInfo first and then from the group property. RSSI and net type
   * are set only when non-empty and integer, otherwise NetInfo keeps its own defaults. The BLE MAC
   * comes from getMac.
   */
  public NetInfo getNetInfo() {
    NetInfo netInfo = new NetInfo();
    String wifiSsid = findDeviceInfoProperty("wifi_ssid");
    if (TextUtils.isEmpty(wifiSsid)) {
      wifiSsid = findPropertyValue("wifi_ssid");
    }

    String wifiRssi = findDeviceInfoProperty("wifi_rssi");
    if (TextUtils.isEmpty(wifiRssi)) {
      wifiRssi = findPropertyValue("wifi_rssi");
    }

    String netType = findDeviceInfoProperty("net_type");
    if (TextUtils.isEmpty(netType)) {
      netType = findPropertyValue("net_type");
    }
    String ip = findDeviceInfoProperty("ip");
    if (TextUtils.isEmpty(ip)) {
      ip = findPropertyValue("ip");
    }

    netInfo.setWifiSsid(wifiSsid);
    try {
      if (!TextUtils.isEmpty(wifiRssi)) {
        netInfo.setWifiRssi(Integer.parseInt(wifiRssi));
      }
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    try {
      if (!TextUtils.isEmpty(netType)) {
        netInfo.setNetType(Integer.parseInt(netType));
      }
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    netInfo.setIp(ip);
    netInfo.setBleMac(getMac());
    return netInfo;
  }

  /**
   * Reads from the chosen node's properties, not the group's.
   */
  public List<SwitchPanelInfo> getPanelInfo() {
    String v = findNodePropertyValue("panelInfo");
    return parseSwitchPanelInfo(v);
  }

  public boolean getPowerState() {
    String value = findPropertyValue("powerState");
    return "1".equals(value);
  }

  public List<RemoteControlBean> getRcList() {
    String v = findPropertyValue("rcList");
    return parseRcList(v);
  }

  /**
   * Reads the key "inaState" and returns 0 when it is missing or not an integer.
   */
  public int getRelay() {
    String v = findPropertyValue("inaState");
    try {
      return Integer.parseInt(v);
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Reads "sch_id" from deviceInfo only. This is separate from the per-node "schedule" that
   * getDeviceList reads.
   */
  public String getSchedule() {
    return findDeviceInfoProperty("sch_id");
  }

  public boolean getSeatSwitch() {
    String value = findPropertyValue("seatSwitch");
    return "1".equals(value);
  }

  public String getSwitchGearOnReboot() {
    return findPropertyValue("switchGearOnReboot");
  }

  public int getTemperature() {
    String value = findPropertyValue("temperature");
    try {
      return Integer.parseInt(value);
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Collects every non-empty node "version" and returns the lowest according to
   * VersionUtil.compare. When no node has one, it falls back to the group-level "version".
   */
  public String getVersion() {
    List<Devices> list = this.deviceList;
    if (list == null) {
      return "";
    }
    List<String> versions = new ArrayList<>();
    for (Devices devices : list) {
      if (devices == null) {
        continue;
      }
      List<Property> propertyList = devices.properties;
      if (propertyList == null) {
        continue;
      }
      for (Property property : propertyList) {
        if (property == null) {
          continue;
        }
        if (Objects.equals(property.key, "version")) {
          if (!TextUtils.isEmpty(property.value)) {
            versions.add(property.value);
          }
        }
      }
    }

    String version = versions.stream().min(VersionUtil::compare).orElse(null);
    if (!TextUtils.isEmpty(version)) {
      return version;
    }

    return findPropertyValue("version");
  }

  /**
   * True whenever brightnessDecimal is present and non-empty, even for "0".
   */
  public boolean isMillionDimming() {
    String v = findPropertyValue("brightnessDecimal");
    return !TextUtils.isEmpty(v);
  }
}
