/*
 * Declares the Retrofit contract behind the app's HTTP traffic. Each method describes one request,
 * and a Retrofit instance turns the interface into a proxy that builds and sends it. Methods split
 * by host into two families. The IoT ones post a caller-built RequestBody with the same four
 * headers: access token, merchant code, nonce and sign. The smart-home ones send form-encoded
 * fields led by sign and optFrom. Nothing here computes a signature, nonce or timestamp, so
 * callers supply every value, and the request goes out only when the returned Observable is
 * subscribed to or the Call is executed.
 */
package com.meizu.smarthome.net;

import com.meizu.smarthome.bean.AccountInfo;
import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.bean.AddRoomBean;
import com.meizu.smarthome.bean.AllDevicesBean;
import com.meizu.smarthome.bean.AllRoomsBean;
import com.meizu.smarthome.bean.CityInfo;
import com.meizu.smarthome.bean.ControllerOtaBean;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceModelBean;
import com.meizu.smarthome.bean.FAQBean;
import com.meizu.smarthome.bean.GetTokenBean;
import com.meizu.smarthome.bean.IotCommandResult;
import com.meizu.smarthome.bean.IotDeviceStatusBean;
import com.meizu.smarthome.bean.IotMeshStatusBean;
import com.meizu.smarthome.bean.IotQueryCommandResult;
import com.meizu.smarthome.bean.IotResponse;
import com.meizu.smarthome.bean.IrDownloadResponse;
import com.meizu.smarthome.bean.LightRhythmInfo;
import com.meizu.smarthome.bean.LoginResult;
import com.meizu.smarthome.bean.MatterBridgeInfo;
import com.meizu.smarthome.bean.MatterVendorInfo;
import com.meizu.smarthome.bean.MergeGroupCmdResult;
import com.meizu.smarthome.bean.MergeGroupTaskResult;
import com.meizu.smarthome.bean.MeshAllotInfo;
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
import com.meizu.smarthome.bean.RefreshTokenResult;
import com.meizu.smarthome.bean.RemoteAllotInfo;
import com.meizu.smarthome.bean.SensorStatusInfo;
import com.meizu.smarthome.bean.ServiceOpResult;
import com.meizu.smarthome.bean.SmartHomeResponse;
import com.meizu.smarthome.bean.TimerListBean;
import com.meizu.smarthome.bean.TimingTaskBean;
import com.meizu.smarthome.bean.UpdateBean;
import com.meizu.smarthome.bean.UserCloudConfigBean;
import com.meizu.smarthome.bean.UserUsageInfoBean;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

import rx.Observable;

public interface ApiService {

    /**
     * Root of the account, room and device-list endpoints. Each annotation path concatenates this
     * constant into a complete absolute URL, so Retrofit uses it instead of the base URL the
     * instance was built with, and changing it moves every smart-home method at once. It must stay
     * a compile-time constant, or the concatenation inside the annotations will not compile.
     */
    String SMART_HOME_BASE_URL = "https://api-home.example";
    /**
     * Root of the signed IoT endpoints: state queries, commands, OTA, sensors, mesh allotment,
     * schedules, notifications and messaging config. Like the smart-home root, it is folded into
     * each absolute path at compile time and overrides any Retrofit base URL.
     */
    String IOT_BASE_URL = "https://api-iot.example";


    // 获取静止缓存内容
    @Headers("Cache-Control: public, only-if-cached")
    @GET
    Observable<ResponseBody> getCachedContent(@Url String url);

    @GET
    Observable<ResponseBody> getBitmap(@Url String url);

