package com.meizu.smarthome.util;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.meizu.smarthome.manager.ErrorResource;

public class ToastUtils {

    public static Toast showToast(Context context, String msg) {
        if (context == null || msg == null) {
            return null;
        }
        Toast toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }

    /**
     * Shows the message for an error. Callers pass either an error code (mapped through
     * ErrorResource) or a string resource id of their own.
     */
    public static Toast showErrorTip(Context context, int codeOrResId) {
        if (context == null) {
            return null;
        }
        int resId = codeOrResId;
        if (!isStringRes(context, codeOrResId)) {
            resId = ErrorResource.getDeviceErrorMessage(codeOrResId);
        }
        return showToast(context, context.getString(resId));
    }

    /** Tip after an operation completed. */
    public static Toast showCompleteTip(Context context, String msg) {
        return showToast(context, msg);
    }

    /** Tip after an operation completed, kept on screen longer. */
    public static Toast showCompleteTip2(Context context, String msg) {
        if (context == null || msg == null) {
            return null;
        }
        Toast toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG);
        toast.show();
        return toast;
    }

    /** Tip after an operation completed, for pages that close right after it. */
    public static Toast showCompleteTip3(Context context, String msg) {
        return showToast(context, msg);
    }

    private static boolean isStringRes(Context context, int id) {
        if ((id >>> 24) == 0) {
            return false;
        }
        try {
            return "string".equals(context.getResources().getResourceTypeName(id));
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }
}
