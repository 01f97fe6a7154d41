// Stands in for the app's IoT cloud server (ApiService.IOT_BASE_URL): device and mesh-group state
// and commands, schedules and timers, IR remotes, mesh addresses, OTA, sensors, Matter, notices
// and MQTT config. JSON bodies with the i-access-token header; answers wrapped as IotResponse
// {code, message, success, data} or as top-level IotCommandResult, TimerListBean, TimingTaskBean,
// MeshTimingTaskBean, NotificationList, MqttConfig, QueryUserCloudResponse.
package cloud;

import static cloud.CloudState.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

final class IotApi {

    private static final String ROUTE_PREFIX = "/app/oauth/api";

    private IotApi() {
    }

    static JsonObject ok(JsonElement data) {
        JsonObject o = fail("200", "success");
        o.addProperty("success", true);
        o.add("data", data);
        return o;
    }

    static JsonObject fail(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.addProperty("success", false);
        return o;
    }

    /** An IotCommandResult for a command that reached the device, with a fresh msgSn. */
    static JsonObject sent(CloudState st) {
        JsonObject data = new JsonObject();
        String msgSn = "sn-" + st.next("msgSn");
        data.addProperty("msgSn", msgSn);
        data.addProperty("pushSuccess", true);
        data.addProperty("pushTimestamp", System.currentTimeMillis());
        st.obj("commandResults").addProperty(msgSn, true);
        return ok(data);
    }

    static JsonObject offline() {
        return fail("140004", "device offline");
    }