    /********************************* iot 接口 **********************************************************************/
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/query/devices/state.do")
    Observable<IotResponse<List<IotDeviceStatusBean>>> queryIotDevicesStatus(@Header("i-access-token") String accessToken,
                                                                             @Header("merchant-code") String merchantCode,
                                                                             @Header("nonce") long nonce,
                                                                             @Header("sign") String sign,
                                                                             @Body RequestBody requestBody);
    /**
     * Mesh-group counterpart of the per-device state query above, on the v2 path; the wrapper
     * unwraps to a list of IotMeshStatusBean. As in every IoT method, Retrofit writes the long
     * nonce into its header as decimal text, for example nonce 1234 becomes the header value
     * "1234". sign is sent exactly as given; nothing here derives it from the body or the nonce.
     * The no-cache header makes OkHttp revalidate rather than reuse a stored reply.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v2/user/query/devices/group/state.do")
    Observable<IotResponse<List<IotMeshStatusBean>>> queryIotMeshGroupStatus(@Header("i-access-token") String accessToken,
                                                                             @Header("merchant-code") String merchantCode,
                                                                             @Header("nonce") long nonce,
                                                                             @Header("sign") String sign,
                                                                             @Body RequestBody requestBody);
    /**
     * Posts to the single-device command path. The reply is a flat IotCommandResult, not an
     * IotResponse wrapper, so callers read its own fields instead of unwrapping a data payload.
     * Retrofit sends the RequestBody as-is, with whatever content type the caller gave it, and no
     * converter touches it.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/control/device/command.do")
    Observable<IotCommandResult> iotSendCommandToDevice(@Header("i-access-token") String accessToken,
                                                        @Header("merchant-code") String merchantCode,
                                                        @Header("nonce") long nonce,
                                                        @Header("sign") String sign,
                                                        @Body RequestBody requestBody);
    /**
     * Group command on the v2 path. It has the same signature and result type as the per-device
     * command, so the compiler cannot catch a call to the wrong one; only the method choice
     * decides which path the body reaches.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v2/user/control/device/group/command.do")
    Observable<IotCommandResult> iotSendCommandToMeshGroup(@Header("i-access-token") String accessToken,
                                                           @Header("merchant-code") String merchantCode,
                                                           @Header("nonce") long nonce,
                                                           @Header("sign") String sign,
                                                           @Body RequestBody requestBody);
    /**
     * Posts to the rmt command path rather than the device command path. The signature is
     * identical to iotSendCommandToDevice, so choosing the method is the only thing that routes an
     * infrared payload here.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/control/rmt/command.do")
    Observable<IotCommandResult> iotSendIrCommandToDevice(@Header("i-access-token") String accessToken,
                                                        @Header("merchant-code") String merchantCode,
                                                        @Header("nonce") long nonce,
                                                        @Header("sign") String sign,
                                                        @Body RequestBody requestBody);
    /**
     * Posts to the query-command-result path and decodes into IotQueryCommandResult, a different
     * type from the IotCommandResult the send methods return. Whatever identifies the command
     * being queried travels inside the caller's body, not in any parameter.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/control/device/query-command-result.do")
    Observable<IotQueryCommandResult> iotQueryCommandResult(@Header("i-access-token") String accessToken,
                                                            @Header("merchant-code") String merchantCode,
                                                            @Header("nonce") long nonce, @Header("sign") String sign,
                                                            @Body RequestBody requestBody);

    /**
     * Posts to the rmt address-allot path and unwraps to a single RemoteAllotInfo. The mesh allot
     * methods further down use separate paths and return MeshAllotInfo instead, so the two kinds
     * of allotment are not interchangeable.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/control/rmt/address-allot.do")
    Observable<IotResponse<RemoteAllotInfo>> iotIrRemoteAllot(@Header("i-access-token") String accessToken,
                                                              @Header("merchant-code") String merchantCode,
                                                              @Header("nonce") long nonce,
                                                              @Header("sign") String sign,
                                                              @Body RequestBody requestBody);

    /**
     * Posts to the power-info path; the IotResponse wrapper carries one OutletPowerInfoBean. The
     * device being asked about is named only inside the caller's body.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/query/device/power-info.do")
    Observable<IotResponse<OutletPowerInfoBean>> iotFetchOutletPowerInfo(@Header("i-access-token") String accessToken,
                                                                         @Header("merchant-code") String merchantCode,
                                                                         @Header("nonce") long nonce,
                                                                         @Header("sign") String sign,
                                                                         @Body RequestBody requestBody);


    /**
     * Reads from the human-sensor-info path. This and the door-sensor query both decode into
     * SensorStatusInfo, so a change to that class affects both replies. The matching upload paths
     * for these records appear further down.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/query/device/human-sensor-info.do")
    Observable<IotResponse<SensorStatusInfo>> iotFetchBodySensorHistoryRecord(@Header("i-access-token") String accessToken,
                                                                              @Header("merchant-code") String merchantCode,
                                                                              @Header("nonce") long nonce,
                                                                              @Header("sign") String sign,
                                                                              @Body RequestBody requestBody);


    /**
     * Door-sensor twin of the query above: same wrapper and payload type, with only the path
     * differing.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/query/device/door-sensor-info.do")
    Observable<IotResponse<SensorStatusInfo>> iotFetchDoorSensorHistoryRecord(@Header("i-access-token") String accessToken,
                                                                              @Header("merchant-code") String merchantCode,
                                                                              @Header("nonce") long nonce,
                                                                              @Header("sign") String sign,
                                                                              @Body RequestBody requestBody);


    /**
     * Posts to the ble list path and expects a list of ControllerOtaBean inside the IotResponse
     * wrapper, so callers iterate over the list rather than read a single object.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/ble/list.do")
    Observable<IotResponse<List<ControllerOtaBean>>> iotQueryControllerOtaInfo(@Header("i-access-token") String accessToken,
                                                                               @Header("merchant-code") String merchantCode,
                                                                               @Header("nonce") long nonce,
                                                                               @Header("sign") String sign,
                                                                               @Body RequestBody requestBody);

    /**
     * Version-one OTA version query, returning a list of OtaInfoBean. The v2 method below decodes
     * into the same list type, so switching between them changes only the request path, not the
     * parsing.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/query/device/ota-version.do")
    Observable<IotResponse<List<OtaInfoBean>>> iotQueryOtaInfo(@Header("i-access-token") String accessToken,
                                                               @Header("merchant-code") String merchantCode,
                                                               @Header("nonce") long nonce,
                                                               @Header("sign") String sign,
                                                               @Body RequestBody requestBody);


    /**
     * v2 path of the OTA version query. Its signature and result type match the v1 method exactly;
     * the only difference shown here is the version segment in the path.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v2/user/query/device/ota-version.do")
    Observable<IotResponse<List<OtaInfoBean>>> iotQueryOtaInfoByConfig(@Header("i-access-token") String accessToken,
                                                               @Header("merchant-code") String merchantCode,
                                                               @Header("nonce") long nonce,
                                                               @Header("sign") String sign,
                                                               @Body RequestBody requestBody);

    /**
     * Posts to the manage device authorize path. Like the command senders, it returns a flat
     * IotCommandResult with no typed payload.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/manage/device/authorize.do")
    Observable<IotCommandResult> uploadAuthResult(@Header("i-access-token") String accessToken,
                                                  @Header("merchant-code") String merchantCode,
                                                  @Header("nonce") long nonce,
                                                  @Header("sign") String sign,
                                                  @Body RequestBody requestBody);

    /**
     * Posts to the query-device-ota-time path and unwraps to one OtaTimeBean.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/query/query-device-ota-time.do")
    Observable<IotResponse<OtaTimeBean>> iotQueryOtaTime(@Header("i-access-token") String accessToken,
                                                         @Header("merchant-code") String merchantCode,
                                                         @Header("nonce") long nonce,
                                                         @Header("sign") String sign,
                                                         @Body RequestBody requestBody);

    /**
     * Posts to the ota-progress path. Each subscription issues one request and yields one
     * OtaDownloadProgressBean, so a caller tracking progress over time has to subscribe again for
     * each newer value.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/query/device/ota-progress.do")
    Observable<IotResponse<OtaDownloadProgressBean>> iotQueryOtaDownloadProgress(@Header("i-access-token") String accessToken,
                                                                                 @Header("merchant-code") String merchantCode,
                                                                                 @Header("nonce") long nonce,
                                                                                 @Header("sign") String sign,
                                                                                 @Body RequestBody requestBody);

    /**
     * Decodes into its own QueryUserCloudResponse type rather than the IotResponse wrapper, so its
     * success check follows that class instead of the shared wrapper.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/query/query-user-cloud.do")
    Observable<QueryUserCloudResponse> iotQueryUserCloud(@Header("i-access-token") String accessToken,
                                                         @Header("merchant-code") String merchantCode,
                                                         @Header("nonce") long nonce,
                                                         @Header("sign") String sign,
                                                         @Body RequestBody requestBody);

    /**
     * Posts a record to the human-sensor add path and returns the flat IotCommandResult. The
     * history query for the same sensor type sits above.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/human-sensor/add.do")
    Observable<IotCommandResult> iotUploadBodySensorRecord(@Header("i-access-token") String accessToken,
                                                           @Header("merchant-code") String merchantCode,
                                                           @Header("nonce") long nonce,
                                                           @Header("sign") String sign,
                                                           @Body RequestBody requestBody);


    /**
     * Door-sensor upload, paired with the body-sensor upload above: same result type, with only
     * the path differing.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/door-sensor/add.do")
    Observable<IotCommandResult> iotUploadDoorSensorRecord(@Header("i-access-token") String accessToken,
                                                           @Header("merchant-code") String merchantCode,
                                                           @Header("nonce") long nonce,
                                                           @Header("sign") String sign,
                                                           @Body RequestBody requestBody);

    /**
     * Posts to the remote control update path. The new name is not a parameter here and travels
     * only inside the caller's body.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/remote/control/update.do")
    Observable<IotCommandResult> iotSetRemoteControlName(@Header("i-access-token") String accessToken,
                                                         @Header("merchant-code") String merchantCode,
                                                         @Header("nonce") long nonce,
                                                         @Header("sign") String sign,
                                                         @Body RequestBody requestBody);

    /**
     * Single allotment on the mesh address-allot path, unwrapping to one MeshAllotInfo. The batch
     * method below returns a list of the same type, so code that accepts both must handle one
     * object or many.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/mesh/address-allot.do")
    Observable<IotResponse<MeshAllotInfo>> iotFetchDevicesMeshInfo(@Header("i-access-token") String accessToken,
                                                                   @Header("merchant-code") String merchantCode,
                                                                   @Header("nonce") long nonce,
                                                                   @Header("sign") String sign,
                                                                   @Body RequestBody requestBody);

    /**
     * Batch form of the mesh allotment, on its own batch path; the wrapper holds a list of
     * MeshAllotInfo. How list entries line up with the requested devices is fixed by the body and
     * the server, not by anything in this signature.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/mesh/batch-address-allot.do")
    Observable<IotResponse<List<MeshAllotInfo>>> iotRequestDevicesMeshInfoBatch(@Header("i-access-token") String accessToken,
                                                                                @Header("merchant-code") String merchantCode,
                                                                                @Header("nonce") long nonce,
                                                                                @Header("sign") String sign,
                                                                                @Body RequestBody requestBody);

    /**
     * v2 path returning one MeshInfoBean, a different type from the MeshAllotInfo the allot
     * methods return.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v2/mesh/get-network-seq.do")
    Observable<IotResponse<MeshInfoBean>> iotFetchMeshNetworkSeq(@Header("i-access-token") String accessToken,
                                                                   @Header("merchant-code") String merchantCode,
                                                                   @Header("nonce") long nonce,
                                                                   @Header("sign") String sign,
                                                                   @Body RequestBody requestBody);

    /**
     * Posts to the check-outbound-device path and returns the flat IotCommandResult.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/control/device/check-outbound-device.do")
    Observable<IotCommandResult> iotStorageCheck(@Header("i-access-token") String accessToken,
                                                @Header("merchant-code") String merchantCode,
                                                @Header("nonce") long nonce,
                                                @Header("sign") String sign,
                                                @Body RequestBody requestBody);

    /**
     * Posts to the panel update path and returns the flat IotCommandResult; the panel data lives
     * entirely in the caller's body.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/panel/update.do")
    Observable<IotCommandResult> iotSendPanelInfo(@Header("i-access-token") String accessToken,
                                                @Header("merchant-code") String merchantCode,
                                                @Header("nonce") long nonce,
                                                @Header("sign") String sign,
                                                @Body RequestBody requestBody);

    /**
     * Returns TimerListBean directly, with no IotResponse wrapper, so any status fields are read
     * from that class itself.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/query/device/query-timer-control.do")
    Observable<TimerListBean> iotQueryTimerList(@Header("i-access-token") String accessToken,
                                                @Header("merchant-code") String merchantCode,
                                                @Header("nonce") long nonce,
                                                @Header("sign") String sign,
                                                @Body RequestBody requestBody);

    /**
     * Decodes into a map with boxed Boolean values. Map.get for a key that is absent returns null,
     * and unboxing that null into a boolean throws a NullPointerException. Callers need to check
     * for null before treating a device as disconnected, and "absent" and "false" are different
     * answers.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/query/devices/connect-state.do")
    Observable<IotResponse<Map<String, Boolean>>> iotQueryDevicesConnectStatus(@Header("i-access-token") String accessToken,
                                                         @Header("merchant-code") String merchantCode,
                                                         @Header("nonce") long nonce,
                                                         @Header("sign") String sign,
                                                         @Body RequestBody requestBody);

    /**
     * Group query on the v2 light-rhythm path, unwrapping to one LightRhythmInfo.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v2/user/query/device/group/light-rhythm.do")
    Observable<IotResponse<LightRhythmInfo>> iotQueryRhythmInfo(@Header("i-access-token") String accessToken,
                                                                           @Header("merchant-code") String merchantCode,
                                                                           @Header("nonce") long nonce,
                                                                           @Header("sign") String sign,
                                                                           @Body RequestBody requestBody);

    /**
     * Location lookup on the loc path. Although its name lacks the iot prefix, it goes to the IoT
     * host with the same signed headers and the same body rules as the rest of this family.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/loc/getCity.do")
    Observable<IotResponse<CityInfo>> getCity(@Header("i-access-token") String accessToken,
                                              @Header("merchant-code") String merchantCode,
                                              @Header("nonce") long nonce,
                                              @Header("sign") String sign,
                                              @Body RequestBody requestBody);

    /**
     * Posts to the matter-vendorNames path and unwraps to a list of MatterVendorInfo.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/matter/matter-vendorNames.do")
    Observable<IotResponse<List<MatterVendorInfo>>> getMatterVendorNames(@Header("i-access-token") String accessToken,
                                              @Header("merchant-code") String merchantCode,
                                              @Header("nonce") long nonce,
                                              @Header("sign") String sign,
                                              @Body RequestBody requestBody);

    /**
     * Posts to the matter-configs path and unwraps to a list of MatterBridgeInfo; it shares the
     * signed-header pattern of every IoT call.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/matter/matter-configs.do")
    Observable<IotResponse<List<MatterBridgeInfo>>> getMatterBridgeConfig(@Header("i-access-token") String accessToken,
                                                                       @Header("merchant-code") String merchantCode,
                                                                       @Header("nonce") long nonce,
                                                                       @Header("sign") String sign,
                                                                       @Body RequestBody requestBody);

    /********************************** mesh 定时任务接口 ***********************************************************************************/
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/control/device/bleSchedule/get.do")
    Observable<MeshTimingTaskBean> getMeshDeviceTimingTask(@Header("i-access-token") String accessToken,
                                         @Header("merchant-code") String merchantCode,
                                         @Header("nonce") long nonce,
                                        @Header("sign") String sign,
                                        @Body RequestBody requestBody);

