/*
 * Maps an ErrorCode value to a string resource id for device operation failures. Only the codes
 * tested here get specific messages, and both login codes share one message.
 */
package com.meizu.smarthome.manager;

import com.meizu.smarthome.R;

public class ErrorResource {
    public static int getDeviceErrorMessage(int errorCode) {
        if (errorCode == ErrorCode.ERR_CONFLICT) {
            return R.string.operate_error_retry;
        } else if (errorCode == ErrorCode.ERR_DEVICE_OFFLINE) {
            return R.string.operate_error_device_offline;
        } else if (errorCode == ErrorCode.ERR_DEVICE_UPDATING) {
            return R.string.operate_error_device_updating;
        } else if (errorCode == ErrorCode.ERR_DEVICE_BUSY) {
            return R.string.operate_error_device_busy;
        } else if (errorCode == ErrorCode.ERR_SOME_DELETE_FAILED) {
            return R.string.operate_some_delete_error;
        } else if (errorCode == ErrorCode.ERR_SOME_MERGE_FAILED) {
            return R.string.operate_some_merge_error;
        } else if (errorCode == ErrorCode.ERR_NOT_LOGIN || errorCode == ErrorCode.ERR_INVALID_LOGIN) {
            return R.string.operate_error_need_login;
        }  else if (errorCode == ErrorCode.ERR_EXIST_RUNNING_TIMER) {
            return R.string.txt_exist_timer;
        }
        // Every other code falls through to the generic message, including OK, ERR_NETWORK,
        // ERR_DOWNLOAD and ERR_DEVICE_NOT_FOUND.
        return R.string.operate_error;
    }
}