    static void register(CloudServer s, CloudState st) {
        // state and commands
        on(s, "/v1/user/query/devices/state.do", r -> {
            JsonArray list = new JsonArray();
            for (JsonElement id : r.json.getAsJsonArray("deviceIdList")) {
                list.add(deviceStatus(st, id.getAsString()));
            }
            return ok(list);
        });
        on(s, "/v2/user/query/devices/group/state.do", r -> {
            JsonArray list = new JsonArray();
            for (JsonElement id : r.json.getAsJsonArray("groupIdList")) {
                JsonObject g = st.iot(id.getAsString());
                if (g != null) {
                    list.add(groupStatus(id.getAsString(), g));
                }
            }
            return ok(list);
        });
        on(s, "/v1/user/control/device/command.do", r -> command(st, st.iot(r.jsonField("deviceId")), r));
        on(s, "/v2/user/control/device/group/command.do", r -> {
            JsonObject g = st.iot(r.jsonField("groupId"));
            return command(st, g != null ? g : st.iot(r.jsonField("deviceId")), r);
        });
        on(s, "/v1/user/control/device/query-command-result.do", r -> {
            boolean known = st.obj("commandResults").has(r.jsonField("msgSn"));
            return known ? ok(null) : fail("140002", "unknown msgSn");
        });
        on(s, "/v1/user/control/rmt/command.do", r -> {
            JsonObject gw = st.iot(r.jsonField("gatewayDeviceId"));
            if (gw == null || !gw.get("online").getAsBoolean()) {
                return offline();
            }
            gw.add("lastIrSend", r.json.get("rmtDatas"));
            return sent(st);
        });
        on(s, "/v1/user/query/devices/connect-state.do", r -> {
            JsonObject map = new JsonObject();
            for (JsonElement id : r.json.getAsJsonArray("deviceIdList")) {
                JsonObject d = st.iot(id.getAsString());
                map.addProperty(id.getAsString(), d != null && d.get("online").getAsBoolean());
            }
            return ok(map);
        });
        on(s, "/v1/user/query/query-user-cloud.do", r -> ok(st.arr("userClouds")));
        on(s, "/v2/user/control/device/get_aliyun_mqtt_config.do", r -> st.obj("mqtt"));
        on(s, "/v2/user/query/user/common.do", r -> {
            JsonObject v = new JsonObject();
            JsonArray list = st.arr("notifications").deepCopy();
            // A link given as a path is a page of this stand-in (CloudServer serves /pages/).
            for (JsonElement e : list) {
                String link = str(e.getAsJsonObject(), "link");
                if (link != null && link.startsWith("/")) {
                    e.getAsJsonObject().addProperty("link", CloudServer.url() + link);
                }
            }
            v.add("notificationList", list);
            return v;
        });
        on(s, "/v1/user/manage/device/authorize.do", r -> {
            r.account.add("thirdPartyAllowed", r.json.get("allow"));
            return sent(st);
        });
        on(s, "/v1/loc/getCity.do", r -> ok(st.obj("city")));
        on(s, "/v2/user/query/device/group/light-rhythm.do", r -> ok(st.obj("lightRhythm")));
        on(s, "/v1/matter/matter-vendorNames.do", r -> ok(pick(st.arr("matterVendors"), "vid", r.json.get("vids"))));
        on(s, "/v1/matter/matter-configs.do", r -> ok(pick(st.arr("matterBridges"), "productId", r.json.get("productIds"))));

        // per device data
        on(s, "/v1/user/query/device/power-info.do", r -> withDevice(st, r, d -> ok(d.get("power"))));
        on(s, "/v1/user/query/device/human-sensor-info.do", r -> sensorHistory(st, r, "humanSensorStateList"));
        on(s, "/v1/user/query/device/door-sensor-info.do", r -> sensorHistory(st, r, "doorStateList"));
        on(s, "/v1/user/human-sensor/add.do", r -> sensorAdd(st, r, "humanSensorState", "humanSensorStateList"));
        on(s, "/v1/user/door-sensor/add.do", r -> sensorAdd(st, r, "doorState", "doorStateList"));
        on(s, "/v1/user/remote/control/update.do", r -> withDevice(st, r, d -> renameRemote(st, d, r)));
        on(s, "/v1/user/control/device/check-outbound-device.do", r -> {
            JsonObject d = st.iot(r.jsonField("mac"));
            return d == null || !d.get("online").getAsBoolean() ? offline() : sent(st);
        });
        on(s, "/v1/user/panel/update.do", r -> withDevice(st, r, d -> {
            JsonObject panels = d.has("panels") ? d.getAsJsonObject("panels") : new JsonObject();
            panels.add(r.jsonField("keyIndex"), r.json);
            d.add("panels", panels);
            // The switch then reports the key as saved, in the panel list of its mesh node.
            for (JsonElement node : d.has("devices") ? d.getAsJsonArray("devices") : new JsonArray()) {
                JsonElement list = node.getAsJsonObject().getAsJsonObject("properties").get("panelInfo");
                JsonObject key = list == null ? null : CloudState.find(list.getAsJsonArray(), "index", r.jsonField("keyIndex"));
                if (key != null) {
                    key.addProperty("keyName", r.jsonField("keyName"));
                    key.addProperty("iconIndex", Integer.parseInt(r.jsonField("iconIndex")));
                    key.addProperty("roomId", Long.parseLong(r.jsonField("roomId")));
                }
            }
            return sent(st);
        }));
        on(s, "/v1/user/query/device/query-timer-control.do", r -> {
            JsonObject d = st.iot(r.jsonField("deviceId"));
            if (d == null) {
                d = st.iot(r.jsonField("groupId"));
            }
            JsonObject o = ok(d != null && d.has("timers") ? d.get("timers") : new JsonArray());
            o.addProperty("code", 200);
            return o;
        });

        // OTA
        on(s, "/v1/ble/list.do", r -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : st.arr("controllerOta")) {
                JsonObject o = e.getAsJsonObject().deepCopy();
                o.addProperty("firmwareUrl", firmwareUrl(o));
                list.add(o);
            }
            return ok(list);
        });
        on(s, "/v1/user/query/device/ota-version.do", r -> withDevice(st, r, d -> ok(otaInfo(st, d, r.jsonField("deviceType"), r.jsonField("iotName")))));
        on(s, "/v2/user/query/device/ota-version.do", r -> withDevice(st, r, d -> ok(otaInfo(st, d, r.jsonField("deviceType"), r.jsonField("iotName")))));
        on(s, "/v1/user/query/query-device-ota-time.do", r -> withDevice(st, r, d -> ok(d.has("ota") ? d.get("ota") : new JsonObject())));
        on(s, "/v1/user/query/device/ota-progress.do", r -> withDevice(st, r, d -> {
            JsonObject v = new JsonObject();
            v.addProperty("deviceId", r.jsonField("deviceId"));
            int progress = d.has("otaProgress") ? d.get("otaProgress").getAsInt() : 0;
            v.addProperty("otaProgress", progress);
            v.addProperty("tlkOtaProgress", progress);
            return ok(v);
        }));

        // IR remotes and mesh addresses
        // A remote is named rmt_id_<remoteId>_<appRemoteId>_<gateway>, as IrRemoteManager parses
        // it; one the phone's own emitter sends (no gateway) is under the device driver 00000000.
        on(s, "/v1/user/control/rmt/address-allot.do", r -> {
            String gateway = r.jsonField("gatewayDeviceId");
            boolean phone = gateway == null || gateway.isEmpty();
            if (!phone && st.iot(gateway) == null) {
                return fail("140001", "no such gateway");
            }
            JsonObject v = new JsonObject();
            String remoteId = String.valueOf(r.json.get("remoteId").getAsLong());
            String remote = "rmt_id_" + remoteId + "_" + r.jsonField("appRemoteId") + "_" + (phone ? "00000000" : gateway);
            v.addProperty("remoteDeviceId", remote);
            v.addProperty("remoteId", remoteId);
            v.addProperty("gatewayDeviceId", phone ? "" : gateway);
            JsonObject state = st.newIot(remote);
            state.addProperty("gatewayDeviceId", phone ? "" : gateway);
            return ok(v);
        });
        on(s, "/v1/mesh/address-allot.do", r -> ok(allot(st, r.json)));
        on(s, "/v1/mesh/batch-address-allot.do", r -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : r.json.getAsJsonArray("macListArray")) {
                list.add(allot(st, e.getAsJsonObject()));
            }
            return ok(list);
        });
        on(s, "/v2/mesh/get-network-seq.do", r -> {
            JsonObject mesh = st.obj("meshNetwork");
            mesh.addProperty("seq", mesh.has("seq") ? mesh.get("seq").getAsInt() : 0);
            return ok(mesh);
        });

        // schedules: wifi devices (schedule/*) and mesh devices (bleSchedule/*)
        on(s, "/v1/user/control/device/schedule/get.do", r -> schedules(st, r.jsonField("deviceId")));
        on(s, "/v1/user/control/device/schedule/addOrUpdate.do", r -> {
            JsonObject timing = r.json.getAsJsonObject("scheduleInfo");
            return upsert(st, r.jsonField("deviceId"), timing) ? schedules(st, r.jsonField("deviceId")) : offline();
        });
        on(s, "/v1/user/control/device/schedule/delete.do", r -> {
            deleteIds(st, r.jsonField("deviceId"), r.json.get("idList"));
            return schedules(st, r.jsonField("deviceId"));
        });
        on(s, "/v1/user/control/device/bleSchedule/get.do", r -> schedules(st, r.jsonField("deviceId")));
        on(s, "/v1/user/control/device/bleSchedule/addOrUpdate.do", r -> {
            JsonObject timing = new JsonObject();
            timing.add("id", r.json.get("id"));
            timing.add("scheduleJson", r.json.get("scheduleJson"));
            timing.add("active", r.json.get("active"));
            return upsert(st, r.jsonField("deviceId"), timing) ? sent(st) : offline();
        });
        on(s, "/v1/user/control/device/bleSchedule/delete.do", r -> {
            deleteIds(st, r.jsonField("deviceId"), r.json.get("idList"));
            return sent(st);
        });
    }

    private static void on(CloudServer s, String path, Function<CloudServer.Req, Object> handler) {
        s.iotRoutes.put(ROUTE_PREFIX + path, handler);
    }

    private static Object withDevice(CloudState st, CloudServer.Req r, Function<JsonObject, Object> then) {
        JsonObject d = st.iot(r.jsonField("deviceId"));
        return d == null ? fail("140001", "no such device") : then.apply(d);
    }

    /** IotDeviceStatusBean: code 200 online, 140004 offline, 140101 when the device was reset. */
    private static JsonObject deviceStatus(CloudState st, String iotId) {
        JsonObject d = st.iot(iotId);
        JsonObject o = new JsonObject();
        o.addProperty("deviceId", iotId);
        if (d == null) {
            o.addProperty("code", 140101);
            o.addProperty("message", "device reset or unknown");
            return o;
        }
        boolean online = d.get("online").getAsBoolean();
        JsonObject props = d.getAsJsonObject("properties");
        props.addProperty("connectState", online ? "1" : "0");
        o.addProperty("code", online ? 200 : 140004);
        o.addProperty("message", online ? "success" : "device offline");
        o.add("properties", CloudState.propertyList(props));
        o.add("deviceInfo", d.get("deviceInfo"));
        return o;
    }

    /** IotMeshStatusBean: group properties plus each member's properties. */
    private static JsonObject groupStatus(String groupId, JsonObject g) {
        JsonObject o = new JsonObject();
        o.addProperty("groupId", groupId);
        o.addProperty("gatewayDeviceId", str(g, "gatewayDeviceId"));
        o.addProperty("hasBindGateway", str(g, "gatewayDeviceId") != null && !str(g, "gatewayDeviceId").isEmpty());
        JsonObject props = g.getAsJsonObject("properties");
        props.addProperty("connectState", g.get("online").getAsBoolean() ? "1" : "0");
        JsonArray list = CloudState.propertyList(props);
        // A mesh group's device info travels as the JSON text of its "deviceInfo" property.
        JsonObject info = new JsonObject();
        info.addProperty("key", "deviceInfo");
        info.addProperty("value", g.getAsJsonObject("deviceInfo").toString());
        list.add(info);
        o.add("properties", list);
        JsonArray devices = new JsonArray();
        for (JsonElement e : g.getAsJsonArray("devices")) {
            JsonObject m = e.getAsJsonObject();
            JsonObject out = new JsonObject();
            out.add("deviceId", m.get("deviceId"));
            out.addProperty("code", g.get("online").getAsBoolean() ? "200" : "140004");
            out.addProperty("message", "");
            out.add("properties", CloudState.propertyList(m.getAsJsonObject("properties")));
            devices.add(out);
        }
        o.add("devices", devices);
        return o;
    }

    /** Applies a command to the stored state of a device or group and answers an IotCommandResult. */
    private static Object command(CloudState st, JsonObject d, CloudServer.Req r) {
        if (d == null) {
            return fail("140101", "device reset or unknown");
        }
        if (!d.get("online").getAsBoolean()) {
            return offline();
        }
        JsonObject props = d.getAsJsonObject("properties");
        String command = r.jsonField("command");
        JsonArray given = r.json.has("properties") ? r.json.getAsJsonArray("properties") : new JsonArray();
        Map<String, String> values = new HashMap<>();
        for (JsonElement p : given) {
            values.put(str(p.getAsJsonObject(), "key"), str(p.getAsJsonObject(), "value"));
        }
        switch (command) {
            case "POWER_ON":
            case "POWER_OFF":
                props.addProperty("powerState", "POWER_ON".equals(command) ? "1" : "0");
                break;
            case "CHANGE_STATE":
            case "PANEL_CHANGE_STATE":
            case "PANEL_BIND":
                values.forEach((key, value) -> set(d, key, value));
                break;
            case "LIGHT_RHYTHM_CHANGE": {
                // The light reports bit 0 supported, bit 1 on, bit 2 running: 000100 turns the
                // rhythm off, 000200 on and 000300 resumes it.
                String now = str(props, "lightRhythmState");
                int state = now == null ? 0 : Integer.parseInt(now);
                boolean off = "000100".equals(values.get("lightRhythmState"));
                props.addProperty("lightRhythmState", String.valueOf(off ? state & ~6 : state | 6));
                break;
            }
            case "PENETRATE":
                values.forEach((key, value) -> penetrate(d, key, value));
                break;
            case "PANEL_TOGGLE": {
                // Key <index>'s relay is bit <index> of inaState, as the switch's status parser reads it.
                int relay = Integer.parseInt(str(props, "inaState") == null ? "0" : str(props, "inaState"));
                props.addProperty("inaState", String.valueOf(relay ^ (1 << Integer.parseInt(values.get("index")))));
                break;
            }
            case "PENETRATE_MESH":
                values.forEach((id, cmd) -> penetrateMesh(props, id, cmd));
                break;
            case "TIMER_CONTROL":
                timerControl(d, props, values);
                break;
            case "ECO_DELETE": {
                // The light leaves the smart-home ecosystem ecoDel names (1 Apple Home, 2 Mi Home).
                JsonArray eco = d.getAsJsonObject("deviceInfo").getAsJsonArray("eco");
                eco.remove(new JsonPrimitive(Integer.parseInt(values.get("ecoDel"))));
                break;
            }
            case "REMOVE_RC": {
                // The device unbinds the remotes named by address and keeps the others.
                JsonElement now = props.get("rcList");
                JsonArray kept = now == null ? new JsonArray()
                        : now.isJsonArray() ? now.getAsJsonArray() : JsonParser.parseString(now.getAsString()).getAsJsonArray();
                for (JsonElement gone : JsonParser.parseString(values.get("rcList")).getAsJsonArray()) {
                    CloudState.remove(kept, CloudState.find(kept, "address", str(gone.getAsJsonObject(), "address")));
                }
                props.add("rcList", kept);
                break;
            }
            case "RESET_UNBIND":
                st.obj("iotStates").entrySet().removeIf(e -> e.getValue() == d);
                break;
            case "OTA_UPDATE": {
                JsonObject ota = new JsonObject();
                long now = System.currentTimeMillis();
                ota.addProperty("otaStartTime", now);
                ota.addProperty("otaSuccessTime", now);
                ota.addProperty("otaErrorTime", 0);
                d.add("ota", ota);
                d.addProperty("otaProgress", 100);
                JsonObject latest = latestOta(st, r.jsonField("deviceType"), r.jsonField("iotName"));
                CloudServer.DeviceLink link = CloudServer.link(r.jsonField("deviceId"));
                if (link != null && latest != null) {
                    // A device that is online updates itself: it is sent the firmware's address and
                    // reports its progress and new version as it goes.
                    ota.addProperty("otaSuccessTime", 0);
                    d.addProperty("otaProgress", 0);
                    JsonObject order = latest.deepCopy();
                    order.addProperty("firmwareUrl", firmwareUrl(order));
                    link.deliver(command, order);
                } else if (latest != null) {
                    props.addProperty("version", str(latest, "version"));
                }
                break;
            }
            default:
                break; // STATE_REFRESH and the like change nothing
        }
        JsonObject sent = sent(st);
        // The device reports the status the command changed after the command was pushed to it, so
        // the status is stamped with a time newer than the push time the app keeps.
        props.addProperty("latestSyncTimestamp", String.valueOf(sent.getAsJsonObject("data").get("pushTimestamp").getAsLong() + 1));
        return sent;
    }

    /**
     * Sets a property the app sends where the device reports it: in its device info when that
     * holds the key (a "set_" key sets the key without the prefix, as "set_mode" sets "mode"),
     * else among its properties.
     */
    private static void set(JsonObject d, String key, String value) {
        JsonObject info = d.getAsJsonObject("deviceInfo");
        String bare = key.startsWith("set_") ? key.substring(4) : key;
        if (info.has(bare)) {
            info.addProperty(bare, value);
        } else {
            d.getAsJsonObject("properties").addProperty(key, value);
        }
    }

    /**
     * A PENETRATE command as the device reports its effect: the gateway's Matter pairing window
     * opens (mWindowSta) or a fabric is left (mFabric), the heater's set temperature is the low
     * byte of air_out; other keys are set as CHANGE_STATE sets them.
     */
    private static void penetrate(JsonObject d, String key, String value) {
        JsonObject info = d.getAsJsonObject("deviceInfo");
        if ("mOpenWindow".equals(key)) {
            info.addProperty("mWindowSta", "1");
        } else if ("mDelFabric".equals(key) && info.has("mFabric")) {
            JsonArray fabrics = info.getAsJsonArray("mFabric");
            CloudState.remove(fabrics, CloudState.find(fabrics, "idx", value));
        } else if ("hotTemp".equals(key) && info.has("air_out")) {
            int airOut = Integer.parseInt(str(info, "air_out"));
            info.addProperty("air_out", String.valueOf((airOut & ~0xFF) | Integer.parseInt(value)));
        } else {
            set(d, key, value);
        }
    }

    /**
     * Where a PENETRATE_MESH command (hex: one op byte, then its payload) lands in the device's
     * report of that property id, kept in the peneMeshInfo map that MeshInfoParser reads: 73
     * charging light (op 1: byte 3), 71 light sleep (op 1: on, byte 0; op 2: duration, byte 1),
     * 70 night light (op 1: on, byte 0; op 2: brightness, byte 1; op 3: start and end, bytes 2-5).
     */
    private static final Map<String, Integer> REPORT_OFFSETS = Map.of(
            "73/01", 3, "71/01", 0, "71/02", 1, "70/01", 0, "70/02", 1, "70/03", 2);

    private static void penetrateMesh(JsonObject props, String id, String cmd) {
        JsonElement e = props.get("peneMeshInfo");
        JsonObject info = e == null ? new JsonObject()
                : e.isJsonObject() ? e.getAsJsonObject() : JsonParser.parseString(e.getAsString()).getAsJsonObject();
        Integer offset = cmd.length() < 2 ? null : REPORT_OFFSETS.get(id + "/" + cmd.substring(0, 2));
        String report = str(info, id);
        if (offset == null || report == null) {
            info.addProperty(id, cmd);
        } else {
            StringBuilder bytes = new StringBuilder(report);
            String payload = cmd.substring(2);
            while (bytes.length() < 2 * offset + payload.length()) {
                bytes.append('0');
            }
            bytes.replace(2 * offset, 2 * offset + payload.length(), payload);
            info.addProperty(id, bytes.toString());
        }
        props.add("peneMeshInfo", info);
    }

    /**
     * TIMER_CONTROL: "set" keeps the list of preset times (query-timer-control.do reads it back);
     * "start" (time in minutes), "pause", "continue" and "cancel" run the countdown that the
     * device reports as its timerCtrl alarm, with end, pause and total in seconds.
     */
    private static void timerControl(JsonObject d, JsonObject props, Map<String, String> values) {
        String action = values.get("action");
        if ("set".equals(action)) {
            JsonArray timers = new JsonArray();
            for (JsonElement e : JsonParser.parseString(values.get("timeGear")).getAsJsonArray()) {
                timers.add(e.getAsString());
            }
            d.add("timers", timers);
            return;
        }
        JsonElement ctrl = props.get("timerCtrl");
        JsonArray list = ctrl == null ? new JsonArray()
                : ctrl.isJsonArray() ? ctrl.getAsJsonArray() : JsonParser.parseString(ctrl.getAsString()).getAsJsonArray();
        JsonObject alarm = CloudState.find(list, "evt", "alarm");
        if (alarm == null) {
            alarm = new JsonObject();
            alarm.addProperty("evt", "alarm");
            list.add(alarm);
        }
        long now = System.currentTimeMillis() / 1000;
        long end = alarm.has("timeE") ? alarm.get("timeE").getAsLong() : now;
        long paused = alarm.has("timeP") ? alarm.get("timeP").getAsLong() : now;
        switch (String.valueOf(action)) {
            case "start": {
                long total = Long.parseLong(values.get("time")) * 60;
                alarm.addProperty("state", "started");
                alarm.addProperty("timeE", now + total);
                alarm.addProperty("gear", total);
                break;
            }
            case "pause":
                alarm.addProperty("state", "paused");
                alarm.addProperty("timeP", now);
                break;
            case "continue":
                alarm.addProperty("state", "started");
                alarm.addProperty("timeE", now + end - paused);
                break;
            default:
                alarm.addProperty("state", "freed");
                break;
        }
        props.add("timerCtrl", list);
    }

    /** Creates the IoT state of a mesh group from the group JSON the app registers. */
    static void newMeshGroup(CloudState st, JsonObject in) {
        JsonObject g = st.newIot(str(in, "groupId"));
        g.addProperty("gatewayDeviceId", str(in, "gatewaySerial"));
        JsonObject props = g.getAsJsonObject("properties");
        props.addProperty("powerState", "1");
        props.addProperty("brightness", "100");
        props.addProperty("temperature", "50");
        props.addProperty("mac", str(in, "groupRootBleMac"));
        JsonArray devices = new JsonArray();
        JsonElement list = in.get("meshGroupDeviceList");
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                String mac = str(e.getAsJsonObject(), "bleMac");
                JsonObject allotted = find(st.obj("meshAddresses"), mac);
                JsonObject m = new JsonObject();
                m.addProperty("deviceId", "03ab" + (mac == null ? "" : mac.replace(":", "").toLowerCase()));
                JsonObject mp = new JsonObject();
                mp.addProperty("bleMac", mac);
                mp.addProperty("address", allotted == null ? "0" : str(allotted, "address"));
                mp.addProperty("meshType", str(e.getAsJsonObject(), "meshType"));
                mp.addProperty("groupRoot", String.valueOf(mac != null && mac.equals(str(in, "groupRootBleMac"))));
                mp.addProperty("gateway", String.valueOf(mac != null && mac.equals(str(in, "gatewayMac"))));
                m.add("properties", mp);
                devices.add(m);
            }
        }
        g.add("devices", devices);
    }

    private static JsonObject find(JsonObject map, String key) {
        JsonElement e = key == null ? null : map.get(key);
        return e == null ? null : e.getAsJsonObject();
    }

    /** Allots a mesh group address and one node address per MAC (same MAC keeps its address). */
    private static JsonObject allot(CloudState st, JsonObject in) {
        JsonObject info = new JsonObject();
        long group = st.next("meshGroup");
        info.addProperty("groupAddress", 0xC000 + (int) group);
        info.addProperty("groupId", "mesh_group_" + group);
        JsonArray list = new JsonArray();
        int step = in.has("addressStep") ? Math.max(1, in.get("addressStep").getAsInt()) : 1;
        for (JsonElement e : in.getAsJsonArray("bleMacList")) {
            String mac = e.getAsString();
            JsonObject known = find(st.obj("meshAddresses"), mac);
            if (known == null) {
                known = new JsonObject();
                known.addProperty("mac", mac);
                known.addProperty("address", 1 + (st.next("meshNode") - 1) * step);
                st.obj("meshAddresses").add(mac, known);
            }
            list.add(known.deepCopy());
        }
        info.add("macAddressList", list);
        return info;
    }

    private static JsonArray otaInfo(CloudState st, JsonObject d, String deviceType, String iotName) {
        JsonArray list = new JsonArray();
        JsonObject latest = latestOta(st, deviceType, iotName);
        if (latest != null) {
            JsonObject o = latest.deepCopy();
            o.addProperty("firmwareUrl", firmwareUrl(o));
            // The flag marks the newest firmware entry (OTAManager.fetchNewestVersion takes the flagged one).
            o.addProperty("latestVersionFlag", true);
            list.add(o);
        }
        return list;
    }

    /** The newest firmware of the product (by its iot name), else of the device type. */
    private static JsonObject latestOta(CloudState st, String deviceType, String iotName) {
        JsonObject own = iotName == null || iotName.isEmpty() ? null : CloudState.find(st.arr("otaVersions"), "iotName", iotName);
        return own != null ? own : CloudState.find(st.arr("otaVersions"), "deviceType", deviceType);
    }

    /** A firmware address given from the server's root ("/firmware/...") is made absolute. */
    private static String firmwareUrl(JsonObject entry) {
        String url = str(entry, "firmwareUrl");
        return url != null && url.startsWith("/") ? CloudServer.url() + url : url;
    }

    private static Object sensorHistory(CloudState st, CloudServer.Req r, String listKey) {
        JsonObject sensor = st.iot(r.jsonField("sensorDeviceId"));
        if (sensor == null) {
            return fail("140001", "no such sensor");
        }
        JsonObject v = new JsonObject();
        v.add(listKey, sensor.has(listKey) ? sensor.get(listKey) : new JsonArray());
        return ok(v);
    }

    private static Object sensorAdd(CloudState st, CloudServer.Req r, String inKey, String listKey) {
        JsonObject sensor = st.iot(r.jsonField("sensorDeviceId"));
        if (sensor == null) {
            return fail("140001", "no such sensor");
        }
        if (!sensor.has(listKey)) {
            sensor.add(listKey, new JsonArray());
        }
        sensor.getAsJsonArray(listKey).addAll(r.json.getAsJsonArray(inKey));
        return sent(st);
    }

    private static Object renameRemote(CloudState st, JsonObject d, CloudServer.Req r) {
        JsonObject props = d.getAsJsonObject("properties");
        String rc = str(props, "rcList");
        JsonArray list = rc == null ? new JsonArray() : JsonParser.parseString(rc).getAsJsonArray();
        for (JsonElement e : list) {
            if (r.jsonField("address").equals(str(e.getAsJsonObject(), "address"))) {
                e.getAsJsonObject().addProperty("name", r.jsonField("name"));
            }
        }
        props.addProperty("rcList", list.toString());
        return sent(st);
    }

    /** Items of a catalogue whose field key is one of the given numbers (all items when none given). */
    private static JsonArray pick(JsonArray all, String key, JsonElement wanted) {
        if (wanted == null || !wanted.isJsonArray()) {
            return all;
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : all) {
            for (JsonElement w : wanted.getAsJsonArray()) {
                if (w.getAsString().equals(str(e.getAsJsonObject(), key))) {
                    out.add(e);
                }
            }
        }
        return out;
    }

    // ----- schedules, kept per IoT id -----

    private static JsonArray timings(CloudState st, String deviceId) {
        JsonObject all = st.obj("schedules");
        if (!all.has(deviceId)) {
            all.add(deviceId, new JsonArray());
        }
        return all.getAsJsonArray(deviceId);
    }

    private static JsonObject schedules(CloudState st, String deviceId) {
        return st.iot(deviceId) == null ? fail("140001", "no such device") : ok(timings(st, deviceId));
    }

    /** Adds the timing (id 0 or unknown: new id) or replaces the one with its id. */
    private static boolean upsert(CloudState st, String deviceId, JsonObject timing) {
        if (st.iot(deviceId) == null) {
            return false;
        }
        JsonArray list = timings(st, deviceId);
        long id = timing.has("id") && !timing.get("id").isJsonNull() ? timing.get("id").getAsLong() : 0;
        // A new schedule comes without an id, or with id -1: the cloud gives it the next one.
        JsonObject old = id <= 0 ? null : CloudState.find(list, "id", String.valueOf(id));
        if (old == null) {
            timing.addProperty("id", id > 0 ? id : st.next("timing"));
        } else {
            CloudState.remove(list, old);
        }
        list.add(timing);
        return true;
    }

    private static void deleteIds(CloudState st, String deviceId, JsonElement ids) {
        if (ids == null || !ids.isJsonArray()) {
            return;
        }
        JsonArray list = timings(st, deviceId);
        for (JsonElement id : ids.getAsJsonArray()) {
            JsonObject t = CloudState.find(list, "id", id.getAsString());
            if (t != null) {
                CloudState.remove(list, t);
            }
        }
    }
}