    /**
     * One addOrUpdate path serves both new and edited mesh schedules, so nothing in this signature
     * separates the two cases. The result is IotCommandResult, while getMeshDeviceTimingTask above
     * decodes MeshTimingTaskBean.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/control/device/bleSchedule/addOrUpdate.do")
    Observable<IotCommandResult> addMeshTimingTask(@Header("i-access-token") String accessToken,
                                           @Header("merchant-code") String merchantCode,
                                           @Header("nonce") long nonce,
                                           @Header("sign") String sign,
                                           @Body RequestBody requestBody);

    /**
     * Removes a mesh schedule through the bleSchedule delete path and returns the flat
     * IotCommandResult, matching the add method.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/control/device/bleSchedule/delete.do")
    Observable<IotCommandResult> deleteMeshTimingTask(@Header("i-access-token") String accessToken,
                                              @Header("merchant-code") String merchantCode,
                                              @Header("nonce") long nonce,
                                              @Header("sign") String sign,
                                              @Body RequestBody requestBody);

    /********************************** 开关插座定时任务接口 ***********************************************************************************/
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/control/device/schedule/get.do")
    Observable<TimingTaskBean> getDeviceTimingTask(@Header("i-access-token") String accessToken,
                                              @Header("merchant-code") String merchantCode,
                                              @Header("nonce") long nonce,
                                              @Header("sign") String sign,
                                              @Body RequestBody requestBody);

