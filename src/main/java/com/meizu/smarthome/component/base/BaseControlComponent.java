/*
 * Base for control components that show one error tip at a time: a network-error dialog when the
 * device is offline, otherwise an error toast. Showing a new tip replaces the previous one, and
 * onDestroy cancels whichever is still held.
 */
package com.meizu.smarthome.component.base;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.ToastUtils;

@SuppressWarnings("unused")
public abstract class BaseControlComponent implements IControlComponent {
    private static final String TAG = "SM_BaseContainer";
    protected Context context;
    private Toast mErrorToast;
    private Dialog mNetworkTipDialog;

    /**
     * Cancels the held toast, dismisses the held dialog and drops both references.
     */
    private void clear() {
        if (mErrorToast != null) {
            mErrorToast.cancel();
            mErrorToast = null;
        }
        if (mNetworkTipDialog != null) {
            mNetworkTipDialog.dismiss();
            mNetworkTipDialog = null;
        }
    }

    protected String getString(@StringRes int id) {
        if (context == null) {
            return "";
        }
        return context.getString(id);
    }

    @CallSuper
    @Override
    public void onCreate(@NonNull Context context, @NonNull ViewGroup root) {
        this.context = context;
    }

    @CallSuper
    @Override
    public void onDestroy() {
        // Only the tips are cleared; the context stays set after destroy.
        clear();
    }

    @Override
    public void showErrorTip(@StringRes int stringRes) {
        if (context == null) {
            return;
        }

        if (mErrorToast != null) {
            mErrorToast.cancel();
            mErrorToast = null;
        }

        // A dialog is dismissed only while showing; a closed one keeps its reference until a new
        // dialog replaces it.
        if (mNetworkTipDialog != null && mNetworkTipDialog.isShowing()) {
            mNetworkTipDialog.dismiss();
            mNetworkTipDialog = null;
        }

        // Checked on every call, so the kind of tip follows the network state at that moment.
        if (!NetWorkUtil.isNetworkAvailable(context)) {
            mNetworkTipDialog = NetWorkUtil.showNetworkErrorTip(context);
        } else {
            mErrorToast = ToastUtils.showErrorTip(context, stringRes);
        }
    }

}
