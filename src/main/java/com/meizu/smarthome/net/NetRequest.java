/*
 * Builds and signs the requests the app sends to its two back ends, passes each one to ApiService,
 * and returns the rx Observable it gets back. The account, room, device-list and config calls
 * share one recipe. The phone id from DeviceUtil is signed with sign(), and most of these calls
 * also carry the app token, a millisecond timestamp and the app version name and code, with
 * structured data hand-built as JSON text by the private build* helpers. The IoT calls share a
 * second recipe: a JSON body is formatted, signed by iotSign() over token, timestamp, merchant
 * code and body, and wrapped in a UTF-8 JSON RequestBody. Device commands go through
 * sendCommandToDevice or sendCommandToMeshGroup, chosen by checkGroupId, with properties from the
 * buildIotProperty overloads and types normalized by getIotDeviceType. The class holds no mutable
 * state, and timestamps and signatures are computed when a method is called, before the Observable
 * is returned.
 */
package com.meizu.smarthome.net;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.AccountInfo;
import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.bean.AddMeshGroupParam;
import com.meizu.smarthome.bean.AddRoomBean;
import com.meizu.smarthome.bean.AllDevicesBean;
import com.meizu.smarthome.bean.AllRoomsBean;
import com.meizu.smarthome.bean.CityInfo;
import com.meizu.smarthome.bean.ControllerOtaBean;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceModelBean;
import com.meizu.smarthome.bean.FAQBean;
import com.meizu.smarthome.bean.GetTokenBean;
import com.meizu.smarthome.bean.GroupMacBean;
import com.meizu.smarthome.bean.IotCommandResult;
import com.meizu.smarthome.bean.IotDeviceStatusBean;
import com.meizu.smarthome.bean.IotMeshStatusBean;
import com.meizu.smarthome.bean.IotQueryCommandResult;
import com.meizu.smarthome.bean.IotResponse;
import com.meizu.smarthome.bean.IrControlParam;
import com.meizu.smarthome.bean.IrDownloadResponse;
import com.meizu.smarthome.bean.LightRhythmInfo;
import com.meizu.smarthome.bean.MatterBridgeInfo;
import com.meizu.smarthome.bean.MatterVendorInfo;
import com.meizu.smarthome.bean.MergeGroupCmdResult;
import com.meizu.smarthome.bean.MergeGroupTaskResult;
import com.meizu.smarthome.bean.MeshAllotInfo;
import com.meizu.smarthome.bean.MeshDeviceParams;
import com.meizu.smarthome.bean.MeshInfoBean;
import com.meizu.smarthome.bean.MeshTimingTaskBean;
import com.meizu.smarthome.bean.MqttConfig;
import com.meizu.smarthome.bean.NotificationList;
import com.meizu.smarthome.bean.OtaDownloadProgressBean;
import com.meizu.smarthome.bean.OtaInfoBean;
import com.meizu.smarthome.bean.OtaTimeBean;
import com.meizu.smarthome.bean.OutletPowerInfoBean;
import com.meizu.smarthome.bean.PrivacyBean;
import com.meizu.smarthome.bean.QueryUserCloudResponse;
import com.meizu.smarthome.bean.RawConfigBean;
import com.meizu.smarthome.bean.RemoteAllotInfo;
import com.meizu.smarthome.bean.SensorHistoryBean;
import com.meizu.smarthome.bean.SensorStatusInfo;
import com.meizu.smarthome.bean.ServiceOpResult;
import com.meizu.smarthome.bean.SmartHomeResponse;
import com.meizu.smarthome.bean.TimerListBean;
import com.meizu.smarthome.bean.TimingTaskBean;
import com.meizu.smarthome.bean.UpdateBean;
import com.meizu.smarthome.bean.UserCloudConfigBean;
import com.meizu.smarthome.bean.UserUsageInfoBean;
import com.meizu.smarthome.util.AppUtil;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.DeviceUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.Md5Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observable;

/**
 * Turns off the lint rule against calling android.util.Log directly, which
 * iotUploadDoorSensorRecord and iotUploadBodySensorRecord do.
 */
@SuppressLint("LogNotTimber")
public class NetRequest {

    /**
     * Application instance from SmartHomeApp; the server-side requests read the app version name
     * and code from it through AppUtil, and getApiService hands it to NetApiManager.
     */
    private static Application getApp() {
        return SmartHomeApp.getApp();
    }

    /**
     * Looked up through NetApiManager on every call rather than kept in a field, so each request
     * uses whatever ApiService the manager returns at that moment.
     */
    private static ApiService getApiService() {
        return NetApiManager.getInstance(getApp()).getApiService();
    }

    /**
     * Signature for the non-IoT endpoints. Its input is only the phone id plus the fixed sign key
     * given to Md5Util.getSign, so the token, timestamp and request parameters are not part of it.
     */
    private static String sign(String phoneId) {
        return Md5Util.getSign(phoneId, "YOUR_SIGN_KEY");
    }

    /**
     * Renders a list as a JSON array of strings. Each element is turned into text with
     * StringBuilder.append and wrapped in double quotes whatever its type, so [12, 34] becomes
     * ["12","34"] and a null element becomes "null". A null or empty list yields [].
     */
    private static <T> String strOfArray(List<T> arr) {
        StringBuilder res = new StringBuilder(128);
        if (arr != null && arr.size() > 0) {
            res.append("[");
            for (T item : arr) {
                res.append("\"");
                res.append(item);
                res.append("\"");
                res.append(",");
            }
            // This branch runs only when at least one item was appended, so the last character
            // here is always the comma that followed the final item.
            res.replace(res.length() - 1, res.length(), "]"); // 去掉末尾的逗号
        } else {
            res.append("[]");
        }

        return res.toString();
    }

    /**
     * Wraps one value in a one-element JSON array, so Kitchen becomes ["Kitchen"]. Nothing is
     * escaped, so the value must not contain double quotes or backslashes; the same holds for
     * every text value formatted into JSON in this class.
     */
    private static String buildRooms(String room) {
        return String.format("[\"%s\"]", room);
    }

    /**
     * Produces the same one-element array as buildRooms. deleteDevice calls both with the same
     * room id to fill two different request fields.
     */
    private static String buildRoomJson(String room) {
        return String.format("[\"%s\"]", room);
    }

    /**
     * Assembles the operation description sent by addDevice, addIrRemote and deleteDevice. optAt
     * and optFrom are quoted, while device and rooms are inserted raw and must already be JSON. A
     * null rooms argument is printed by String.format as the bare word null, giving "rooms":null.
     */
    private static String buildDepict(long optAt, String optFrom, String device, String rooms) {
        return String.format("{\"optAt\":\"%s\",\"optFrom\":\"%s\",\"device\":%s,\"rooms\":%s}", optAt,optFrom,device,rooms);
    }

    /**
     * Produces a one-element rcList array whose quotes are already backslash-escaped, because
     * iotUnbindRemoteControl places it inside the quoted value of a buildIotProperty entry. Once
     * the outer JSON is parsed, the value reads as plain JSON array text. Both indexes end up
     * quoted as strings.
     */
    private static String buildRcList(String name, String version, String address, int selfIndex, int keyIndex) {
        return String.format("[{\\\"name\\\":\\\"%s\\\", \\\"version\\\":\\\"%s\\\", \\\"address\\\":\\\"%s\\\", \\\"selfIndex\\\":\\\"%s\\\", \\\"keyIndex\\\":\\\"%s\\\"}]",
                new Object[]{name, version, address, Integer.valueOf(selfIndex), Integer.valueOf(keyIndex)});
    }

    /**
     * Device object for addDevice. Every field, including roomId, is written as a quoted string;
     * addDevice passes an empty roomId when it has no room id.
     */
    private static String buildDeviceJson(String serial, String iotType, String iotName, String type, String name, String room, String roomId) {
        return String.format("{\"serial\":\"%s\",\"iotType\":\"%s\",\"iotName\":\"%s\",\"type\":\"%s\",\"name\":\"%s\",\"room\":\"%s\",\"roomId\":\"%s\"}",
                new Object[]{serial, iotType, iotName, type, name, room, roomId});
    }

    /**
     * Overload with an extra leading id and a long roomId, which is still written in quotes.
     * deleteDevice is its only caller in this class.
     */
    private static String buildDeviceJson(String id, String serial, String iotType, String iotName, String type, String name, String room, long roomId) {
        return String.format("{\"id\":\"%s\",\"serial\":\"%s\",\"iotType\":\"%s\",\"iotName\":\"%s\",\"type\":\"%s\",\"name\":\"%s\",\"room\":\"%s\",\"roomId\":\"%s\"}",
                new Object[]{id, serial, iotType, iotName, type, name, room, Long.valueOf(roomId)});
    }

    /**
     * Like buildDeviceJson, but adds model and a nested remoteDesc object. controlId and
     * controlType are formatted with %d and then quoted, so id 42 and type 1 give
     * "id":"42","type":"1", and Locale.US keeps those digits ASCII whatever the phone locale is.
     * controlData is placed between quotes as given.
     */
    private static String buildIrRemoteJson(String serial, String iotType, String iotName, String type,
                                            String name, String model, String room, String roomId,
                                            long controlId, int controlType, String controlData) {
        return String.format(Locale.US, "{\"serial\":\"%s\",\"iotType\":\"%s\",\"iotName\":\"%s\",\"type\":\"%s\",\"name\":\"%s\"," +
                        "\"model\":\"%s\",\"room\":\"%s\",\"roomId\":\"%s\",\"remoteDesc\":{\"id\":\"%d\",\"type\":\"%d\",\"data\":\"%s\"}}",
                serial, iotType, iotName, type, name, model, room, roomId, controlId, controlType, controlData);
    }