    /**
     * Unlike the mesh schedule writes, the switch and outlet schedule add, update and delete calls
     * all decode into TimingTaskBean, the same class as the read. A write reply is therefore
     * parsed exactly like a get reply.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/control/device/schedule/addOrUpdate.do")
    Observable<TimingTaskBean> addTimingTask(@Header("i-access-token") String accessToken,
                                              @Header("merchant-code") String merchantCode,
                                              @Header("nonce") long nonce,
                                              @Header("sign") String sign,
                                              @Body RequestBody requestBody);

    /**
     * Delete counterpart on the schedule delete path, sharing the TimingTaskBean result type with
     * the get and addOrUpdate calls.
     */
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v1/user/control/device/schedule/delete.do")
    Observable<TimingTaskBean> deleteTimingTask(@Header("i-access-token") String accessToken,
                                             @Header("merchant-code") String merchantCode,
                                             @Header("nonce") long nonce,
                                             @Header("sign") String sign,
                                             @Body RequestBody requestBody);

    /********************************* 云平台下行消息接口 **********************************************************************************/
    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v2/user/query/user/common.do")
    Observable<NotificationList> getNotificationList(@Header("i-access-token") String accessToken,
                                              @Header("merchant-code") String merchantCode,
                                              @Header("nonce") long nonce,
                                              @Header("sign") String sign,
                                              @Body RequestBody requestBody);

    /*************************************云平台配置******************************************************/

    @Headers("Cache-Control: no-cache")
    @POST(IOT_BASE_URL + "/app/oauth/api/v2/user/control/device/get_aliyun_mqtt_config.do")
    Observable<MqttConfig> getMqttConfig(@Header("i-access-token") String accessToken,
                                         @Header("merchant-code") String merchantCode,
                                         @Header("nonce") long nonce,
                                         @Header("sign") String sign,
                                         @Body RequestBody requestBody);

   /*************************** smarthome 接口 *************************************************************************************/

