// Stands in for the app's smart-home cloud server (ApiService.SMART_HOME_BASE_URL): account and
// tokens, rooms, the device list, device and mesh-group registration, catalogues and configs,
// privacy and app versions. Form-encoded requests; answers wrapped as SmartHomeResponse
// {code:200, message, value} or as the top-level ServiceOpResult/AddRoomBean/PrivacyBean/UpdateBean.
package cloud;

import static cloud.CloudState.csv;
import static cloud.CloudState.find;
import static cloud.CloudState.setCsv;
import static cloud.CloudState.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

final class HomeApi {

    private HomeApi() {
    }

    static JsonObject ok(JsonElement value) {
        JsonObject o = fail(200, "success");
        o.add("value", value);
        return o;
    }

    static JsonObject fail(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    static JsonObject done() {
        return fail(200, "success");
    }

    static void register(CloudServer s, CloudState st) {
        // account and tokens
        open(s, "/v1/user/token/login-by-password.do", r -> login(st, r, "password"));
        open(s, "/v1/user/token/phone-code-login.do", r -> login(st, r, "code"));
        open(s, "/v1/user/token/refresh.do", r -> {
            JsonObject a = find(st.arr("accounts"), "refreshToken", r.formField("refreshToken"));
            return a == null ? fail(20002, "invalid refresh token") : ok(tokenBean(st.issueTokens(a)));
        });
        open(s, "/v1/user/token/get.do", r -> {
            JsonObject a = find(st.arr("accounts"), "authCode", r.formField("code"));
            return a == null ? fail(20006, "no user for this code") : ok(tokenBean(signIn(st, a)));
        });
        auth(s, "/v1/user/token/get-account-info.do", r -> ok(accountInfo(r.account)));
        auth(s, "/v1/user/token/cancel-account.do", r -> cancel(st, r.account));
        auth(s, "/v1/user/token/cancel-account-has-phone.do",
                r -> codeOk(st, str(r.account, "phone"), r.formField("code")) ? cancel(st, r.account) : badCode());
        auth(s, "/v1/user/token/change-phone.do", r -> {
            if (!codeOk(st, r.formField("newPhone"), r.formField("code"))) {
                return badCode();
            }
            r.account.addProperty("phone", r.formField("newPhone"));
            return done();
        });
        open(s, "/v1/user/account/reset-password.do", r -> {
            // With accessToken: that account; without: the account of the phone (checked by code before).
            JsonObject a = r.formField("accessToken") != null ? st.accountByToken(r.formField("accessToken"))
                    : find(st.arr("accounts"), "phone", r.formField("phone"));
            if (a == null) {
                return fail(10001, "unknown account");
            }
            a.addProperty("password", r.formField("newPassword"));
            a.addProperty("needSetPassword", false);
            return done();
        });
        auth(s, "/v1/user/account/change-password.do", r -> {
            r.account.addProperty("password", r.formField("newPassword"));
            r.account.addProperty("needSetPassword", false);
            return done();
        });
        open(s, "/v1/user/account/check-phone-code.do",
                r -> codeOk(st, r.formField("phone"), r.formField("code")) ? done() : badCode());
        open(s, "/v1/user/account/send-phone-code.do", r -> {
            String phone = r.formField("phone");
            if (phone == null || phone.isEmpty() || "null".equals(phone)) {
                JsonObject a = r.formField("token") == null ? null : find(st.arr("accounts"), "accessToken", r.formField("token"));
                phone = a == null ? null : str(a, "phone");
            }
            if (phone == null) {
                return fail(10001, "no phone");
            }
            st.obj("sentCodes").addProperty(phone, str(st.root, "verifyCode"));
            return done();
        });
        auth(s, "/v1/user/account/check-password.do", r -> r.formField("password") != null
                && r.formField("password").equals(str(r.account, "password")) ? done() : fail(20012, "wrong password"));

        // catalogues and configs
        open(s, "/v1/iot/product/index/list.do", r -> ok(st.arr("deviceConfigs")));
        open(s, "/v1/iot/physical/model/list.do", r -> ok(st.arr("deviceModels")));
        open(s, "/v1/iot/product/faq/list.do", r -> ok(st.arr("faq")));
        open(s, "/v1/cloud/config/get.do", r -> ok(st.arr("userCloudConfigs")));
        open(s, "/v1/common/config/get.do", r -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : st.arr("rawConfigs")) {
                String module = str(e.getAsJsonObject(), "module");
                if (r.formField("module") == null || r.formField("module").equals(module)) {
                    list.add(e);
                }
            }
            return ok(list);
        });
        open(s, "/v2/common/privacy/version.do", r -> ok(st.obj("privacy")));
        open(s, "/v1/common/app/checkVersion.do", r -> ok(st.obj("appVersion")));
        auth(s, "/v2/user/info/days/get.do", r -> {
            JsonObject v = new JsonObject();
            v.add("useWelnonexDays", r.account.get("useWelnonexDays"));
            return ok(v);
        });

