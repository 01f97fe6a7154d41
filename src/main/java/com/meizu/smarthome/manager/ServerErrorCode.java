/*
 * Server error codes that the manager code compares against: device-level codes kept as strings,
 * refresh-token failure codes kept as ints.
 */
package com.meizu.smarthome.manager;

public interface ServerErrorCode {

    String ERR_NO_PERMISSION = "140101";    //设备无权限
    String ERR_DEVICE_OFFLINE = "140004";   //设备不在线
    String ERR_NOT_FOUND = "140013";   //设备不存在

    String ERR_DEVICE_UPDATING = "140014";   //设备正在更新中
    String ERR_DEVICE_BUSY = "250001";   //设备忙

    int ERR_REFRESH_TOKEN_INVALID = 20002;
    int ERR_REFRESH_TOKEN_INVALID_BY_FLYME = 1202;

}