    /**
     * 通过手机号和密码登录
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/token/login-by-password.do")
    Observable<SmartHomeResponse<LoginResult>> loginByPassword(@Field("sign") String sign,
                                                               @Field("optFrom") String optFrom,
                                                               @Field("optAt") long optAt,
                                                               @Field("vn") String vn,
                                                               @Field("vc") int vc,
                                                               @Field("phone") String phone,
                                                               @Field("password") String password);

    /**
     * Identical to loginByPassword except that a code field replaces password; both decode into
     * SmartHomeResponse of LoginResult. Retrofit encodes form fields in parameter order, so the
     * body starts with sign. A null String field is left out of the form entirely, while the
     * primitive optAt and vc are always written, for example "optAt=0" if the caller passes zero.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/token/phone-code-login.do")
    Observable<SmartHomeResponse<LoginResult>> loginByCode(@Field("sign") String sign,
                                                           @Field("optFrom") String optFrom,
                                                           @Field("optAt") long optAt,
                                                           @Field("vn") String vn,
                                                           @Field("vc") int vc,
                                                           @Field("phone") String phone,
                                                           @Field("code") String code);

    /**
     * 利用refreshToken刷新Token
     */
    @FormUrlEncoded
    @POST(SMART_HOME_BASE_URL + "/v1/user/token/refresh.do")
    Observable<SmartHomeResponse<GetTokenBean>> getTokenByRefreshToken(@Field("sign") String sign,
                                                                       @Field("optFrom") String optFrom,
                                                                       @Field("optAt") long optAt,
                                                                       @Field("vn") String vn,
                                                                       @Field("vc") int vc,
                                                                       @Field("model") String model,
                                                                       @Field("refreshToken") String refreshToken);

    /**
     * 利用refreshToken刷新Token(自动模式, 同步调用)
     */
    @FormUrlEncoded
    @POST(SMART_HOME_BASE_URL + "/v1/user/token/refresh.do")
    Call<SmartHomeResponse<GetTokenBean>> getTokenByAutoRefreshToken(@Field("sign") String sign,
                                                                     @Field("optFrom") String optFrom,
                                                                     @Field("optAt") long optAt,
                                                                     @Field("vn") String vn,
                                                                     @Field("vc") int vc,
                                                                     @Field("model") String model,
                                                                     @Field("refreshToken") String refreshToken);


    /**
     * Posts to the token get path and, unlike the login methods, also sends model and phoneId. The
     * refresh path is reached by three methods with different shapes. getTokenByRefreshToken
     * returns an Observable. getTokenByAutoRefreshToken returns a Call meant for a synchronous
     * execute(). refreshToken puts refreshToken first, omits model, and decodes into
     * RefreshTokenResult instead of GetTokenBean.
     */
    @FormUrlEncoded
    @POST(SMART_HOME_BASE_URL + "/v1/user/token/get.do")
    Observable<SmartHomeResponse<GetTokenBean>> getTokenByCode(@Field("sign") String sign,
                                                               @Field("optFrom") String optFrom,
                                                               @Field("optAt") long optAt,
                                                               @Field("vn") String vn,
                                                               @Field("vc") int vc,
                                                               @Field("model") String model,
                                                               @Field("code") String code,
                                                               @Field("phoneId") String phoneId);


    /**
     * 获取设备配置信息
     */
    @FormUrlEncoded
    @POST(SMART_HOME_BASE_URL + "/v1/iot/product/index/list.do")
    Observable<SmartHomeResponse<List<DeviceConfigBean>>> getDeviceConfigs(@Field("sign") String sign,
                                                                           @Field("optFrom") String optFrom,
                                                                           @Field("optAt") long optAt,
                                                                           @Field("vn") String vn,
                                                                           @Field("vc") int vc);



    /**
     * 获取标准型号列表
     *
     * @return 标准型号列表
     */
    @FormUrlEncoded
    @POST(SMART_HOME_BASE_URL + "/v1/iot/physical/model/list.do")
    Observable<SmartHomeResponse<List<DeviceModelBean>>> getDeviceModels(@Field("sign") String sign,
                                                                         @Field("optFrom") String optFrom,
                                                                         @Field("optAt") long optAt,
                                                                         @Field("vn") String vn,
                                                                         @Field("vc") int vc,
                                                                         @Field("model") String model);


    /**
     * Sends only the shared sign, optFrom, optAt, vn and vc fields, with no accessToken, so this
     * request carries nothing tied to a signed-in user.
     */
    @FormUrlEncoded
    @POST(SMART_HOME_BASE_URL + "/v1/iot/product/faq/list.do")
    Observable<SmartHomeResponse<List<FAQBean>>> getFAQ(@Field("sign") String sign,
                                                        @Field("optFrom") String optFrom,
                                                        @Field("optAt") long optAt,
                                                        @Field("vn") String vn,
                                                        @Field("vc") int vc);

