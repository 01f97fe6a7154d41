package com.meizu.smarthome.net;

import com.meizu.smarthome.bean.IotCommandResult;

import rx.Observable;

/**
 * IoT commands of the curtain motor. Each one is a CHANGE_STATE command to the device carrying the
 * curtain property that CurtainDeviceStatus reads back (state, progress, hasTrip, direction,
 * munualStartEnable).
 */
public class CurtainNetRequest {
    private static final String CMD_CHANGE_STATE = "CHANGE_STATE";

    /** state: the curtain action (open, close, pause...) as CurtainDeviceStatus.state encodes it. */
    public static Observable<IotCommandResult> iotSetCurtainState(String token, int state, String deviceId, String iotType) {
        return send(token, deviceId, iotType, NetRequest.buildIotProperty("state", state));
    }

    /** progress: how far open, 0..100. */
    public static Observable<IotCommandResult> iotSetCurtainProgress(String token, int progress, String deviceId, String iotType) {
        return send(token, deviceId, iotType, NetRequest.buildIotProperty("progress", progress));
    }

    /** Starts the trip calibration of the given type. */
    public static Observable<IotCommandResult> iotSetDeviceAdjustTrip(String token, int type, String deviceId, String iotType) {
        return send(token, deviceId, iotType, NetRequest.buildIotProperty("adjustTrip", type));
    }

    /** Forgets the calibrated trip, so the device reports hasTrip 0 afterwards. */
    public static Observable<IotCommandResult> iotSetDeviceDeleteTrip(String token, String deviceId, String iotType) {
        return send(token, deviceId, iotType, NetRequest.buildIotProperty("hasTrip", 0));
    }

    public static Observable<IotCommandResult> iotSetDeviceDirection(String token, int direction, String deviceId, String iotType) {
        return send(token, deviceId, iotType, NetRequest.buildIotProperty("direction", direction));
    }

    /** enable 1: a pull on the curtain by hand starts the motor; 0: it does not. */
    public static Observable<IotCommandResult> iotSetDeviceManualStartEnable(String token, int enable, String deviceId, String iotType) {
        return send(token, deviceId, iotType, NetRequest.buildIotProperty("munualStartEnable", enable));
    }

    private static Observable<IotCommandResult> send(String token, String deviceId, String iotType, String properties) {
        return NetRequest.sendCommandToDevice(token, CMD_CHANGE_STATE, deviceId, iotType, properties);
    }
}
