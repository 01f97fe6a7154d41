/*
 * Sends three authenticated lighting-device calls to the server: bind, control command and state
 * query. Each one builds a request with getHttpRequester, posts it through performAuthRequest with
 * a FlymeTokenProvider, and parses the JSON reply with Gson into a ServerResultModel. A thrown
 * exception becomes a failure model holding the exception's class name and message. A null reply
 * becomes a failure model built from the message and error code collected in the Result.
 */
package com.meizu.iot.sdk.lighting.cloud;

import com.google.gson.Gson;
import com.meizu.iot.sdk.MLog;
import com.meizu.iot.sdk.Result;
import com.meizu.iot.sdk.account.FlymeTokenProvider;
import com.meizu.iot.sdk.lighting.LightingDevice;
import com.meizu.iot.sdk.lighting.device.data.DeviceCmd;
import com.meizu.iot.sdk.server.ServerManagerBase;
import com.meizu.iot.sdk.server.SimpleHttpRequest;
import com.meizu.iot.sdk.server.data.ServerResultModel;

public class LightingServerAccess extends ServerManagerBase {
    private static final String TAG="LightingServerAccess";

    public static ServerResultModel bindDevice(LightingDevice device, Result ...result) {
        // Only the first vararg is used. With none given, a local failure Result still gathers the
        // error code and message that the null-reply fallback at the end reads.
        Result rst = result != null && result.length > 0 ? result[0] : Result.newFailure();
        SimpleHttpRequest httpRequester = getHttpRequester(URL.BIND_DEVICE);
        // The command object is stored as the request body, which SimpleHttpRequest.sync
        // serializes as JSON.
        DeviceCmd.BindDeviceCmd body = DeviceCmd.BindDeviceCmd.newCmd(device.getTestId(), device.getName());
        httpRequester.setBody(body);
        MLog.d(TAG, "bindDevice()...");
        try {
            String jsonRst = performAuthRequest(httpRequester, new FlymeTokenProvider(), rst);
            if(jsonRst != null) {
                return new Gson().fromJson(jsonRst, ServerResultModel.class);
            }
        } catch (Exception e) {
            // Bind failures are tagged with request type 100, the same code ServerAccess returns
            // for a successful bind.
            return ServerResultModel.newFailure(100, e.getClass().getName() + ": " + e.getMessage());
        }
        // Reached when the reply is null, which is what sync returns after a timeout, a non-200,
        // non-401 code or another exception. For example, a 500 reply yields error code "500" with
        // the server's status message.
        return ServerResultModel.newFailure(100, rst.getMessage("未知错误"))
                .setCode(rst.getErrCode());
    }

    public static ServerResultModel ctrlDevice(LightingDevice device, DeviceCmd.BaseCmd cmd, Result ...result){
        MLog.d(TAG, "ctrlDevice()...");
        Result rst = result != null && result.length > 0 ? result[0] : Result.newFailure();
        SimpleHttpRequest httpRequester = getHttpRequester(URL.DEVICE_CMD);
        // The command converts itself into a request body for this device, so the body shape
        // depends on the command subclass.
        Object body = cmd.toServerRequest(device);
        httpRequester.setBody(body);
        try {
            String jsonRst = performAuthRequest(httpRequester, new FlymeTokenProvider(), rst);
            if(jsonRst != null) {
                return new Gson().fromJson(jsonRst, ServerResultModel.class);
            }
        } catch (Exception e) {
            // The command's own cmd_t field serves as the request type of the failure model.
            return ServerResultModel.newFailure(cmd.cmd_t, e.getClass().getName() + ": " + e.getMessage());
        }
        return ServerResultModel.newFailure(cmd.cmd_t, rst.getMessage("未知错误"))
                .setCode(rst.getErrCode());
    }

    public static ServerResultModel queryDevice(LightingDevice device, Result ...result) {
        Result rst = result != null && result.length > 0 ? result[0] : Result.newFailure();
        // The query sends deviceId and deviceType as parameters with no body, yet sync still
        // issues it as a POST.
        SimpleHttpRequest httpRequester = getHttpRequester(URL.DEVICE_STATE)
                .param("deviceId", device.getId())
                .param("deviceType", "light");
        MLog.d(TAG, "queryDevice()...");
        try {
            String jsonRst = performAuthRequest(httpRequester, new FlymeTokenProvider(), rst);
            if(jsonRst != null) {
                // Successful parses are tagged with request type 6, so queries report the same
                // type on success and failure.
                return new Gson().fromJson(jsonRst, ServerResultModel.class)
                        .setReqType(6);
            }
        } catch (Exception e) {
            return ServerResultModel.newFailure(6, e.getClass().getName() + ": " + e.getMessage());
        }
        return ServerResultModel.newFailure(6, rst.getMessage("未知错误"))
                .setCode(rst.getErrCode());
    }

}
