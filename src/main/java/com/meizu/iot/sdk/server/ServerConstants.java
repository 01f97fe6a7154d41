/*
 * Gathers the server endpoint URLs, HTTP header names and values, and JSON body keys used by the
 * request code. ServerManagerBase and ServerAccess implement this interface so they can use the
 * nested names unqualified.
 */
package com.meizu.iot.sdk.server;

public interface ServerConstants {
    public interface URL{
        /**
         * Every endpoint below is built by appending a path to this host, so changing it redirects
         * all requests.
         */
        String HOST = "https://iot.meizu.com";

        String MANAGE_DEVICE_BASE = HOST + "/app/oauth/api/v1/user/manage/device";

        String BIND_DEVICE = HOST + "/app/oauth/api/v1/user/control/device/bind.do";
        String DEVICE_TRANSFER_OWNERSHIP = HOST + "/app/oauth/api/v1/user/control/device/transfer-ownership.do";
        String DEVICE_INFO_EDIT = HOST + "/app/oauth/api/v1/user/control/device/edit.do";
        String DEVICE_SHARE = HOST + "/app/oauth/api/v1/user/control/device/share.do";

        String CTL_DEVICE_BASE = HOST + "/app/oauth/api/v1/user/control/device";
        String DEVICE_CMD = HOST + "/app/oauth/api/v1/user/control/device/command.do";
        /**
         * Used by queryDevice together with the deviceId and deviceType parameters.
         */
        String DEVICE_STATE = HOST + "/app/oauth/api/v1/user/control/device/query-state.do";

        String QUERY_UID = HOST + "/app/oauth/api/v1/test/query-uid.do";
    }

    public interface HeaderKey{
        String APP_VERSION = "app-version";
        /**
         * fillToken writes the current token under this key, and a refresh overwrites it in place.
         */
        String ACCESS_TOKEN = "access-token";
        String NONCE = "nonce";
        String SIGN = "sign";
        String CONTENT_TYPE = "Content-Type";
    }

    public interface HeaderValue{
        /**
         * Sent by getBaseHeadParam as the Content-Type header. sync also copies it into the
         * request builder's content type.
         */
        String JSON_CONTENT_TYPE = "application/json;charset=utf-8";
    }

    public interface BodyKey{
        String DEVICE_TYPE = "deviceType";
        String CMD = "command";
        String PROPERTIES = "properties";
        String DEVICE_ID = "deviceId";
        String DEVICE_NAME = "deviceName";
    }
}
