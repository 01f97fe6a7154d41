package com.meizu.iot.sdk.server;

import com.meizu.iot.sdk.MLog;
import com.meizu.iot.sdk.ThreadUtils;
import com.meizu.iot.sdk.server.data.ServerResultModel;
import com.meizu.mlink.sdk.MLinkDevice;

public class ServerAccess implements ServerConstants{

    // Simulated binding: waits briefly and always reports success
    public static ServerResultModel bindDevice(MLinkDevice device, String appKey){
        MLog.d("bindDevice...");
        ThreadUtils.sleep(2000);
        // Request type 100 matches the code LightingServerAccess uses for bind results.
        return ServerResultModel.newMode(100, "0000","success","bind OK");
    }
}
