/*
 * Shows error feedback for preference screens: showErrorTip clears any previous toast or network
 * dialog, then shows a network-error dialog when NetWorkUtil reports no network, or otherwise an
 * error toast for the code. The toast and dialog are kept in fields so the next call or onDestroy
 * can remove them.
 */
package com.meizu.smarthome.fragment;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.ToastUtils;

/**
 * 功能描述: 为了统一处理网络error 而生的
 *
 */
public abstract class BasePreferenceFragment extends PreferenceFragment {

    private Toast mErrorToast;
    private Dialog mNetworkTipDialog;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mErrorToast != null) {
            mErrorToast.cancel();
            mErrorToast = null;
        }

        if (null != mNetworkTipDialog && mNetworkTipDialog.isShowing()) {
            mNetworkTipDialog.dismiss();
        }
    }


    public void showErrorTip(int errorCode) {
        if (mErrorToast != null) {
            mErrorToast.cancel();
            mErrorToast = null;
        }
        if (null != mNetworkTipDialog && mNetworkTipDialog.isShowing()) {
            mNetworkTipDialog.dismiss();
            mNetworkTipDialog = null;
        }
        Context context = getActivity();
        // When the fragment has no activity, old feedback is still cleared but nothing new is
        // shown.
        if (null == context) {
            return;
        }
        if (!NetWorkUtil.isNetworkAvailable(context.getApplicationContext())) {
            mNetworkTipDialog = NetWorkUtil.showNetworkErrorTip(context);
        } else {
            mErrorToast = ToastUtils.showErrorTip(context, errorCode);
        }

    }

}