    /**
     * 刷新Token
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/token/refresh.do")
    Observable<SmartHomeResponse<RefreshTokenResult>> refreshToken(@Field("refreshToken") String refreshToken,
                                                                   @Field("sign") String sign,
                                                                   @Field("optFrom") String optFrom,
                                                                   @Field("optAt") long optAt,
                                                                   @Field("vn") String vn,
                                                                   @Field("vc") int vc);

    /**
     * From here, most smart-home methods send accessToken as the first form field, not as a header
     * as in the IoT family, with sign after it. The field order therefore differs from the login
     * and config calls.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/token/get-account-info.do")
    Observable<SmartHomeResponse<AccountInfo>> getAccountInfo(@Field("accessToken") String accessToken,
                                                              @Field("sign") String sign,
                                                              @Field("optFrom") String optFrom,
                                                              @Field("optAt") long optAt,
                                                              @Field("vn") String vn,
                                                              @Field("vc") int vc);


    /**
     * Posts to the cancel-account path with two separate token values: accessToken and a token
     * field, plus a from field. Each is sent under its own key, so passing one in place of the
     * other changes the request.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/token/cancel-account.do")
    Observable<ServiceOpResult> deleteAccountByToken(@Field("accessToken") String accessToken,
                                               @Field("sign") String sign,
                                               @Field("optFrom") String optFrom,
                                               @Field("optAt") long optAt,
                                               @Field("vn") String vn,
                                               @Field("vc") int vc,
                                               @Field("token") String token,
                                               @Field("from") String from);

    /**
     * Same shape as deleteAccountByToken, but on the cancel-account-has-phone path and with a code
     * field instead of token.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/token/cancel-account-has-phone.do")
    Observable<ServiceOpResult> deleteAccountByCode(@Field("accessToken") String accessToken,
                                             @Field("sign") String sign,
                                             @Field("optFrom") String optFrom,
                                             @Field("optAt") long optAt,
                                             @Field("vn") String vn,
                                             @Field("vc") int vc,
                                             @Field("code") String code,
                                             @Field("from") String from);


    /**
     * Sends offset and limit as plain integers after the shared fields, for example
     * "offset=0&limit=20" at the end of the form. Nothing here validates them, so negative or zero
     * values go to the server unchanged.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/index.do")
    Observable<SmartHomeResponse<AllDevicesBean>> fetchAllDevices(@Field("accessToken") String accessToken,
                                                                  @Field("sign") String sign,
                                                                  @Field("optFrom") String optFrom,
                                                                  @Field("optAt") long optAt,
                                                                  @Field("vn") String vn,
                                                                  @Field("vc") int vc,
                                                                  @Field("offset") int offset,
                                                                  @Field("limit") int limit);


    /**
     * Room list for the token's account. Unlike fetchAllDevices, it takes no offset or limit, so
     * the whole list arrives in one reply.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/room/list.do")
    Observable<SmartHomeResponse<AllRoomsBean>> fetchAllRooms(@Field("accessToken") String accessToken,
                                                              @Field("sign") String sign,
                                                              @Field("optFrom") String optFrom,
                                                              @Field("optAt") long optAt,
                                                              @Field("vn") String vn,
                                                              @Field("vc") int vc);

    /**
     * Returns AddRoomBean directly instead of a SmartHomeResponse wrapper, so its status fields
     * are read from that class.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/room/create.do")
    Observable<AddRoomBean> addRoom(@Field("accessToken") String accessToken,
                                                     @Field("sign") String sign,
                                                     @Field("optFrom") String optFrom,
                                                     @Field("optAt") long optAt,
                                                     @Field("vn") String vn,
                                                     @Field("vc") int vc,
                                                     @Field("name") String name);

    /**
     * Sends no accessToken; besides the shared fields, only model shapes the request. It decodes
     * into a list of UserCloudConfigBean.
     */
    @FormUrlEncoded
    @POST(SMART_HOME_BASE_URL + "/v1/cloud/config/get.do")
    Observable<SmartHomeResponse<List<UserCloudConfigBean>>> getUserCloudConfig(@Field("sign") String sign,
                                                                   @Field("optFrom") String optFrom,
                                                                   @Field("optAt") long optAt,
                                                                   @Field("vn") String vn,
                                                                   @Field("vc") int vc,
                                                                   @Field("model") String model);

    /**
     * Sends only sign and optFrom, with none of the optAt, vn or vc fields the other smart-home
     * calls carry.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v2/common/privacy/version.do")
    Observable<PrivacyBean> checkPrivacyVersion(@Field("sign") String sign,
                                                @Field("optFrom") String optFrom);

    /**
     * Sends sign, optFrom and model only, and decodes into UpdateBean without a SmartHomeResponse
     * wrapper.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/common/app/checkVersion.do")
    Observable<UpdateBean> checkAppVersion(@Field("sign") String sign,
                                           @Field("optFrom") String optFrom,
                                           @Field("model") String model);

    /**
     * Same fields as getUserCloudConfig plus module, which the server uses to choose what to
     * return. The list decodes into RawConfigBean.
     */
    @FormUrlEncoded
    @POST(SMART_HOME_BASE_URL + "/v1/common/config/get.do")
    Observable<SmartHomeResponse<List<RawConfigBean>>> getRawConfigs(@Field("sign") String sign,
                                                                     @Field("optFrom") String optFrom,
                                                                     @Field("optAt") long optAt,
                                                                     @Field("vn") String vn,
                                                                     @Field("vc") int vc,
                                                                     @Field("model") String model,
                                                                     @Field("module") String module);