        // rooms and the device list
        auth(s, "/v1/user/index.do", r -> ok(allDevices(st, (int) r.formLong("offset"), r.form.containsKey("limit") ? (int) r.formLong("limit") : 500)));
        auth(s, "/v1/user/room/list.do", r -> {
            JsonObject v = new JsonObject();
            v.add("rooms", st.arr("rooms"));
            v.add("order", order(st));
            return ok(v);
        });
        auth(s, "/v1/user/room/create.do", r -> {
            String name = r.formField("name");
            if (name == null || name.trim().isEmpty() || st.roomByName(name) != null) {
                return fail(12001, "room name empty or taken");
            }
            JsonObject room = new JsonObject();
            long id = st.next("roomId");
            room.addProperty("roomId", id);
            room.addProperty("name", name);
            room.addProperty("orders", "");
            room.addProperty("def", 0);
            CloudState.touch(room, r.formField("optFrom"));
            st.arr("rooms").add(room);
            List<String> order = csv(st.root, "roomOrder");
            order.add(0, String.valueOf(id));
            setCsv(st.root, "roomOrder", order);
            JsonObject answer = done();
            answer.addProperty("value", id);
            return answer;
        });
        auth(s, "/v1/user/room/delete.do", r -> {
            JsonObject room = st.room(r.formLong("roomId"));
            if (room == null || room == st.defaultRoom()) {
                return fail(12002, "no such room, or the default room");
            }
            JsonObject def = st.defaultRoom();
            List<String> moved = csv(room, "orders");
            CloudState.remove(st.arr("rooms"), room);
            for (int i = moved.size() - 1; i >= 0; i--) {
                JsonObject d = st.device(moved.get(i));
                if (d != null) {
                    st.placeDevice(d, def, r.formField("optFrom"));
                }
            }
            List<String> order = csv(st.root, "roomOrder");
            order.remove(r.formField("roomId"));
            setCsv(st.root, "roomOrder", order);
            return done();
        });
        auth(s, "/v1/user/room/update.do", r -> {
            JsonObject room = st.room(r.formLong("roomId"));
            if (room == null || r.formField("to") == null || r.formField("to").trim().isEmpty()) {
                return fail(12002, "no such room");
            }
            JsonObject other = st.roomByName(r.formField("to"));
            if (other != null && other != room) {
                return fail(12001, "room name taken");
            }
            room.addProperty("name", r.formField("to"));
            CloudState.touch(room, r.formField("optFrom"));
            for (JsonElement e : st.arr("devices")) {
                if (room.get("roomId").equals(e.getAsJsonObject().get("roomId"))) {
                    e.getAsJsonObject().addProperty("roomName", r.formField("to"));
                }
            }
            return done();
        });
        auth(s, "/v1/user/index/move.do", r -> {
            JsonObject to = st.room(r.formLong("toId"));
            if (to == null) {
                return fail(12002, "no such room");
            }
            JsonArray items = JsonParser.parseString(r.formField("device")).getAsJsonArray();
            for (int i = items.size() - 1; i >= 0; i--) {
                JsonObject d = st.device(str(items.get(i).getAsJsonObject(), "deviceId"));
                if (d != null) {
                    st.placeDevice(d, to, r.formField("optFrom"));
                }
            }
            return done();
        });
        auth(s, "/v1/user/room/device/move.do", r -> {
            JsonObject to = st.room(r.formLong("toId"));
            if (to == null) {
                return fail(12002, "no such room");
            }
            List<String> ids = Arrays.asList(r.formField("deviceIds").split(","));
            for (int i = ids.size() - 1; i >= 0; i--) {
                JsonObject d = st.device(ids.get(i).trim());
                if (d != null) {
                    st.placeDevice(d, to, r.formField("optFrom"));
                }
            }
            return done();
        });
        auth(s, "/v1/user/room/device/update.do", r -> {
            JsonObject d = st.device(r.formField("deviceId"));
            if (d == null) {
                return fail(11001, "no such device");
            }
            d.addProperty("deviceName", r.formField("to"));
            CloudState.touch(d, r.formField("optFrom"));
            return done();
        });
        auth(s, "/v1/user/index/reorder.do", r -> {
            if (r.formField("roomOrder") != null) {
                st.root.addProperty("roomOrder", r.formField("roomOrder"));
            } else {
                st.root.addProperty("deviceOrder", r.formField("deviceOrder"));
            }
            return done();
        });
        auth(s, "/v1/user/room/device/reorder.do", r -> {
            JsonObject room = st.room(r.formLong("roomId"));
            if (room == null) {
                return fail(12002, "no such room");
            }
            room.addProperty("orders", r.formField("orders"));
            return done();
        });

