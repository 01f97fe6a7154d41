/*
 * Integer result codes handed to callbacks by the managers, with 0 meaning success. The values are
 * not contiguous: 14 to 20 are not assigned here, and ERR_DOWNLOAD is 25 though it is declared
 * after 26 and 27. A new code must be checked against every existing value, not just the last
 * line.
 */
package com.meizu.smarthome.manager;

public class ErrorCode {
    /**
     * Callers compare against OK to detect success, as the door-sensor upload does before moving
     * local records into the server list.
     */
    public static final int OK = 0;
    public static final int ERR_PARAM = 1;               //请求参数错误
    public static final int ERR_NOT_LOGIN = 2;           //未登录
    public static final int ERR_INVALID_LOGIN = 3;       //非法账号
    public static final int ERR_NETWORK = 4;             //网络不通畅
    public static final int ERR_SERVER = 5;              //远端服务异常
    public static final int ERR_CONFLICT = 6;            //操作冲突
    public static final int ERR_DEVICE_OFFLINE = 7;      //设备离线
    public static final int ERR_SOME_DELETE_FAILED = 8;  //删除部分设备失败
    public static final int ERR_DEVICE_BUSY = 9;            //设备繁忙

    public static final int ERR_DEVICE_UPDATING = 10;      //设备升级中
    public static final int ERR_NO_PERMISSION = 11;      //无权限操作

    public static final int ERR_EXIST_RUNNING_TIMER = 12;      //已添加过运行中定时

    public static final int ERR_SOME_MERGE_FAILED = 13;      //部分合并成功

    public static final int ERR_DEVICE_NOT_FOUND = 21;      //未找到设备
    public static final int ERR_GET_VERSION = 22;      //获取设备版本信息失败
    public static final int ERR_GET_OTA_INFO = 23;      //获取升级信息失败
    public static final int ERR_START_OTA = 24;      //开始设备升级失败
    public static final int ERR_OTA_FAILED = 26;      //设备升级失败
    public static final int ERR_DEVICE_DISCONNECT = 27;      //设备连接失败
    public static final int ERR_DOWNLOAD = 25;      //下载失败
}