    /**
     * Single-entry property array with the value quoted: ("propId", "5") gives [{"key":"propId",
     * "value":"5"}]. The command senders insert the result unquoted as the properties field.
     */
    public static String buildIotProperty(String pk, String pv) {
        final String prop = String.format("{\"key\":\"%s\", \"value\":\"%s\"}", pk, pv);
        return String.format("[%s]", prop);
    }

    /**
     * Same shape, but the int is written bare, so ("fanGear", 3) gives [{"key":"fanGear",
     * "value":3}]. Choosing between this overload and the String one decides whether the device
     * receives a number or a string.
     */
    public static String buildIotProperty(String pk, int pv) {
        final String prop = String.format("{\"key\":\"%s\", \"value\":%s}", pk, pv);
        return String.format("[%s]", prop);
    }

    /**
     * Two entries, with both values quoted; iotSetDeviceBrightness and
     * iotSetDeviceGearsAndTemperature build their pairs through this overload.
     */
    public static String buildIotProperty(String pk, String pv, String pk2, String pv2) {
        final String propItem1 = String.format("{\"key\":\"%s\", \"value\":\"%s\"}", pk, pv);
        final String propItem2 = String.format("{\"key\":\"%s\", \"value\":\"%s\"}", pk2, pv2);
        return String.format("[%s,%s]", propItem1, propItem2);
    }

    /**
     * Three-entry form of the Object overload. Every value goes through %s between quotes, so an
     * Integer 2 is sent as "2" and a null value as "null".
     */
    public static String buildIotProperty(String pk, Object pv, String pk2, Object pv2, String pk3, Object pv3) {
        final String propItem1 = String.format("{\"key\":\"%s\", \"value\":\"%s\"}", pk, pv);
        final String propItem2 = String.format("{\"key\":\"%s\", \"value\":\"%s\"}", pk2, pv2);
        final String propItem3 = String.format("{\"key\":\"%s\", \"value\":\"%s\"}", pk3, pv3);
        return String.format("[%s,%s,%s]", propItem1, propItem2, propItem3);
    }

    /**
     * Four-entry Object form. iotSetSwitchDeputyParingStatus and iotSwitchBindDevice pass ints
     * here, so a panelType of 2 is sent as "2", unlike the int-pair overload below, which sends
     * bare numbers.
     */
    public static String buildIotProperty(String pk, Object pv, String pk2, Object pv2, String pk3, Object pv3, String pk4, Object pv4) {
        final String propItem1 = String.format("{\"key\":\"%s\", \"value\":\"%s\"}", pk, pv);
        final String propItem2 = String.format("{\"key\":\"%s\", \"value\":\"%s\"}", pk2, pv2);
        final String propItem3 = String.format("{\"key\":\"%s\", \"value\":\"%s\"}", pk3, pv3);
        final String propItem4 = String.format("{\"key\":\"%s\", \"value\":\"%s\"}", pk4, pv4);
        return String.format("[%s,%s,%s,%s]", propItem1, propItem2, propItem3, propItem4);
    }

    /**
     * Both values are bare numbers: ("memory", 1, "panelType", 2) gives [{"key":"memory",
     * "value":1},{"key":"panelType", "value":2}]. The panel memory, LED and toggle commands use
     * this overload.
     */
    public static String buildIotProperty(String pk, int pv, String pk2, int pv2) {
        final String propItem1 = String.format("{\"key\":\"%s\", \"value\":%s}", pk, pv);
        final String propItem2 = String.format("{\"key\":\"%s\", \"value\":%s}", pk2, pv2);
        return String.format("[%s,%s]", propItem1, propItem2);
    }

    /**
     * JSON array of move records for the multi-device moveDevicesToRoom. Each device contributes
     * its deviceId and its current roomId without quotes, and its room name quoted as fromName.
     * Null or empty input yields [].
     */
    private static String buildMoveDevice(List<DeviceInfo> devices) {
        String deviceItems = "[]";
        if(devices != null && devices.size() > 0){
            StringBuilder deviceBuilder = new StringBuilder(128);
            deviceBuilder.append("[");
            for (DeviceInfo item : devices) {
                // deviceId and roomId are formatted with %s and left unquoted, so their text must
                // already be a valid JSON literal; a null field would appear as the bare word
                // null.
                deviceBuilder.append(String.format("{\"deviceId\":%s,\"fromId\":%s,\"fromName\":\"%s\"}", item.deviceId,item.roomId,item.room));
                deviceBuilder.append(",");
            }
            deviceBuilder.replace(deviceBuilder.length() - 1, deviceBuilder.length(), "]"); // 去掉末尾的逗号
            deviceItems = deviceBuilder.toString();
        }

        return deviceItems;
    }

    /**
     * Body for mergeMeshGroup. The source ids become a quoted string array through strOfArray, and
     * the value passed in as deviceType is written under optFrom; mergeMeshGroup passes the phone
     * id there.
     */
    private static String buildMergeGroupParam(String targetGroupId, List<String> sourceGroupId,
                                               String deviceType) {
        String paramFormat = "{\"targetGroupId\":\"%s\","
                + "\"sourceGroupIds\":%s,\"optFrom\":\"%s\"}";

        return String.format(paramFormat, targetGroupId, strOfArray(sourceGroupId), deviceType);
    }
    /**
     * Body for mergeBleGroup. strOfArray quotes the Integer addresses too, so [1, 2] is sent as
     * ["1","2"] under deviceAddressList.
     */
    private static String buildBleMergeGroupParam(String targetGroupId, List<String> sourceGroupId,
                                                  List<Integer> bleAddrList) {
        String paramFormat = "{\"targetGroupId\":\"%s\","
                + "\"sourceGroupIds\":%s,\"deviceAddressList\":%s}";

        return String.format(paramFormat, targetGroupId, strOfArray(sourceGroupId), strOfArray(bleAddrList));
    }

    /**
     * Description for batchAddMeshGroup. rooms and groups are inserted raw; batchAddMeshGroup
     * passes null rooms, which gives "rooms":null.
     */
    private static String buildBatchMeshDepict(long optAt, String optFrom, String rooms, String groups) {
        return String.format("{\"optAt\":\"%s\",\"optFrom\":\"%s\",\"rooms\":%s,\"groups\":%s}", optAt,optFrom,rooms,groups);
    }

    /**
     * Single-group variant used by addMeshGroup: the group object goes under group instead of a
     * groups array.
     */
    private static String buildMeshDepict(long optAt, String optFrom, String rooms, String group) {
        return String.format("{\"optAt\":\"%s\",\"optFrom\":\"%s\",\"rooms\":%s,\"group\":%s}", optAt,optFrom,rooms,group);
    }

    /**
     * Serializes one mesh group. The device list and the extensions map are rendered by
     * ArrayUtil.toString and inserted raw, roomId is formatted with %d and then quoted, and
     * groupType is a bare number.
     */
    private static String buildMeshGroupJson(String gatewaySerial,
                                             String gatewayMac, String groupRootBleMac,
                                             String type,
                                             String productId,
                                             long roomId,
                                             String name,
                                             String room,
                                             String groupId,
                                             int groupType,
                                             List<MeshDeviceParams> deviceList,
                                             Map<String, String> extensions) {

        return String.format(Locale.US, "{\"gatewaySerial\":\"%s\",\"gatewayMac\":\"%s\", \"groupRootBleMac\":\"%s\", \"meshGroupDeviceList\": %s," +
                        "\"type\":\"%s\",\"productId\":\"%s\",\"roomId\":\"%d\",\"name\":\"%s\",\"room\":\"%s\",\"groupId\":\"%s\",\"groupType\":%s,\"extensions\":%s}",
                gatewaySerial, gatewayMac, groupRootBleMac, ArrayUtil.toString(deviceList),type,productId,roomId,name,room,groupId, groupType, ArrayUtil.toString(extensions));
    }