    /**
     * Token-based reset. resetPassword2 below posts to the same path but names the account by
     * phone instead of accessToken, with phone sent after newPassword.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/account/reset-password.do")
    Observable<ServiceOpResult> resetPassword(@Field("accessToken") String accessToken,
                                              @Field("sign") String sign,
                                              @Field("optFrom") String optFrom,
                                              @Field("optAt") long optAt,
                                              @Field("vn") String vn,
                                              @Field("vc") int vc,
                                              @Field("newPassword") String newPassword);
    /**
     * Phone-based variant of the reset above. It sends no accessToken, so this request identifies
     * the account only through the phone field.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/account/reset-password.do")
    Observable<ServiceOpResult> resetPassword2(@Field("sign") String sign,
                                            @Field("optFrom") String optFrom,
                                            @Field("optAt") long optAt,
                                            @Field("vn") String vn,
                                            @Field("vc") int vc,
                                            @Field("newPassword") String newPassword,
                                            @Field("phone") String phone);

    /**
     * Same fields as resetPassword but on the change-password path; only the path separates the
     * two.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/account/change-password.do")
    Observable<ServiceOpResult> modifyPassword(@Field("accessToken") String accessToken,
                                               @Field("sign") String sign,
                                               @Field("optFrom") String optFrom,
                                               @Field("optAt") long optAt,
                                               @Field("vn") String vn,
                                               @Field("vc") int vc,
                                               @Field("newPassword") String newPassword);

    /**
     * Sends phone and code to check-phone-code and returns ServiceOpResult. Together with
     * sendVerifyCode below, these make up the code round trip that the code-based login, deletion
     * and phone-change calls take a code from.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/account/check-phone-code.do")
    Observable<ServiceOpResult> checkVerifyCode(@Field("sign") String sign,
                                                @Field("optFrom") String optFrom,
                                                @Field("optAt") long optAt,
                                                @Field("vn") String vn,
                                                @Field("vc") int vc,
                                                @Field("phone") String phone,
                                                @Field("code") String code);

    /**
     * Besides phone, sends a token, a from field and an int type. type is written as decimal text,
     * for example "type=1", and nothing here limits its range.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/account/send-phone-code.do")
    Observable<ServiceOpResult> sendVerifyCode(@Field("sign") String sign,
                                               @Field("optFrom") String optFrom,
                                               @Field("optAt") long optAt,
                                               @Field("vn") String vn,
                                               @Field("vc") int vc,
                                               @Field("token") String token,
                                               @Field("from") String from,
                                               @Field("phone") String phone,
                                               @Field("type") int type);

    /**
     * Sends the current password together with accessToken to check-password and returns
     * ServiceOpResult.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/account/check-password.do")
    Observable<ServiceOpResult> checkPassword(@Field("accessToken") String accessToken,
                                              @Field("sign") String sign,
                                              @Field("optFrom") String optFrom,
                                              @Field("optAt") long optAt,
                                              @Field("vn") String vn,
                                              @Field("vc") int vc,
                                              @Field("password") String password);

    /**
     * Sends newPhone together with a code and accessToken to the token change-phone path.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/token/change-phone.do")
    Observable<ServiceOpResult> modifyPhone(@Field("accessToken") String accessToken,
                                     @Field("sign") String sign,
                                     @Field("optFrom") String optFrom,
                                     @Field("optAt") long optAt,
                                     @Field("vn") String vn,
                                     @Field("vc") int vc,
                                     @Field("newPhone") String newPhone,
                                     @Field("code") String code);

    /*************************** mesh smarthome 接口 *************************************************************************************/
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/device/register.do")
    Observable<SmartHomeResponse<AddDeviceBean>> addDevice(@Field("accessToken") String accessToken,
                                                           @Field("sign") String sign,
                                                           @Field("optFrom") String optFrom,
                                                           @Field("optAt") long optAt,
                                                           @Field("vn") String vn,
                                                           @Field("vc") int vc,
                                                           @Field("realDevice") boolean realDevice,
                                                           @Field("depict") String depict);