        // registration
        auth(s, "/v1/user/device/register.do", r -> {
            JsonObject depict = JsonParser.parseString(r.formField("depict")).getAsJsonObject();
            return ok(register(st, depict.getAsJsonObject("device"), depict.get("rooms"), false, r.formField("optFrom")));
        });
        auth(s, "/v1/user/device/unregister.do", r -> {
            JsonObject dev = JsonParser.parseString(r.formField("depict")).getAsJsonObject().getAsJsonObject("device");
            JsonObject d = st.device(str(dev, "id"));
            if (d == null) {
                d = st.device(str(dev, "serial"));
            }
            if (d == null) {
                return fail(11001, "no such device");
            }
            st.placeDevice(d, null, r.formField("optFrom"));
            CloudState.remove(st.arr("devices"), d);
            List<String> order = csv(st.root, "deviceOrder");
            order.remove(str(d, "deviceId"));
            setCsv(st.root, "deviceOrder", order);
            return done();
        });
        auth(s, "/v2/user/device/group/register.do", r -> {
            JsonObject depict = JsonParser.parseString(r.formField("depict")).getAsJsonObject();
            return ok(register(st, depict.getAsJsonObject("group"), depict.get("rooms"), true, r.formField("optFrom")));
        });
        auth(s, "/v2/user/device/group/batch-register.do", r -> {
            JsonObject depict = JsonParser.parseString(r.formField("depict")).getAsJsonObject();
            JsonArray added = new JsonArray();
            for (JsonElement g : depict.getAsJsonArray("groups")) {
                added.add(register(st, g.getAsJsonObject(), depict.get("rooms"), true, r.formField("optFrom")));
            }
            return ok(added);
        });
        auth(s, "/v1/user/device/group/merge.do", r -> merge(st, r, r.formField("mergeGroupParam")));
        auth(s, "/v1/user/device/ble/group/merge.do", r -> merge(st, r, r.formField("mergeBleGroupParam")));
        auth(s, "/v1/user/group/merge/info.do", r -> {
            JsonElement task = st.obj("mergeTasks").get(r.formField("taskId"));
            return task == null ? fail(13001, "no such task") : ok(task);
        });
    }

    private static void open(CloudServer s, String path, Function<CloudServer.Req, Object> handler) {
        s.homeRoutes.put(path, handler);
    }

    private static void auth(CloudServer s, String path, Function<CloudServer.Req, Object> handler) {
        s.homeRoutes.put(path, handler);
        s.homeTokenRoutes.add(path);
    }

    private static Object login(CloudState st, CloudServer.Req r, String secret) {
        JsonObject a = find(st.arr("accounts"), "phone", r.formField("phone"));
        if (a == null && "code".equals(secret) && codeOk(st, r.formField("phone"), r.formField("code"))) {
            // A code sign-in of a phone with no account registers it; a password is set next.
            a = new JsonObject();
            a.addProperty("phone", r.formField("phone"));
            a.addProperty("bizId", String.valueOf(10001 + st.next("account")));
            a.addProperty("useWelnonexDays", 0);
            a.addProperty("needSetPassword", true);
            st.arr("accounts").add(a);
        }
        boolean passed = a != null && ("password".equals(secret)
                ? r.formField("password") != null && r.formField("password").equals(str(a, "password"))
                : codeOk(st, r.formField("phone"), r.formField("code")));
        if (!passed) {
            return "password".equals(secret) ? fail(20004, "wrong phone or password") : badCode();
        }
        signIn(st, a);
        JsonObject v = accountInfo(a);
        v.addProperty("access_token", str(a, "accessToken"));
        v.addProperty("refresh_token", str(a, "refreshToken"));
        v.addProperty("userName", str(a, "userName"));
        v.add("needSetPassword", a.get("needSetPassword"));
        return ok(v);
    }

    /** A sign-in keeps the account's live tokens (other sessions stay signed in); only refresh.do renews them. */
    private static JsonObject signIn(CloudState st, JsonObject a) {
        return str(a, "accessToken") == null ? st.issueTokens(a) : a;
    }

    private static JsonObject tokenBean(JsonObject a) {
        JsonObject v = new JsonObject();
        v.addProperty("access_token", str(a, "accessToken"));
        v.addProperty("refresh_token", str(a, "refreshToken"));
        v.addProperty("expires_in", 7 * 24 * 3600);
        v.addProperty("scope", "smarthome");
        v.addProperty("token_type", "bearer");
        v.addProperty("open_id", str(a, "bizId"));
        v.addProperty("bizId", str(a, "bizId"));
        return v;
    }

    private static JsonObject accountInfo(JsonObject a) {
        JsonObject v = new JsonObject();
        for (String key : new String[]{"bizId", "flymeUserName", "phone", "useWelnonexDays"}) {
            v.add(key, a.get(key));
        }
        return v;
    }

    private static boolean codeOk(CloudState st, String phone, String code) {
        String sent = phone == null ? null : str(st.obj("sentCodes"), phone);
        return code != null && code.equals(sent);
    }

    private static JsonObject badCode() {
        return fail(20011, "wrong verification code");
    }

    private static Object cancel(CloudState st, JsonObject account) {
        CloudState.remove(st.arr("accounts"), account);
        return done();
    }

    private static JsonObject order(CloudState st) {
        JsonObject order = new JsonObject();
        order.addProperty("device", str(st.root, "deviceOrder"));
        order.addProperty("room", str(st.root, "roomOrder"));
        return order;
    }

    private static JsonObject allDevices(CloudState st, int offset, int limit) {
        JsonArray page = new JsonArray();
        JsonArray all = st.arr("devices");
        for (int i = Math.max(0, offset); i < all.size() && page.size() < limit; i++) {
            JsonObject d = all.get(i).getAsJsonObject().deepCopy();
            d.remove("iotType");
            page.add(d);
        }
        JsonObject v = new JsonObject();
        v.add("devices", page);
        v.add("order", order(st));
        return v;
    }

    /** Registers a device (or mesh group) from the depict sent by the app and answers an AddDeviceBean. */
    private static JsonObject register(CloudState st, JsonObject in, JsonElement rooms, boolean group, String by) {
        String serial = str(in, group ? "groupId" : "serial");
        JsonObject d = st.device(serial);
        if (d == null) {
            d = new JsonObject();
            d.addProperty("deviceId", String.valueOf(st.next("deviceId")));
            d.addProperty("serial", serial);
            st.arr("devices").add(d);
            List<String> order = csv(st.root, "deviceOrder");
            order.add(0, str(d, "deviceId"));
            setCsv(st.root, "deviceOrder", order);
        }
        d.addProperty("productId", str(in, group ? "productId" : "iotType"));
        JsonObject product = group || !in.has("iotName") ? null : find(st.arr("deviceConfigs"), "iotName", str(in, "iotName"));
        if (product != null) {
            // A single device is sent with its iot type; the cloud knows its product by its iot name.
            d.addProperty("productId", str(product, "id"));
        }
        JsonObject config = find(st.arr("deviceConfigs"), "id", str(d, "productId"));
        d.addProperty("iotName", in.has("iotName") ? str(in, "iotName") : str(config, "iotName"));
        d.addProperty("deviceName", str(in, "name"));
        d.addProperty("type", str(in, "type"));
        JsonObject model = find(st.arr("deviceModels"), "iotName", str(d, "iotName"));
        d.addProperty("physicalModel", model == null ? "" : str(model, "phyModel"));
        d.addProperty("model", model == null ? "" : str(model, "phyModel"));
        d.addProperty("group", group);
        d.addProperty("irRemote", in.has("remoteDesc"));
        if (in.has("remoteDesc")) {
            d.add("remoteDesc", in.get("remoteDesc"));
            d.addProperty("physicalModel", "irRemote");
            d.addProperty("model", str(in, "model"));
        }
        JsonObject room = null;
        String roomId = str(in, "roomId");
        if (roomId != null && !roomId.isEmpty() && !roomId.startsWith("-") && !"0".equals(roomId)) {
            room = st.room(Long.parseLong(roomId));
        }
        if (room == null && rooms != null && rooms.isJsonArray() && rooms.getAsJsonArray().size() > 0) {
            room = st.roomByName(rooms.getAsJsonArray().get(0).getAsString());
        }
        st.placeDevice(d, room != null ? room : st.defaultRoom(), by);
        if (group && st.iot(serial) == null) {
            IotApi.newMeshGroup(st, in);
        } else if (!group && st.iot(serial) == null) {
            st.newIot(serial);
        }
        JsonObject bean = new JsonObject();
        bean.addProperty("serial", serial);
        bean.add("deviceId", d.get("deviceId"));
        bean.add("name", d.get("deviceName"));
        bean.add("type", d.get("type"));
        bean.add("roomName", d.get("roomName"));
        bean.add("roomId", d.get("roomId"));
        bean.add("iotName", d.get("iotName"));
        bean.add("productId", d.get("productId"));
        bean.add("phyModel", d.get("physicalModel"));
        return bean;
    }

    /** Merges the source mesh groups into the target group at once and records a finished task. */
    private static Object merge(CloudState st, CloudServer.Req r, String param) {
        JsonObject p = JsonParser.parseString(param).getAsJsonObject();
        String target = str(p, "targetGroupId");
        JsonObject targetState = st.iot(target);
        if (targetState == null) {
            return fail(13002, "no such target group");
        }
        JsonArray results = new JsonArray();
        List<String> sources = new ArrayList<>();
        for (JsonElement e : p.getAsJsonArray("sourceGroupIds")) {
            sources.add(e.getAsString());
        }
        for (String source : sources) {
            JsonObject sourceState = st.iot(source);
            if (sourceState != null && !source.equals(target)) {
                targetState.getAsJsonArray("devices").addAll(sourceState.getAsJsonArray("devices"));
                st.obj("iotStates").remove(source);
                JsonObject d = st.device(source);
                if (d != null) {
                    st.placeDevice(d, null, r.formField("optFrom"));
                    CloudState.remove(st.arr("devices"), d);
                    List<String> order = csv(st.root, "deviceOrder");
                    order.remove(str(d, "deviceId"));
                    setCsv(st.root, "deviceOrder", order);
                }
            }
            JsonObject g = new JsonObject();
            g.addProperty("groupId", source);
            g.addProperty("status", sourceState != null ? "SUCCESS" : "FAILED");
            results.add(g);
        }
        String taskId = "merge-" + st.next("mergeTask");
        JsonObject task = new JsonObject();
        task.addProperty("taskId", taskId);
        task.addProperty("userId", str(r.account, "bizId"));
        task.addProperty("status", 1);
        task.add("groupInfoList", results);
        task.addProperty("targetGroupId", target);
        st.obj("mergeTasks").add(taskId, task);
        JsonObject v = new JsonObject();
        v.addProperty("taskId", taskId);
        return ok(v);
    }
}