    /**
     * Registers a device with the server. The description carries a rooms array only when there is
     * no positive room id. With roomId 0 the device gets roomId "" and rooms is ["roomName"]; with
     * roomId 7 it gets roomId "7" and rooms is null. isSyDb is passed straight through to
     * ApiService.
     */
    public static Observable<SmartHomeResponse<AddDeviceBean>> addDevice(String appToken, boolean isSyDb, String serial, String iotType, String iotName,
                                                                         String name, String type, long roomId, String roomName) {
        Application app = getApp();
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        long timestamp = System.currentTimeMillis();
        // The two room-id tests differ: only 0 empties the id here, while the next line suppresses
        // the room array only for values above 0. A negative id is therefore sent as its digits
        // and also gets a room array.
        String device = buildDeviceJson(serial, iotType, iotName, type, name, roomName, roomId == 0 ? "" : String.valueOf(roomId));
        // The room name array is attached only when the id is not positive; otherwise the id
        // inside the device JSON is the only room reference.
        String room = roomId > 0 ? null : buildRoomJson(roomName);
        // optFrom in the description is the same phone id that was signed and passed as the device
        // id argument.
        String description = buildDepict(timestamp, deviceId, device, room);

        return getApiService().addDevice(
                appToken,
                sign,
                deviceId,
                timestamp,
                AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app),
                isSyDb,
                description
        );
    }

    /**
     * Same flow as addDevice, but the device JSON comes from buildIrRemoteJson, which adds the
     * model and the remote descriptor. It always passes true for the isSyDb argument.
     */
    public static Observable<SmartHomeResponse<AddDeviceBean>> addIrRemote(String appToken, String serial, String iotType, String iotName,
                                                                           String name, String model, String type, long roomId, String roomName,
                                                                           long controlId, int controlType, String controlData) {
        Application app = getApp();
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        long timestamp = System.currentTimeMillis();
        String device = buildIrRemoteJson(serial, iotType, iotName, type, name, model, roomName, roomId == 0 ? "" : String.valueOf(roomId),
                controlId, controlType, controlData);
        String room = roomId > 0 ? null : buildRoomJson(roomName);
        String buildDepict = buildDepict(timestamp, deviceId, device, room);

        return getApiService().addDevice(
                appToken,
                sign,
                deviceId,
                timestamp,
                AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app),
                true,
                buildDepict
        );
    }

    /**
     * Registers a mesh group. The room array is always built but is included only when roomId is
     * not positive, as in addDevice. The full parameter string is logged before sending. Unlike
     * addDevice, no separate timestamp argument goes to ApiService; the time appears only as optAt
     * inside the description.
     */
    public static Observable<SmartHomeResponse<AddDeviceBean>> addMeshGroup(String appToken, String gatewaySerial, String gatewayMac,
                                                                            String groupRootBleMac, String groupId, int groupType,
                                                                            String name, String type, String productId, long roomId,
                                                                            String roomName, List<MeshDeviceParams> deviceList,
                                                                            Map<String, String> extensions) {
        Application app = getApp();
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        long timestamp = System.currentTimeMillis();
        String room = buildRoomJson(roomName);
        String group = buildMeshGroupJson(gatewaySerial, gatewayMac, groupRootBleMac, type, productId, roomId, name, roomName,
                groupId, groupType, deviceList, extensions);
        String param = buildMeshDepict(timestamp, deviceId, roomId > 0 ? null : room, group);
        // Logs the whole parameter JSON, including the phone id and the group details, through
        // LogUtil under the tag OkHttp.
        LogUtil.i("OkHttp", "send params = " + param);
        return getApiService().addMeshGroup(appToken, sign, AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app), deviceId, param);
    }

    /**
     * Deletes a device record. The rooms argument and the room array in the description are both
     * built from roomId, not roomName. The device JSON comes from the eight-argument
     * buildDeviceJson overload with an empty string for type.
     */
    public static Observable<ServiceOpResult> deleteDevice(String appToken, boolean isSyDb, String iotType, String iotName,
                                                           String serial, String name, String roomName, String roomId, long deviceId) {
        Application app = getApp();
        String deviceIdPhone = DeviceUtil.getPhoneId();
        String sign = sign(deviceIdPhone);
        long timestamp = System.currentTimeMillis();
        String rooms = buildRooms(roomId);
        String device = buildDeviceJson(serial, iotType, iotName, "", name, roomName, roomId, deviceId);
        String room = buildRoomJson(roomId);
        String description = buildDepict(timestamp, deviceIdPhone, device, room);

        return getApiService().deleteDevice(appToken, sign, deviceIdPhone, timestamp, AppUtil.getMyVersionName(app),
                AppUtil.getMyVersionCode(app), isSyDb, rooms, description);
    }

    /**
     * Renames a device by forwarding each field as a separate ApiService argument. No JSON is
     * built, and iotType is passed unconverted.
     */
    public static Observable<ServiceOpResult> renameDevice(String appToken, String deviceId, String iotType,
                                                           String iotName, String name, String roomId) {
        Application app = getApp();
        String deviceIdPhone = DeviceUtil.getPhoneId();
        String sign = sign(deviceIdPhone);
        long timestamp = System.currentTimeMillis();

        return getApiService().renameDevice(appToken, sign, deviceIdPhone, timestamp, AppUtil.getMyVersionName(app),
                AppUtil.getMyVersionCode(app), deviceId, iotType, iotName, name, roomId);
    }

    // 添加房间
    public static Observable<AddRoomBean> addRoom(String appToken, String roomName) {
        // Only the room name is sent; the token, timestamp and version travel with it, and the
        // signature covers just the phone id.
        Application app = getApp();
        String deviceIdPhone = DeviceUtil.getPhoneId();
        String sign = sign(deviceIdPhone);
        long timestamp = System.currentTimeMillis();
        return getApiService().addRoom(appToken, sign, deviceIdPhone, timestamp, AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app), roomName);
    }

    /**
     * Sends both the numeric id and the name; nothing here checks that they refer to the same
     * room.
     */
    public static Observable<ServiceOpResult> deleteRoom(String appToken, long roomId, String roomName) {
        Application app = getApp();
        String deviceIdPhone = DeviceUtil.getPhoneId();
        String sign = sign(deviceIdPhone);
        long timestamp = System.currentTimeMillis();

        return getApiService().deleteRoom(appToken, sign, deviceIdPhone, timestamp, AppUtil.getMyVersionName(app),
                AppUtil.getMyVersionCode(app), roomId, roomName);
    }

    /**
     * Sends the room id together with both the old and the new name.
     */
    public static Observable<ServiceOpResult> renameRoom(String appToken, long roomId, String oldName, String newName) {
        Application app = getApp();
        String deviceIdPhone = DeviceUtil.getPhoneId();
        String sign = sign(deviceIdPhone);
        long timestamp = System.currentTimeMillis();

        return getApiService().renameRoom(appToken, sign, deviceIdPhone, timestamp, AppUtil.getMyVersionName(app),
                AppUtil.getMyVersionCode(app), roomId, oldName, newName);
    }

    /**
     * Needs only the app token plus the common signature, phone id, timestamp and version fields.
     */
    public static Observable<SmartHomeResponse<AllRoomsBean>> fetchAllRooms(String appToken) {
        Application app = getApp();
        String deviceIdPhone = DeviceUtil.getPhoneId();
        String sign = sign(deviceIdPhone);
        long timestamp = System.currentTimeMillis();
        return getApiService().fetchAllRooms(appToken, sign, deviceIdPhone, timestamp, AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app));
    }

    /**
     * Same common fields as fetchAllRooms, plus two fixed trailing arguments.
     */
    public static Observable<SmartHomeResponse<AllDevicesBean>> fetchAllDevices(String appToken) {
        Application app = getApp();
        String deviceIdPhone = DeviceUtil.getPhoneId();
        String sign = sign(deviceIdPhone);
        long timestamp = System.currentTimeMillis();
        // The last two arguments are always 0 and 500; callers of fetchAllDevices cannot change
        // them.
        return getApiService().fetchAllDevices(appToken, sign, deviceIdPhone, timestamp, AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app), 0, 500);
    }

    /**
     * Exchanges an authorization code for tokens. No app token exists yet, so none is sent. The
     * phone id is passed twice, once as the signed device id and again as the last argument, and
     * the Flyme model from DeviceUtil is included.
     */
    public static Observable<SmartHomeResponse<GetTokenBean>> getTokenByCode(String code) {
        Application app = getApp();
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        long timestamp = System.currentTimeMillis();
        String flymeModel = DeviceUtil.getFlymeModel();
        return getApiService().getTokenByCode(sign, deviceId, timestamp, AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app), flymeModel, code, deviceId);
    }

    /**
     * Refresh-token counterpart of getTokenByCode, with the same signature and model fields but
     * without the trailing second copy of the phone id.
     */
    public static Observable<SmartHomeResponse<GetTokenBean>> getTokenByRefreshToken(String refreshToken) {
        Application app = getApp();
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        long timestamp = System.currentTimeMillis();
        String flymeModel = DeviceUtil.getFlymeModel();
        return getApiService().getTokenByRefreshToken(sign, deviceId, timestamp, AppUtil.getMyVersionName(app),
                AppUtil.getMyVersionCode(app), flymeModel, refreshToken);
    }

    /**
     * Account details for the given app token, signed and versioned like the other server calls.
     */
    public static Observable<SmartHomeResponse<AccountInfo>> getAccountInfo(String appToken) {
        Application app = getApp();
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        long timestamp = System.currentTimeMillis();
        return getApiService().getAccountInfo(appToken, sign, deviceId, timestamp, AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app));
    }

    /**
     * This config fetch and the ones after it take no app token; the signed phone id, the
     * timestamp and the app version are all they send.
     */
    public static Observable<SmartHomeResponse<List<DeviceConfigBean>>> getDeviceConfigs() {
        Application app = getApp();
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        long timestamp = System.currentTimeMillis();
        return getApiService().getDeviceConfigs(sign, deviceId, timestamp, AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app));
    }

    /**
     * Besides the model, every call passes the fixed string smart_home as the last argument.
     */
    public static Observable<SmartHomeResponse<List<RawConfigBean>>> getRawConfigs() {
        Application app = getApp();
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        long timestamp = System.currentTimeMillis();
        String flymeModel = DeviceUtil.getFlymeModel();
        return getApiService().getRawConfigs(sign, deviceId, timestamp, AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app), flymeModel, "smart_home");
    }

    /**
     * Same fields as getRawConfigs, without the fixed trailing string.
     */
    public static Observable<SmartHomeResponse<List<DeviceModelBean>>> getDeviceModels() {
        Application app = getApp();
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        long timestamp = System.currentTimeMillis();
        String flymeModel = DeviceUtil.getFlymeModel();
        return getApiService().getDeviceModels(sign, deviceId, timestamp, AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app), flymeModel);
    }

    /**
     * FAQ fetch with only the common unsigned-token-free fields.
     */
    public static Observable<SmartHomeResponse<List<FAQBean>>> getFAQ() {
        Application app = getApp();
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        long timestamp = System.currentTimeMillis();
        return getApiService().getFAQ(sign, deviceId, timestamp, AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app));
    }

    /**
     * Uses DeviceUtil.getFlymeOrDeviceModel, whereas getRawConfigs and getDeviceModels use
     * getFlymeModel.
     */
    public static Observable<SmartHomeResponse<List<UserCloudConfigBean>>> getUserCloudConfig() {
        Application app = getApp();
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        long timestamp = System.currentTimeMillis();
        String flymeModel = DeviceUtil.getFlymeOrDeviceModel();
        return getApiService().getUserCloudConfig(sign, deviceId, timestamp, AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app), flymeModel);
    }

    /**
     * Sends only the signature, the phone id and the platform name Android; no timestamp or app
     * version is included.
     */
    public static Observable<UpdateBean> checkAppVersion() {
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        return getApiService().checkAppVersion(sign, deviceId, "Android");
    }

    /**
     * Sends just the signature and the phone id.
     */
    public static Observable<PrivacyBean> checkPrivacyVersion() {
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        return getApiService().checkPrivacyVersion(sign, deviceId);
    }

    /**
     * Usage-days query for the given app token, with the common signed fields.
     */
    public static Observable<SmartHomeResponse<UserUsageInfoBean>> queryUseWelnonexDays(String appToken) {
        Application app = getApp();
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        long timestamp = System.currentTimeMillis();
        return getApiService().queryUseWelnonexDays(appToken, sign, deviceId, timestamp, AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app));
    }

    // 查询固件升级信息
    public static Observable<IotResponse<List<ControllerOtaBean>>> iotQueryControllerOtaInfo(String token) {
        // IoT request pattern repeated below: take one timestamp, format the JSON body, sign that
        // exact text with iotSign, then wrap the same text in a UTF-8 JSON RequestBody. The same
        // timestamp must reach both the signature and ApiService, and any change to the body after
        // signing would make the two disagree.
        long timeStamp = System.currentTimeMillis();
        String json = "{}";
        String sign = iotSign(token, IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotQueryControllerOtaInfo(token, IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    // 查询设备连接状态请求
    public static Observable<IotResponse<Map<String, Boolean>>> iotQueryDevicesConnectStatus(String token, List<String> deviceIds) {
        long timeStamp = System.currentTimeMillis();
        // The four-argument ArrayUtil.toString call is given a quote for each side of an id and a
        // comma between ids; the surrounding brackets come from the format string on the next
        // line.
        String devicesJson = ArrayUtil.toString(deviceIds, "\"", "\"", ",");
        String json = String.format(Locale.US,"{\"deviceIdList\":[%s]}", devicesJson);
        String sign = iotSign(token, IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotQueryDevicesConnectStatus(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    // 查询设备存储情况
    public static Observable<IotCommandResult> iotStorageCheck(String token, String deviceId, String pid, String sku, String iotType) {
        long timeStamp = System.currentTimeMillis();
        // Sends the device id under mac, the raw iotType as model, a fixed deviceType string, and
        // the product id and sku. Unlike most device calls, the type is not run through
        // getIotDeviceType here.
        String json = String.format(Locale.US,"{\"mac\": \"%s\", \"model\": \"%s\", \"deviceType\": \"%s\", \"productId\": \"%s\", \"sku\": \"%s\"}",
                deviceId, iotType, "ff000001", pid, sku);
        String sign = iotSign(token, IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotStorageCheck(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    // 查询设备当前状态请求
    public static Observable<IotResponse<List<IotDeviceStatusBean>>> iotQueryDevicesStatus(String token, List<String> deviceIds) {
        // Same body shape as iotQueryDevicesConnectStatus, sent to the queryIotDevicesStatus
        // endpoint.
        long timeStamp = System.currentTimeMillis();
        String devicesJson = ArrayUtil.toString(deviceIds, "\"", "\"", ",");
        String json = String.format(Locale.US,"{\"deviceIdList\":[%s]}", devicesJson);
        String sign = iotSign(token, IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().queryIotDevicesStatus(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    // 查询多个mesh分组的状态
    public static Observable<IotResponse<List<IotMeshStatusBean>>> iotQueryMeshGroupStatus(String token, List<String> groupIds) {
        // Builds the groupIdList array the same way the device id lists above are built.
        long timeStamp = System.currentTimeMillis();
        String groupIdsJson = ArrayUtil.toString(groupIds, "\"", "\"", ",");
        String json = String.format(Locale.US,"{\"groupIdList\":[%s]}", groupIdsJson);
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().queryIotMeshGroupStatus(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    // 查询设备的ota版本和可升级状态
    public static Observable<IotResponse<List<OtaInfoBean>>> iotQueryOtaInfo(String token, String deviceId, String deviceType) {
        // deviceType is normalized through getIotDeviceType, so a decimal type string is sent as
        // eight hex digits.
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US,"{\"deviceId\": \"%s\", \"deviceType\": \"%s\"}", deviceId, getIotDeviceType(deviceType));
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotQueryOtaInfo(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    // 查询设备ota更新时间
    public static Observable<IotResponse<OtaTimeBean>> iotQueryOtaTime(String token, String deviceId, String deviceType) {
        // Same body as iotQueryOtaInfo, sent to the OTA-time endpoint.
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US,"{\"deviceId\": \"%s\", \"deviceType\": \"%s\"}", deviceId, getIotDeviceType(deviceType));
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotQueryOtaTime(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    // 查询定时任务列表
    public static Observable<TimerListBean> iotQueryTimerList(String token, String deviceId, String deviceType, String groupId) {
        // Unlike most IoT calls, deviceType is sent as given, without getIotDeviceType. groupId is
        // always present; a null groupId appears as the string "null".
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US,"{\"deviceId\": \"%s\", \"deviceType\": \"%s\", \"groupId\": \"%s\"}", deviceId, deviceType, groupId);
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotQueryTimerList(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    public static Observable<QueryUserCloudResponse> iotQueryUserCloud(String token) {
        long timeStamp = System.currentTimeMillis();
        // The body is the empty string rather than {}, so the signed text reduces to token,
        // timestamp and merchant code.
        String json = "";
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotQueryUserCloud(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Empty JSON object body; the signature still covers the two characters {}.
     */
    public static Observable<MqttConfig> iotFetchMqttConfig(String token) {
        long timeStamp = System.currentTimeMillis();
        String json = "{}";
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().getMqttConfig(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Requests a state refresh through the mesh-group endpoint whatever groupId holds. The
     * property id goes out as a one-entry quoted property array, and iotName, skuId and hasMacRule
     * are fixed to "", "" and false.
     */
    public static Observable<IotCommandResult> iotRefreshState(String token, String deviceId, String iotType, String groupId, String propId,long singleNodeAddress) {
        final String prop = buildIotProperty("propId", propId);
        long timeStamp = System.currentTimeMillis();
        // singleNodeAddress is written with %d as a bare number, and hasMacRule prints as the bare
        // word false.
        String json = String.format(Locale.US,"{\"command\": \"%s\", \"deviceId\": \"%s\", \"deviceType\": \"%s\", " +
                        "\"groupId\": \"%s\", \"singleNodeAddress\": %d, \"properties\": %s, \"iotName\": \"%s\", \"skuId\": \"%s\", \"hasMacRule\": %s}",
                "STATE_REFRESH", deviceId, getIotDeviceType(iotType), groupId, singleNodeAddress, prop, "", "", false);
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotSendCommandToMeshGroup(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Panel key info. deviceType is sent unconverted, and every numeric field from keyCount to
     * roomId is quoted, so keyIndex 2 becomes "2".
     */
    public static Observable<IotCommandResult> iotSavePanelInfo(String token, String deviceId, String deviceName, String deviceType,
                                                                String groupId, int keyCount, int iconIndex, int keyIndex,
                                                                String keyName, long roomId){
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US,
                "{\"deviceId\": \"%s\", \"deviceName\": \"%s\", \"deviceType\": \"%s\", \"groupId\": \"%s\", \"keyCount\": \"%s\", \"iconIndex\": \"%s\", \"keyIndex\": \"%s\", \"keyName\": \"%s\", \"roomId\": \"%s\"}",
                deviceId, deviceName, deviceType, groupId, keyCount, iconIndex, keyIndex, keyName, roomId);
        String sign = iotSign(token, IOT_MERCHANT_CODE, timeStamp, json);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotSendPanelInfo(token, IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    // 发送命令请求
    public static Observable<IotCommandResult> sendCommandToDevice(String token, String commandName, String deviceId, String iotType, String properties) {
        // Short form: iotName and skuId are empty and hasMacRule is false.
        return sendCommandToDevice(token, commandName, deviceId, iotType, properties, "", "", false);
    }

    /**
     * Builds a single-device command. properties is inserted raw, so it must be JSON array text
     * such as buildIotProperty produces. Null or empty properties drop the key entirely rather
     * than sending an empty value.
     */
    public static Observable<IotCommandResult> sendCommandToDevice(String token, String commandName, String deviceId, String iotType, String properties,
                                                                   String iotName, String skuId, boolean hasMacRule) {
        long timeStamp = System.currentTimeMillis();
        String json;
        // The check covers both null and the empty string; iotSetDeviceSwitch, iotDeleteDevice and
        // iotStartOta pass "" to send a command with no properties.
        if (properties == null || properties.length() <= 0) {
            json = String.format(Locale.US,"{\"command\": \"%s\", \"deviceId\": \"%s\", \"deviceType\": \"%s\", \"iotName\": \"%s\", \"skuId\": \"%s\", \"hasMacRule\": %s}",
                    commandName, deviceId, getIotDeviceType(iotType), iotName, skuId, hasMacRule);
        } else {
            json = String.format(Locale.US,"{\"command\": \"%s\", \"deviceId\": \"%s\", \"deviceType\": \"%s\", \"properties\": %s, \"iotName\": \"%s\", \"skuId\": \"%s\", \"hasMacRule\": %s}",
                    commandName, deviceId, getIotDeviceType(iotType), properties, iotName, skuId, hasMacRule);
        }
        // The signature is computed after the branch, so it covers whichever body variant was
        // chosen.
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotSendCommandToDevice(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Short form matching the five-argument sendCommandToDevice, with empty iotName and skuId and
     * hasMacRule false.
     */
    public static Observable<IotCommandResult> sendCommandToMeshGroup(String token, String commandName, String deviceId, String iotType, String groupId, String properties) {
        return sendCommandToMeshGroup(token, commandName, deviceId, iotType, groupId, properties, "", "", false);
    }

    /**
     * Mesh-group counterpart of sendCommandToDevice. Properties follow the same rules, and groupId
     * is always included in quotes.
     */
    public static Observable<IotCommandResult> sendCommandToMeshGroup(String token, String commandName, String deviceId, String iotType, String groupId,
                                                                      String properties, String iotName, String skuId, boolean hasMacRule) {
        long timeStamp = System.currentTimeMillis();
        String json;
        if (properties == null || properties.length() <= 0) {
            json = String.format(Locale.US,"{\"command\": \"%s\", \"deviceId\": \"%s\", \"deviceType\": \"%s\", \"groupId\": \"%s\", \"iotName\": \"%s\", \"skuId\": \"%s\", \"hasMacRule\": %s}",
                    commandName, deviceId, getIotDeviceType(iotType), groupId, iotName, skuId, hasMacRule);
        } else {
            json = String.format(Locale.US,"{\"command\": \"%s\", \"deviceId\": \"%s\", \"deviceType\": \"%s\", \"groupId\": \"%s\", \"properties\": %s, \"iotName\": \"%s\", \"skuId\": \"%s\", \"hasMacRule\": %s}",
                    commandName, deviceId, getIotDeviceType(iotType), groupId, properties, iotName, skuId, hasMacRule);
        }
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotSendCommandToMeshGroup(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Panel settings address the panel itself: deviceId is also passed as groupId. The int-pair
     * overload sends memory as 1 or 0 and panelType as bare numbers. This goes to the mesh
     * endpoint without a checkGroupId test.
     */
    public static Observable<IotCommandResult> iotSetSwitchMemory(String token, String deviceId, String iotType, boolean isOn, int panelType) {
        // memory 记忆
        return sendCommandToMeshGroup(token, "PANEL_CHANGE_STATE", deviceId, iotType, deviceId,
                buildIotProperty("memory", isOn ? 1 : 0, "panelType", panelType));
    }

    /**
     * Same as iotSetSwitchMemory, but the property key is led.
     */
    public static Observable<IotCommandResult> iotSetSwitchLedStatus(String token, String deviceId, String iotType, boolean isOn, int panelType) {
        // led 指示灯
        return sendCommandToMeshGroup(token, "PANEL_CHANGE_STATE", deviceId, iotType, deviceId,
                buildIotProperty("led", isOn ? 1 : 0, "panelType", panelType));
    }

    /**
     * Uses the four-pair Object overload, so pairState, index and meshFlag all arrive as quoted
     * strings. panelType is written under meshFlag, and subCommand is the fixed text 07.
     */
    public static Observable<IotCommandResult> iotSetSwitchDeputyParingStatus(String token, String deviceId, String iotType,
                                                                              boolean isDeputy, int initLoid, int panelType) {
        // 开启/关闭 副开关配对状态
        return sendCommandToMeshGroup(token, "PANEL_CHANGE_STATE", deviceId, iotType, deviceId,
                buildIotProperty("pairState", isDeputy ? 1 : 0, "index", initLoid, "meshFlag", panelType,
                        "subCommand", "07"));
    }

    /**
     * Sends PANEL_TOGGLE for one key index, with both numbers unquoted.
     */
    public static Observable<IotCommandResult> iotSetSwitchStatus(String token, String deviceId, String iotType, int switchIndex, int panelType) {
        // 设置开关按键状态,发送Toggle命令给对应key
        return sendCommandToMeshGroup(token, "PANEL_TOGGLE", deviceId, iotType, deviceId,
                buildIotProperty("index", switchIndex, "panelType", panelType));
    }

    /**
     * Builds its own body instead of calling sendCommandToMeshGroup, so it leaves out iotName,
     * skuId and hasMacRule. rhythmState is sent as a quoted property value.
     */
    public static Observable<IotCommandResult> iotSetLightRhythmState(String token, String rhythmState, String deviceId, String iotType, String groupId) {
        final String prop = buildIotProperty("lightRhythmState", rhythmState);
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US,"{\"command\": \"%s\", \"deviceId\": \"%s\", \"deviceType\": \"%s\", \"groupId\": \"%s\", \"properties\": %s}",
                "LIGHT_RHYTHM_CHANGE", deviceId, getIotDeviceType(iotType), groupId, prop);
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotSendCommandToMeshGroup(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Both numbers are converted to strings first so that the quoted String overload is used:
     * brightness 80 and decimal 5 give [{"key":"brightness",
     * "value":"80"},{"key":"brightnessDecimal", "value":"5"}].
     */
    public static Observable<IotCommandResult> iotSetDeviceBrightness(String token, int brightness, int brightnessDecimal, String deviceId, String iotType, String groupId) {
        final String prop = buildIotProperty("brightness", String.valueOf(brightness), "brightnessDecimal", String.valueOf(brightnessDecimal));
        // Routing shared by most setters below. A groupId starting with mesh_group_ goes to the
        // mesh endpoint; anything else, including null or empty, goes to the single device, and
        // the groupId is then not sent.
        if (checkGroupId(groupId)) {
            return sendCommandToMeshGroup(token, "CHANGE_STATE", deviceId, iotType, groupId, prop);
        } else {
            return sendCommandToDevice(token, "CHANGE_STATE", deviceId, iotType, prop);
        }
    }

    /**
     * Temperature is sent as one quoted property and routed like brightness.
     */
    public static Observable<IotCommandResult> iotSetDeviceTemperature(String token, int temperature, String deviceId, String iotType, String groupId) {
        final String prop = buildIotProperty("temperature", String.valueOf(temperature));
        if (checkGroupId(groupId)) {
            return sendCommandToMeshGroup(token, "CHANGE_STATE", deviceId, iotType, groupId, prop);
        } else {
            return sendCommandToDevice(token, "CHANGE_STATE", deviceId, iotType, prop);
        }
    }

    /**
     * Generic on/off: the caller names the property, and the value is the string "1" or "0".
     */
    public static Observable<IotCommandResult> iotSetDevicePropSwitch(String token, String property, boolean isOn, String deviceId, String iotType, String groupId) {
        final String prop = buildIotProperty(property, isOn ? "1" : "0");
        if (checkGroupId(groupId)) {
            return sendCommandToMeshGroup(token, "CHANGE_STATE", deviceId, iotType, groupId, prop);
        } else {
            return sendCommandToDevice(token, "CHANGE_STATE", deviceId, iotType, prop);
        }
    }

    /**
     * Fade state as a quoted "1" or "0", routed by checkGroupId.
     */
    public static Observable<IotCommandResult> iotSetDeviceFadeState(String token, boolean isOn, String deviceId, String iotType, String groupId) {
        final String prop = buildIotProperty("fadeState", isOn ? "1" : "0");
        if (checkGroupId(groupId)) {
            return sendCommandToMeshGroup(token, "CHANGE_STATE", deviceId, iotType, groupId, prop);
        } else {
            return sendCommandToDevice(token, "CHANGE_STATE", deviceId, iotType, prop);
        }
    }

    /**
     * light_temp must hold at least three entries, or indexing throws
     * ArrayIndexOutOfBoundsException; only the first three are read.
     */
    public static Observable<IotCommandResult> iotSetDeviceGearsAndTemperature(String token, int []light_temp, int temperature, boolean hasTemp, String deviceId, String iotType, String groupId) {
        String property = "gearList";
        // Builds a three-gear list with each gear's brightness fixed at 50. Quotes are pre-escaped
        // because the list becomes the quoted value of a gearList property. light_temp {2700,
        // 4000, 6500} therefore reads as [{"temperature":2700,"brightness":50},...] once the outer
        // string is unescaped.
        final String gears = String.format(Locale.US,"[{\\\"temperature\\\":%d,\\\"brightness\\\":50},{\\\"temperature\\\":%d,\\\"brightness\\\":50},{\\\"temperature\\\":%d,\\\"brightness\\\":50}]", light_temp[0], light_temp[1], light_temp[2]);
        // With hasTemp, the current temperature is added as a second quoted entry; otherwise only
        // gearList is sent.
        final String prop = hasTemp ? buildIotProperty(property, gears, "temperature", String.valueOf(temperature)) : buildIotProperty(property, gears);
        if (checkGroupId(groupId)) {
            return sendCommandToMeshGroup(token, "CHANGE_STATE", deviceId, iotType, groupId, prop);
        } else {
            return sendCommandToDevice(token, "CHANGE_STATE", deviceId, iotType, prop);
        }
    }

    /**
     * Sends boot_led as "1" or "0", routed by checkGroupId.
     */
    public static Observable<IotCommandResult> iotSetDefaultPowerState(String token, boolean isOn, String deviceId, String iotType, String groupId) {
        final String prop = buildIotProperty("boot_led", isOn ? "1" : "0");
        if (checkGroupId(groupId)) {
            return sendCommandToMeshGroup(token, "CHANGE_STATE", deviceId, iotType, groupId, prop);
        } else {
            return sendCommandToDevice(token, "CHANGE_STATE", deviceId, iotType, prop);
        }
    }

    /**
     * True only for a non-empty id with the mesh_group_ prefix. mesh_group_12 routes to the group
     * endpoint, while 12, "" and null route to the device.
     */
    private static boolean checkGroupId(String groupId) {
        return !TextUtils.isEmpty(groupId) && groupId.startsWith("mesh_group_");
    }

    /**
     * Sends switchGearOnReboot as "1" or "0", routed by checkGroupId.
     */
    public static Observable<IotCommandResult> iotSetDeviceWallGearTempSwitch(String token, boolean isOn, String deviceId, String iotType, String groupId) {
        final String prop = buildIotProperty("switchGearOnReboot", isOn ? "1" : "0");
        if (checkGroupId(groupId)) {
            return sendCommandToMeshGroup(token, "CHANGE_STATE", deviceId, iotType, groupId, prop);
        } else {
            return sendCommandToDevice(token, "CHANGE_STATE", deviceId, iotType, prop);
        }
    }

    /**
     * Fixed brightness "1" and temperature "0", always sent straight to the device with no group
     * routing.
     */
    public static Observable<IotCommandResult> iotSetInfantMode(String token, String deviceId, String iotType) {
        final String prop = buildIotProperty("brightness", "1", "temperature", "0");
        return sendCommandToDevice(token, "CHANGE_STATE", deviceId, iotType, prop);
    }

    // 风扇档位
    public static Observable<IotCommandResult> iotSetFanGear(String token, int propValue, String deviceId, String iotType, String groupId) {
        // Fan gear and fan mode use the int overload, so the value is a bare number, and they
        // always go to the mesh endpoint whatever groupId holds.
        final String prop = buildIotProperty("fanGear", propValue);
        return sendCommandToMeshGroup(token, "CHANGE_STATE", deviceId, iotType, groupId, prop);
    }

    // 风扇模式
    public static Observable<IotCommandResult> iotSetFanMode(String token, int propValue, String deviceId, String iotType, String groupId) {
        final String prop = buildIotProperty("fanMode", propValue);
        return sendCommandToMeshGroup(token, "CHANGE_STATE", deviceId, iotType, groupId, prop);
    }


    /**
     * Fan switch, IR switch and upper LED always use the mesh endpoint and send "1" or "0" as
     * strings.
     */
    public static Observable<IotCommandResult> iotSetFanSwitch(String token, boolean isOn, String deviceId, String iotType, String groupId) {
        final String prop = buildIotProperty("fanOnOff", isOn ? "1" : "0");
        return sendCommandToMeshGroup(token, "CHANGE_STATE", deviceId, iotType, groupId, prop);
    }

    public static Observable<IotCommandResult> iotSetDeviceIrSwitch(String token, boolean isOn, String deviceId, String iotType, String groupId) {
        final String prop = buildIotProperty("irSwitch", isOn ? "1" : "0");
        return sendCommandToMeshGroup(token, "CHANGE_STATE", deviceId, iotType, groupId, prop);
    }

    public static Observable<IotCommandResult> iotSetDeviceUpperLed(String token, boolean isOn, String deviceId, String iotType, String groupId) {
        final String prop = buildIotProperty("upperLed", isOn ? "1" : "0");
        return sendCommandToMeshGroup(token, "CHANGE_STATE", deviceId, iotType, groupId, prop);
    }

    /**
     * On/off is carried by the command name, POWER_ON or POWER_OFF, with no properties key.
     */
    public static Observable<IotCommandResult> iotSetDeviceSwitch(String token, boolean isOn, String deviceId, String iotType, String groupId) {
        final String cmdName = isOn ? "POWER_ON" : "POWER_OFF";
        if (checkGroupId(groupId)) {
            return sendCommandToMeshGroup(token, cmdName, deviceId, iotType, groupId, "");
        } else {
            return sendCommandToDevice(token, cmdName, deviceId, iotType, "");
        }
    }

    /**
     * The escaped rcList text from buildRcList becomes the quoted value of a single rcList
     * property. selfKeyIndex is written as selfIndex and remoteIndex as keyIndex.
     */
    public static Observable<IotCommandResult> iotUnbindRemoteControl(String token, String name, String version, String address,
                                                                      String deviceId, String iotType, String groupId, int selfKeyIndex, int remoteIndex) {
        final String prop = buildIotProperty("rcList", buildRcList( name,  version,  address,  selfKeyIndex,  remoteIndex));
        if (checkGroupId(groupId)) {
            return sendCommandToMeshGroup(token, "REMOVE_RC", deviceId, iotType, groupId, prop);
        } else {
            return sendCommandToDevice(token, "REMOVE_RC", deviceId, iotType, prop);
        }
    }

    /**
     * Sends RESET_UNBIND with no properties, routed by groupId.
     */
    public static Observable<IotCommandResult> iotDeleteDevice(String token, String deviceId, String iotType, String groupId) {
        if (checkGroupId(groupId)) {
            return sendCommandToMeshGroup(token, "RESET_UNBIND", deviceId, iotType, groupId, "");
        } else {
            return sendCommandToDevice(token, "RESET_UNBIND", deviceId, iotType, "");
        }
    }

    /**
     * Builds its own body for the remote-name endpoint; remoteIndex is quoted under the lower-case
     * key keyindex.
     */
    public static Observable<IotCommandResult> iotSetRemoteControlName(String token, String name, String address,
                                                                       String deviceId, String iotType, String groupId, int remoteIndex) {
        long timeStamp = System.currentTimeMillis();
        String json;
        String devType = getIotDeviceType(iotType);
        // groupId appears in the body only for mesh groups; for a plain device the key is left out
        // entirely.
        if (checkGroupId(groupId)) {
            json = String.format(Locale.US,"{\"address\": \"%s\", \"deviceId\": \"%s\", \"deviceType\": \"%s\", \"keyindex\": \"%s\", \"name\": \"%s\",\"groupId\": \"%s\"}",
                    address, deviceId, devType, remoteIndex, name, groupId);
        } else {
            json = String.format(Locale.US,"{\"address\": \"%s\", \"deviceId\": \"%s\", \"deviceType\": \"%s\", \"keyindex\": \"%s\", \"name\": \"%s\"}",
                    address, deviceId, devType, remoteIndex, name);
        }
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotSetRemoteControlName(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Passes isWifiAp as the hasMacRule flag, together with iotName and skuId and no properties,
     * routed by groupId.
     */
    public static Observable<IotCommandResult> iotStartOta(String token, String deviceId, String iotType, String groupId,
                                                           String iotName, String skuId, boolean isWifiAp) {
        if (checkGroupId(groupId)) {
            return sendCommandToMeshGroup(token, "OTA_UPDATE", deviceId, iotType, groupId, "", iotName, skuId, isWifiAp);
        } else {
            return sendCommandToDevice(token, "OTA_UPDATE", deviceId, iotType, "",iotName, skuId, isWifiAp);
        }
    }

    /**
     * Queries the result of an earlier command identified by msgSn, with the device type
     * normalized.
     */
    public static Observable<IotQueryCommandResult> iotQueryCommandResult(String token, String msgSn, String deviceId, String iotType) {
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US,"{\"msgSn\": \"%s\", \"deviceId\": \"%s\", \"deviceType\": \"%s\"}", msgSn, deviceId, getIotDeviceType(iotType));
        String sign = iotSign(token, IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotQueryCommandResult(token, IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Key binding: index, bind mode, target group id and panel type go through the four-pair
     * Object overload, so all four are quoted strings. deviceId doubles as groupId.
     */
    public static Observable<IotCommandResult> iotSwitchBindDevice(String token, String deviceId, String iotType,
                                                                   int switchIndex, int bindType, String targetId, int panelType) {
        // 设置开关按键绑定 灯
        return sendCommandToMeshGroup(token, "PANEL_BIND", deviceId, iotType, deviceId,
                buildIotProperty("index", switchIndex, "mode", bindType, "targetGroupId", targetId, "panelType", panelType));
    }

    /**
     * Empty JSON object body, as in iotFetchMqttConfig.
     */
    public static Observable<IotResponse<CityInfo>> iotFetchCityInfo(String token) {
        long timeStamp = System.currentTimeMillis();
        String json = "{}";
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().getCity(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }


    /**
     * Passed both as a request argument and into iotSign on every IoT call, so the signed code and
     * the sent code are always the same value.
     */
    private static final String IOT_MERCHANT_CODE = "YOUR_MERCHANT_CODE";
    /**
     * Key given to Md5Util.getSign for IoT signatures; the server-side calls use the separate key
     * inside sign().
     */
    private static final String IOT_SIGN_KEY = "YOUR_IOT_SIGN_KEY";

    /**
     * Signs the text token + timestamp + code + trimmed body, in that order: token abc, timestamp
     * 1000, code M and body {} give abc1000M{}. A null token becomes the text null, and a null
     * body adds nothing. Only the signed copy is trimmed; the RequestBody carries the body as
     * passed.
     */
    private static String iotSign(String token, String code, long timestamp, String body) {
        String tmp = token + timestamp + code + (body != null ? body.trim() : "");
        return Md5Util.getSign(tmp, IOT_SIGN_KEY);
    }

    /**
     * Normalizes a device type to hex. A decimal string is parsed, printed as at least six
     * lower-case hex digits, then left-padded with f to eight characters. For example, 255 gives
     * 0000ff and then ff0000ff, 16777216 gives 1000000 and then f1000000, and 268435456 already
     * has eight digits and is kept. Negative ints format as eight two's-complement digits.
     */
    public static String getIotDeviceType(final String iotType) {
        String result;
        try {
            final int value = Integer.parseInt(iotType);
            result = String.format("%06x", value);
            int len = result.length();
            if (len < 8) {
                if (len >= 7) {
                    result = "f" + result;
                } else {
                    result = "ff" + result;
                }
            }
        } catch (Exception e) {
            // Anything Integer.parseInt rejects is returned unchanged, such as a type string
            // containing letters; parseInt(null) also throws NumberFormatException, so null
            // returns null.
            result = iotType;
        }
        return result;
    }

    /**
     * Starts a mesh group merge on the server. The body carries the phone id as optFrom, and,
     * unlike the room calls, no timestamp argument is sent. fetchMergeMeshGroupStatus later
     * queries progress by a task id string.
     */
    public static Observable<SmartHomeResponse<MergeGroupCmdResult>> mergeMeshGroup(String appToken, String targetGroupId, List<String> sourceGroupId) {
        // merge mesh group
        Application app = getApp();
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        String param = buildMergeGroupParam(targetGroupId, sourceGroupId, DeviceUtil.getPhoneId());
        return getApiService().mergeMeshGroup(appToken, sign, AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app), deviceId, param);
    }

    /**
     * BLE variant: the body lists device addresses instead of optFrom, and, as in mergeMeshGroup,
     * no timestamp is sent.
     */
    public static Observable<SmartHomeResponse<MergeGroupCmdResult>> mergeBleGroup(String appToken, String targetGroupId, List<String> sourceGroupId, List<Integer> bleAddrList) {
        // merge ble group
        Application app = getApp();
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        String param = buildBleMergeGroupParam(targetGroupId, sourceGroupId, bleAddrList);
        return getApiService().mergeBleGroup(appToken, sign, AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app), deviceId, param);
    }

    /**
     * Sends the task id with the common signed fields and no timestamp.
     */
    public static Observable<SmartHomeResponse<MergeGroupTaskResult>> fetchMergeMeshGroupStatus(String appToken, String taskId) {
        // query merge mesh group status
        Application app = getApp();
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        return getApiService().fetchMergeMeshGroupStatus(appToken, sign,
                AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app),
                deviceId, taskId);
    }

    // 设备间移动
    public static Observable<ServiceOpResult> moveDevicesToRoom(String appToken, String deviceId, String iotType,long roomId,String roomName,long id) {
        // Single-device move: every field is a separate ApiService argument, and iotType is passed
        // unconverted.
        Application app = getApp();
        String deviceIdPhone = DeviceUtil.getPhoneId();
        String sign = sign(deviceIdPhone);
        long timestamp = System.currentTimeMillis();

        return getApiService().moveDevicesRoomToRoom(appToken, sign, deviceIdPhone, timestamp, AppUtil.getMyVersionName(app),
                AppUtil.getMyVersionCode(app), deviceId,iotType,roomId,roomName,id);
    }

    // 设备间移动
    public static Observable<ServiceOpResult> moveDevicesToRoom(String appToken, List<DeviceInfo> device,long id,String name) {
        // Multi-device move: the target room is given by id and name, and each device's current
        // room comes from its DeviceInfo through buildMoveDevice.
        Application app = getApp();
        String deviceIdPhone = DeviceUtil.getPhoneId();
        String sign = sign(deviceIdPhone);
        long timestamp = System.currentTimeMillis();
        String room = buildMoveDevice(device);

        return getApiService().moveDevicesToRoom(appToken, sign, deviceIdPhone, timestamp, AppUtil.getMyVersionName(app),
                AppUtil.getMyVersionCode(app),id,name,room);
    }

    // 重新排列所有的房间列表
    public static Observable<ServiceOpResult> reorderRoomList(String appToken, String fromId, String toId) {
        // Sends the two ids as given; nothing here checks them.
        Application app = getApp();
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        long timestamp = System.currentTimeMillis();
        return getApiService().reorderRoomList(appToken, sign,  deviceId, timestamp, AppUtil.getMyVersionName(app),
                AppUtil.getMyVersionCode(app), fromId, toId);
    }

    // 重新排列指定房间的设备列表
    public static Observable<ServiceOpResult> reorderDevicesInRoom(String appToken, long id, String name, String fromId, String toId) {
        // Reorders within the room given by id and name, using the two ids as given.
        Application app = getApp();
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        long timestamp = System.currentTimeMillis();
        return getApiService().reorderDevicesInRoom(appToken, sign,  deviceId, timestamp, AppUtil.getMyVersionName(app),
                AppUtil.getMyVersionCode(app), id, name, fromId, toId);
    }

    // 指定设备的移动操作
    public static Observable<ServiceOpResult> reorderDeviceList(String appToken, String deviceId, String roomId) {
        // Sends the device id and room id strings with the common signed fields.
        Application app = getApp();
        String deviceIdPhone = DeviceUtil.getPhoneId();
        String sign = sign(deviceIdPhone);
        long timestamp = System.currentTimeMillis();
        return getApiService().reorderDeviceList(appToken, sign, deviceIdPhone, timestamp, AppUtil.getMyVersionName(app),
                AppUtil.getMyVersionCode(app), deviceId, roomId);
    }

    /**
     * allow is written with %s as a bare true or false, and channel is the fixed text mz.
     */
    public static Observable<IotCommandResult> uploadAuthResult(String token, boolean isSuccess) {
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US, "{\"allow\": %s, \"channel\": \"mz\"}", isSuccess);
        String sign = iotSign(token, IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().uploadAuthResult(token, IOT_MERCHANT_CODE, timeStamp, sign, body);
    }


    // 查询通知列表
    public static Observable<NotificationList> getNotificationList(String token) {
        // Empty JSON object body, signed like the other IoT calls.
        long timeStamp = System.currentTimeMillis();
        String json = "{}";
        String sign = iotSign(token, IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().getNotificationList(token, IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    public static Observable<IotCommandResult> iotSendIrData(String token, String gatewayDeviceId, @Nullable String rmtDeviceId, List<IrControlParam> rmtDatas) {
        long timeStamp = System.currentTimeMillis();
        Gson gSonObj = new GsonBuilder().disableHtmlEscaping().create();
        final String json;
        // rmtDeviceId is optional: when it is null, the key is omitted rather than sent as null.
        if (rmtDeviceId != null) {
            json = String.format(Locale.US, "{\"gatewayDeviceId\": \"%s\", \"rmtDeviceId\": \"%s\", \"command\": \"REMOTE_SEND\", \"rmtDatas\": %s}",
                    gatewayDeviceId, rmtDeviceId, gSonObj.toJson(rmtDatas));
        } else {
            json = String.format(Locale.US, "{\"gatewayDeviceId\": \"%s\", \"command\": \"REMOTE_SEND\", \"rmtDatas\": %s}",
                    gatewayDeviceId, gSonObj.toJson(rmtDatas));
        }
        String sign = iotSign(token, IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotSendIrCommandToDevice(token, IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * IR library download. The body holds the app id, the phone id, the SDK version as a bare
     * number, and one model number in an array. This request has no token or signature and is
     * passed as a plain string rather than a RequestBody.
     */
    public static Observable<IrDownloadResponse> downloadIrRemote(String app_id, int sdkVersion, String modelNumber) {
        String body = String.format(Locale.US, "{\"app_id\": \"%s\",\"device_id\": \"%s\",\"sdk_version\":%d,\"biz_param\":[\"%s\"]}",
                app_id, DeviceUtil.getPhoneId(), sdkVersion, modelNumber);
        return getApiService().downloadIrRemote(body);
    }

    /**
     * Product ids are rendered by ArrayUtil.toString and inserted raw as productIds.
     */
    public static Observable<IotResponse<List<MatterBridgeInfo>>> iotFetchMatterBridgeConfig(String token, List<Integer> pids) {
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US,"{\"productIds\": %s}", ArrayUtil.toString(pids));
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().getMatterBridgeConfig(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Vendor ids are rendered the same way under vids.
     */
    public static Observable<IotResponse<List<MatterVendorInfo>>> iotFetchMatterVendorInfo(String token, List<Integer> vids) {
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US,"{\"vids\": %s}", ArrayUtil.toString(vids));
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().getMatterVendorNames(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Batch mesh registration: the group list is rendered by ArrayUtil.toString into groups, rooms
     * is always null, and the full parameter is logged under the tag OkHttp.
     */
    public static Observable<SmartHomeResponse<List<AddDeviceBean>>> batchAddMeshGroup(String appToken, List<AddMeshGroupParam> addMeshGroupParams) {
        Application app = getApp();
        String deviceId = DeviceUtil.getPhoneId();
        String sign = sign(deviceId);
        long optTime = System.currentTimeMillis();
        String param = buildBatchMeshDepict(optTime,deviceId,null,ArrayUtil.toString(addMeshGroupParams));
        LogUtil.i("OkHttp", "send params = " + param);
        return getApiService().batchAddMeshGroup(appToken, sign, AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app), deviceId, param);
    }

    /**
     * scheduleInfo is inserted raw, so it must already be JSON, and deviceType is sent as given.
     * %b writes singleBle as a bare true or false.
     */
    public static Observable<TimingTaskBean> addTimingTask(String token, String gatewayDeviceId, String iotType, String scheduleInfo, String groupId, boolean isSingleGroup){
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US,"{\"deviceId\": \"%s\", \"deviceType\": \"%s\", \"scheduleInfo\": %s, \"groupId\": \"%s\", " +
                "\"singleBle\": %b}", gatewayDeviceId, iotType, scheduleInfo, groupId, isSingleGroup);
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().addTimingTask(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Unlike addTimingTask, scheduleJson is placed inside quotes as a string value without
     * escaping, so it must not contain unescaped double quotes. The id is a bare number and active
     * is a bare boolean.
     */
    public static Observable<IotCommandResult> addMeshTimingTask(String token, String deviceId, long timingTaskId, String scheduleJson, boolean enable){
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US,"{\"deviceId\": \"%s\", \"id\": %d, \"scheduleJson\": \"%s\", " +
                "\"active\": %b}", deviceId, timingTaskId, scheduleJson, enable);
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().addMeshTimingTask(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Same body as getMeshDeviceTimingTask, sent to the plain timing-task endpoint.
     */
    public static Observable<TimingTaskBean> getDeviceTimingTask(String token, String gatewayDeviceId, String iotType){
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US,"{\"deviceId\": \"%s\", \"deviceType\": \"%s\"}", gatewayDeviceId, iotType);
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().getDeviceTimingTask(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Same body as getDeviceTimingTask, but sent to the mesh endpoint and parsed as
     * MeshTimingTaskBean.
     */
    public static Observable<MeshTimingTaskBean> getMeshDeviceTimingTask(String token, String gatewayDeviceId, String iotType){
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US,"{\"deviceId\": \"%s\", \"deviceType\": \"%s\"}", gatewayDeviceId, iotType);
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().getMeshDeviceTimingTask(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * The body identifies the phone by its phone id under phoneSerial.
     */
    public static Observable<IotResponse<MeshInfoBean>> iotGetMeshNetworkSeq(String token) {
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US,"{\"phoneSerial\": \"%s\"}", DeviceUtil.getPhoneId());
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotFetchMeshNetworkSeq(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * remoteId is a bare number; gatewayDeviceId and appRemoteId are quoted.
     */
    public static Observable<IotResponse<RemoteAllotInfo>> iotIrRemoteAllot(String token, String gatewayDeviceId, String appRemoteId, long remoteId) {
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US,"{\"gatewayDeviceId\": \"%s\",\"appRemoteId\": \"%s\",\"remoteId\": %d}", gatewayDeviceId, appRemoteId, remoteId);
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotIrRemoteAllot(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * idList is serialized by Gson, so ids 3 and 8 become [3,8], and a null list becomes the bare
     * word null.
     */
    public static Observable<TimingTaskBean> deleteTimingTask(String token, String gatewayDeviceId, String iotType, List<Long> idList, String groupId, boolean isSingleGroup){
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US,"{\"deviceId\": \"%s\", \"deviceType\": \"%s\", \"idList\": %s, \"groupId\": \"%s\"" +
                ", \"singleBle\": %b}", gatewayDeviceId, iotType, new Gson().toJson(idList), groupId, isSingleGroup);
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().deleteTimingTask(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Mesh variant that takes only the gateway id and the id list.
     */
    public static Observable<IotCommandResult> deleteMeshTimingTask(String token, String gatewayDeviceId, List<Long> idList){
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US,"{\"deviceId\": \"%s\", \"idList\": %s}", gatewayDeviceId, new Gson().toJson(idList));
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().deleteMeshTimingTask(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * networkSeq is sent under addressStep as a bare number.
     */
    public static Observable<IotResponse<MeshAllotInfo>> iotGetDevicesMeshInfo(String token, List<String> macStringList, int networkSeq) {
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US,"{\"bleMacList\":[%s], \"addressStep\": %s}", ArrayUtil.toString(macStringList, "\"", "\"", ","), networkSeq);
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotFetchDevicesMeshInfo(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Builds one object per GroupMacBean, each with its own bleMacList and the same addressStep,
     * then joins them into macListArray, so two groups give {"macListArray":[{...},{...}]}. A null
     * groupMacList throws NullPointerException in the loop.
     */
    public static Observable<IotResponse<List<MeshAllotInfo>>> iotGetDevicesMeshInfoBatch(String token, List<GroupMacBean> groupMacList, int networkSeq) {
        long timeStamp = System.currentTimeMillis();
        List<String> subItem = new ArrayList<>();
        for (GroupMacBean gb : groupMacList) {
            subItem.add(String.format(Locale.US, "{\"bleMacList\":[%s], \"addressStep\": %s}", ArrayUtil.toString(gb.group, "\"", "\"", ","), networkSeq));
        }
        // The outer join passes empty strings where the id lists pass quote marks, because each
        // element is already a JSON object.
        String json = String.format(Locale.US,"{\"macListArray\":[%s]}", ArrayUtil.toString(subItem, "", "", ","));
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotRequestDevicesMeshInfoBatch(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Rhythm info query; the device type is normalized, and groupId is always sent in quotes.
     */
    public static Observable<IotResponse<LightRhythmInfo>> iotFetchLightRhythmInfo(String token, String iotId, String iotType, String groupId){
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US, "{\"deviceId\": \"%s\", \"deviceType\": \"%s\", \"groupId\": \"%s\"}",
                                            iotId, getIotDeviceType(iotType), groupId);
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotQueryRhythmInfo(token, IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Door-sensor history is requested through the gateway. deviceId is the gateway id and
     * sensorDeviceId is the sensor, deviceType is not normalized, and meshType is a fixed 2 that
     * %s turns into the quoted "2".
     */
    public static Observable<IotResponse<SensorStatusInfo>> iotFetchDoorSensorHistoryRecord(String token, String sensorDeviceId, String iotType, String gatewayId){
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US, "{\"deviceId\": \"%s\", \"deviceType\": \"%s\", \"sensorDeviceId\": \"%s\", \"meshType\": \"%s\"}",
                gatewayId, iotType, sensorDeviceId, 2);
        String sign = iotSign(token, IOT_MERCHANT_CODE, timeStamp, json);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotFetchDoorSensorHistoryRecord(token, IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Same body as the door-sensor query, sent to the body-sensor endpoint.
     */
    public static Observable<IotResponse<SensorStatusInfo>> iotFetchBodySensorHistoryRecord(String token, String sensorDeviceId, String iotType, String gatewayId){
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US, "{\"deviceId\": \"%s\", \"deviceType\": \"%s\", \"sensorDeviceId\": \"%s\", \"meshType\": \"%s\"}",
                gatewayId, iotType, sensorDeviceId, 2);
        String sign = iotSign(token, IOT_MERCHANT_CODE, timeStamp, json);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotFetchBodySensorHistoryRecord(token, IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Uploads door states as the array contents from SensorHistoryBean.toHttpString, wrapped in
     * brackets here; the whole body is logged before signing.
     */
    public static Observable<IotCommandResult> iotUploadDoorSensorRecord(String token, String sensorDeviceId, String iotType, String gatewayId
            , List<SensorHistoryBean> doorStates){
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US, "{\"deviceId\": \"%s\", \"deviceType\": \"%s\", \"sensorDeviceId\": \"%s\", \"meshType\": \"%s\", \"doorState\": [%s]}",
                gatewayId, iotType, sensorDeviceId, 2, SensorHistoryBean.toHttpString(doorStates));
        // Logs the full request body at debug level with the tag SM_DoorSensor.
        Log.d("SM_DoorSensor", "body:"+json);
        String sign = iotSign(token, IOT_MERCHANT_CODE, timeStamp, json);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotUploadDoorSensorRecord(token, IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Same as iotUploadDoorSensorRecord, but the list goes under humanSensorState and is logged
     * with the tag SM_BodySensor; the parameter is still named doorStates.
     */
    public static Observable<IotCommandResult> iotUploadBodySensorRecord(String token, String sensorDeviceId, String iotType, String gatewayId
            , List<SensorHistoryBean> doorStates){
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US, "{\"deviceId\": \"%s\", \"deviceType\": \"%s\", \"sensorDeviceId\": \"%s\", \"meshType\": \"%s\", \"humanSensorState\": [%s]}",
                gatewayId, iotType, sensorDeviceId, 2, SensorHistoryBean.toHttpString(doorStates));
        Log.d("SM_BodySensor", "body:"+json);
        String sign = iotSign(token, IOT_MERCHANT_CODE, timeStamp, json);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotUploadBodySensorRecord(token, IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Outlet power query with the device type normalized through getIotDeviceType.
     */
    public static Observable<IotResponse<OutletPowerInfoBean>> iotFetchOutletPowerInfo(String token, String iotId, String iotType){
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US, "{\"deviceId\": \"%s\", \"deviceType\": \"%s\"}",
                iotId, getIotDeviceType(iotType));
        String sign = iotSign(token, IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotFetchOutletPowerInfo(token, IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * OTA download progress query; the body matches iotQueryOtaInfo.
     */
    public static Observable<IotResponse<OtaDownloadProgressBean>> iotQueryOtaDownloadProgress(String token, String deviceId, String deviceType){
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US, "{\"deviceId\": \"%s\", \"deviceType\": \"%s\"}",
                deviceId, getIotDeviceType(deviceType));
        String sign = iotSign(token, IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotQueryOtaDownloadProgress(token, IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

    /**
     * Extended OTA query that adds iotName, skuId and hasMacRule to the normalized device type,
     * the same extra fields iotStartOta sends.
     */
    public static Observable<IotResponse<List<OtaInfoBean>>> iotQueryOtaInfoByConfig(String token, String deviceId, String deviceType,
                                                                                     String iotName, String skuId, boolean hasMacRule) {
        long timeStamp = System.currentTimeMillis();
        String json = String.format(Locale.US,"{\"deviceId\": \"%s\", \"deviceType\": \"%s\", \"iotName\": \"%s\", \"skuId\": \"%s\", \"hasMacRule\": %s}",
                deviceId, getIotDeviceType(deviceType), iotName, skuId, hasMacRule);
        String sign = iotSign(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, json);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return getApiService().iotQueryOtaInfoByConfig(token, NetRequest.IOT_MERCHANT_CODE, timeStamp, sign, body);
    }

}