    /**
     * The boolean realDevice is written as the text "true" or "false". rooms and depict are opaque
     * strings whose format is set by the caller.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/device/unregister.do")
    Observable<ServiceOpResult> deleteDevice(@Field("accessToken") String accessToken,
                                             @Field("sign") String sign,
                                             @Field("optFrom") String optFrom,
                                             @Field("optAt") long optAt,
                                             @Field("vn") String vn,
                                             @Field("vc") int vc,
                                             @Field("realDevice") boolean realDevice,
                                             @Field("rooms") String rooms,
                                             @Field("depict") String depict);

    /**
     * Sends both roomId and roomName for the room being deleted; the long id is written as decimal
     * text.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/room/delete.do")
    Observable<ServiceOpResult> deleteRoom(@Field("accessToken") String accessToken,
                                           @Field("sign") String sign,
                                           @Field("optFrom") String optFrom,
                                           @Field("optAt") long optAt,
                                           @Field("vn") String vn,
                                           @Field("vc") int vc,
                                           @Field("roomId") long roomId,
                                           @Field("roomName") String roomName);

    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/index/move.do")
    Observable<ServiceOpResult> moveDevicesToRoom(@Field("accessToken") String accessToken,
                                                  @Field("sign") String sign,
                                                  @Field("optFrom") String optFrom,
                                                  @Field("optAt") long optAt,
                                                  @Field("vn") String vn,
                                                  @Field("vc") int vc,
                                                  @Field("toId") long roomId,
                                                  @Field("toName") String name,
                                                  @Field("device") String device);

    /**
     * The parameter named device is sent under the key deviceIds. Both source and target rooms go
     * by name and id, in the order deviceIds, fromName, fromId, toName, toId.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/room/device/move.do")
    Observable<ServiceOpResult> moveDevicesRoomToRoom(@Field("accessToken") String accessToken,
                                                      @Field("sign") String sign,
                                                      @Field("optFrom") String optFrom,
                                                      @Field("optAt") long optAt,
                                                      @Field("vn") String vn,
                                                      @Field("vc") int vc,
                                                      @Field("deviceIds") String device,
                                                      @Field("fromName") String fromName,
                                                      @Field("fromId") long fromId,
                                                      @Field("toName") String toName,
                                                      @Field("toId") long toId);

    /**
     * Sends the old and new names as from and to, alongside roomId.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/room/update.do")
    Observable<ServiceOpResult> renameRoom(@Field("accessToken") String accessToken,
                                           @Field("sign") String sign,
                                           @Field("optFrom") String optFrom,
                                           @Field("optAt") long optAt,
                                           @Field("vn") String vn,
                                           @Field("vc") int vc,
                                           @Field("roomId") long roomId,
                                           @Field("from") String from,
                                           @Field("to") String to);

    /**
     * Identifies the device by deviceId, deviceType and serial together, with the rename carried
     * in from and to.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/room/device/update.do")
    Observable<ServiceOpResult> renameDevice(@Field("accessToken") String accessToken,
                                             @Field("sign") String sign,
                                             @Field("optFrom") String optFrom,
                                             @Field("optAt") long optAt,
                                             @Field("vn") String vn,
                                             @Field("vc") int vc,
                                             @Field("deviceId") String deviceId,
                                             @Field("deviceType") String deviceType,
                                             @Field("serial") String serial,
                                             @Field("from") String from,
                                             @Field("to") String to);

    /**
     * Shares the index reorder path with reorderRoomList below. The two differ only in sending
     * deviceOrder and deviceFromOrder instead of roomOrder and roomFromOrder.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/index/reorder.do")
    Observable<ServiceOpResult> reorderDeviceList(@Field("accessToken") String accessToken,
                                                  @Field("sign") String sign,
                                                  @Field("optFrom") String optFrom,
                                                  @Field("optAt") long optAt,
                                                  @Field("vn") String vn,
                                                  @Field("vc") int vc,
                                                  @Field("deviceOrder") String deviceOrder,
                                                  @Field("deviceFromOrder") String deviceFromOrder);

    /**
     * Same path as reorderDeviceList. The field keys roomOrder and roomFromOrder are the only
     * thing that tells the server this is a room reorder.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/index/reorder.do")
    Observable<ServiceOpResult> reorderRoomList(@Field("accessToken") String accessToken,
                                                  @Field("sign") String sign,
                                                  @Field("optFrom") String optFrom,
                                                  @Field("optAt") long optAt,
                                                  @Field("vn") String vn,
                                                  @Field("vc") int vc,
                                                  @Field("roomOrder") String roomOrder,
                                                  @Field("roomFromOrder") String roomFromOrder);

    /**
     * Reorders devices inside one room on its own path, naming the room by id and name and sending
     * the new and previous orders as strings.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/room/device/reorder.do")
    Observable<ServiceOpResult> reorderDevicesInRoom(@Field("accessToken") String accessToken,
                                                     @Field("sign") String sign,
                                                     @Field("optFrom") String optFrom,
                                                     @Field("optAt") long optAt,
                                                     @Field("vn") String vn,
                                                     @Field("vc") int vc,
                                                     @Field("roomId") long roomId,
                                                     @Field("roomName") String roomName,
                                                     @Field("orders") String orders,
                                                     @Field("fromOrders") String fromOrders);

    /**
     * v2 group registration. Unlike the earlier form calls, it sends vn and vc before optFrom and
     * has no optAt field.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v2/user/device/group/register.do")
    Observable<SmartHomeResponse<AddDeviceBean>> addMeshGroup(@Field("accessToken") String accessToken,
                                                           @Field("sign") String sign,
                                                           @Field("vn") String vn,
                                                           @Field("vc") int vc,
                                                           @Field("optFrom") String optFrom,
                                                           @Field("depict") String depict);

    /**
     * Batch form of addMeshGroup with the same fields. It decodes into a list of AddDeviceBean
     * rather than a single one.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v2/user/device/group/batch-register.do")
    Observable<SmartHomeResponse<List<AddDeviceBean>>> batchAddMeshGroup(@Field("accessToken") String accessToken,
                                                              @Field("sign") String sign,
                                                              @Field("vn") String vn,
                                                              @Field("vc") int vc,
                                                              @Field("optFrom") String optFrom,
                                                              @Field("depict") String depict);

    /**
     * Posts mergeGroupParam and returns MergeGroupCmdResult. fetchMergeMeshGroupStatus below takes
     * a taskId and returns MergeGroupTaskResult, a separate type.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/device/group/merge.do")
    Observable<SmartHomeResponse<MergeGroupCmdResult>> mergeMeshGroup(@Field("accessToken") String accessToken,
                                                                      @Field("sign") String sign,
                                                                      @Field("vn") String vn,
                                                                      @Field("vc") int vc,
                                                                      @Field("optFrom") String optFrom,
                                                                      @Field("mergeGroupParam") String mergeGroupParam);

    /**
     * Same shape as mergeMeshGroup, but on the ble group merge path and with the field key
     * mergeBleGroupParam.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/device/ble/group/merge.do")
    Observable<SmartHomeResponse<MergeGroupCmdResult>> mergeBleGroup(@Field("accessToken") String accessToken,
                                                                             @Field("sign") String sign,
                                                                             @Field("vn") String vn,
                                                                             @Field("vc") int vc,
                                                                             @Field("optFrom") String optFrom,
                                                                             @Field("mergeBleGroupParam") String mergeBleGroupParam);



    /**
     * Sends a taskId to the merge info path and decodes into MergeGroupTaskResult. Each
     * subscription is one request, so checking again means subscribing again.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v1/user/group/merge/info.do")
    Observable<SmartHomeResponse<MergeGroupTaskResult>> fetchMergeMeshGroupStatus(@Field("accessToken") String accessToken,
                                                                      @Field("sign") String sign,
                                                                      @Field("vn") String vn,
                                                                      @Field("vc") int vc,
                                                                      @Field("optFrom") String optFrom,
                                                                      @Field("taskId") String taskId);


    /*************************** 其他 *************************************************************************************/
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST(SMART_HOME_BASE_URL + "/v2/user/info/days/get.do")
    Observable<SmartHomeResponse<UserUsageInfoBean>> queryUseWelnonexDays(@Field("accessToken") String accessToken,
                                                                           @Field("sign") String sign,
                                                                           @Field("optFrom") String optFrom,
                                                                           @Field("optAt") long optAt,
                                                                           @Field("vn") String vn,
                                                                           @Field("vc") int vc);

    /**
     * Aimed at an external host rather than either root constant, with one form field, params. It
     * sends no sign, token, timestamp or cache header, and the reply decodes into
     * IrDownloadResponse.
     */
    @FormUrlEncoded
    @POST("https://developer.tiqiaa.com/ir/shtj/new_device/download_new")
    Observable<IrDownloadResponse> downloadIrRemote(@Field("params") String params);

}
