// Stand-in for com.meizu.iot.sdk.lighting.CommandRequest of the lighting device SDK: one device command
// as it goes over the link, the command's JSON (every public field, as the device reads it).
package com.meizu.iot.sdk.lighting;

import com.google.gson.Gson;
import com.meizu.iot.sdk.lighting.device.data.DeviceCmd;

import java.nio.charset.StandardCharsets;

public class CommandRequest {

    private final DeviceCmd.BaseCmd mCmd;

    public CommandRequest(DeviceCmd.BaseCmd cmd) {
        mCmd = cmd;
    }

    public DeviceCmd.BaseCmd getCmd() {
        return mCmd;
    }

    public int getCmdType() {
        return mCmd.cmd_t;
    }

    /** Gson is used directly: NetConfigCmd.toString masks the password the device needs. */
    public byte[] toBytes() {
        return new Gson().toJson(mCmd).getBytes(StandardCharsets.UTF_8);
    }
}
