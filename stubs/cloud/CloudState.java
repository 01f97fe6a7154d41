// Stands in for the app's cloud servers: the in-memory state behind the stand-in (accounts and
// tokens, rooms, devices and their IoT state, mesh groups, schedules, catalogues), loaded from the
// seed data in /cloud/seed.json and changed by the requests.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class CloudState {

    /** The whole state as one JSON tree; the keys are the ones in seed.json. */
    public final JsonObject root;

    private CloudState(JsonObject root) {
        this.root = root;
    }

    static CloudState load() {
        try (InputStream in = CloudState.class.getResourceAsStream("/cloud/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("/cloud/seed.json is not on the class path");
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            dateRecords(root.getAsJsonObject("iotStates"));
            return new CloudState(root);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The seed dates records by their age, counted back from now: a sensor's records (ago, in
     * seconds) get their time t, a sensor's last change (changeAgo) its changeTime, an outlet's
     * daily energy (daysAgo) its day t (yyyyMMdd).
     */
    private static void dateRecords(JsonObject iotStates) {
        long now = System.currentTimeMillis() / 1000;
        for (String id : iotStates.keySet()) {
            JsonObject state = iotStates.getAsJsonObject(id);
            for (String list : new String[] {"doorStateList", "humanSensorStateList"}) {
                JsonArray records = state.getAsJsonArray(list);
                for (int i = 0; records != null && i < records.size(); i++) {
                    JsonObject record = records.get(i).getAsJsonObject();
                    record.addProperty("t", now - record.remove("ago").getAsLong());
                }
            }
            JsonObject props = state.getAsJsonObject("properties");
            if (props != null && props.has("changeAgo")) {
                props.addProperty("changeTime", String.valueOf(now - props.remove("changeAgo").getAsLong()));
            }
            JsonArray days = state.has("power") ? state.getAsJsonObject("power").getAsJsonArray("energyList") : new JsonArray();
            for (JsonElement day : days) {
                long ago = day.getAsJsonObject().remove("daysAgo").getAsLong();
                day.getAsJsonObject().addProperty("t", LocalDate.now().minusDays(ago).format(DateTimeFormatter.BASIC_ISO_DATE));
            }
        }
    }

    public JsonArray arr(String key) {
        if (!root.has(key)) {
            root.add(key, new JsonArray());
        }
        return root.getAsJsonArray(key);
    }

    public JsonObject obj(String key) {
        if (!root.has(key)) {
            root.add(key, new JsonObject());
        }
        return root.getAsJsonObject(key);
    }

    /** Next number of a counter kept in the state (room ids, device ids, mesh addresses...). */
    public long next(String counter) {
        JsonObject counters = obj("counters");
        long value = counters.has(counter) ? counters.get(counter).getAsLong() + 1 : 1;
        counters.addProperty(counter, value);
        return value;
    }

    public static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The first element of the array whose field key has the given text value, or null. */
    public static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (value != null && value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Every element of the array whose field key is in values. */
    public static List<JsonObject> findAll(JsonArray array, String key, List<String> values) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : array) {
            if (values.contains(str(e.getAsJsonObject(), key))) {
                result.add(e.getAsJsonObject());
            }
        }
        return result;
    }

    public static void remove(JsonArray array, JsonObject item) {
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i) == item) {
                array.remove(i);
                return;
            }
        }
    }

    // ----- accounts and tokens -----

    /**
     * The account holding this access token, or the one it replaced last (requests sent while the
     * renewal was under way still count); an unknown or missing token is refused with 401.
     */
    public synchronized JsonObject accountByToken(String token) {
        JsonObject account = token == null ? null : find(arr("accounts"), "accessToken", token);
        if (account == null && token != null) {
            account = find(arr("accounts"), "previousAccessToken", token);
        }
        if (account == null) {
            throw new CloudServer.HttpError(401, "invalid or expired token");
        }
        return account;
    }

    /** Gives the account a fresh token pair and returns it. */
    public JsonObject issueTokens(JsonObject account) {
        if (account.has("accessToken")) {
            account.add("previousAccessToken", account.get("accessToken"));
        }
        account.addProperty("accessToken", "at-" + UUID.randomUUID());
        account.addProperty("refreshToken", "rt-" + UUID.randomUUID());
        return account;
    }

    // ----- rooms and devices (smart-home side) -----

    public synchronized JsonObject room(long roomId) {
        return find(arr("rooms"), "roomId", String.valueOf(roomId));
    }

    public synchronized JsonObject roomByName(String name) {
        return find(arr("rooms"), "name", name);
    }

    public JsonObject defaultRoom() {
        return find(arr("rooms"), "def", "1");
    }

    /** A device by its smart-home id, or by its IoT id (serial) when no id matches. */
    public synchronized JsonObject device(String id) {
        JsonObject d = find(arr("devices"), "deviceId", id);
        return d != null ? d : find(arr("devices"), "serial", id);
    }

    /** Comma-separated list kept as a field of an object (order strings). */
    public static List<String> csv(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        String value = str(o, key);
        if (value != null) {
            for (String s : value.split(",")) {
                if (!s.trim().isEmpty()) {
                    list.add(s.trim());
                }
            }
        }
        return list;
    }

    public static void setCsv(JsonObject o, String key, List<String> list) {
        o.addProperty(key, String.join(",", list));
    }

    /** Puts the device in a room: takes it out of every room's order, adds it at the head of the new one. */
    public void placeDevice(JsonObject device, JsonObject room, String by) {
        String id = str(device, "deviceId");
        for (JsonElement e : arr("rooms")) {
            List<String> orders = csv(e.getAsJsonObject(), "orders");
            if (orders.remove(id)) {
                setCsv(e.getAsJsonObject(), "orders", orders);
            }
        }
        if (room != null) {
            List<String> orders = csv(room, "orders");
            orders.add(0, id);
            setCsv(room, "orders", orders);
            device.addProperty("roomId", room.get("roomId").getAsLong());
            device.addProperty("roomName", str(room, "name"));
        }
        touch(device, by);
    }

    public static void touch(JsonObject o, String by) {
        o.addProperty("lastModifyBy", by == null ? "" : by);
        o.addProperty("lastModifyAt", System.currentTimeMillis());
    }

    // ----- IoT side -----

    /**
     * The IoT state of a device or mesh group, by its IoT id, or the state of the mesh group that
     * holds the node with this id (the app addresses a group's node by the group root's id);
     * null when the IoT server does not know it.
     */
    public synchronized JsonObject iot(String iotId) {
        JsonElement e = iotId == null ? null : obj("iotStates").get(iotId);
        if (e != null) {
            return e.getAsJsonObject();
        }
        for (String key : obj("iotStates").keySet()) {
            JsonObject group = obj("iotStates").getAsJsonObject(key);
            if (group.has("devices") && find(group.getAsJsonArray("devices"), "deviceId", iotId) != null) {
                return group;
            }
        }
        return null;
    }

    public JsonObject newIot(String iotId) {
        JsonObject s = new JsonObject();
        s.addProperty("online", true);
        s.add("properties", new JsonObject());
        s.add("deviceInfo", new JsonObject());
        obj("iotStates").add(iotId, s);
        return s;
    }

    /** Properties of an IoT state as the [{key, value}] list the status beans read. */
    public static JsonArray propertyList(JsonObject props) {
        JsonArray list = new JsonArray();
        for (String key : props.keySet()) {
            JsonObject p = new JsonObject();
            p.addProperty("key", key);
            p.addProperty("value", str(props, key));
            list.add(p);
        }
        return list;
    }
}
