/*
 * Shows at most one Wi-Fi password dialog at a time, held in a static AtomicReference shared by
 * all callers. requestInputWifiKey drops the request when no activity is given or a dialog is
 * already showing, and then builds the dialog on the UI thread. The dialog reports a cancel, or a
 * new NetInfo built from the name and the typed password, through OnWifiKeyInputListener. The
 * reference is cleared on confirm, on dismiss and by destroy.
 */
package com.meizu.smarthome.iot.wifi.pick;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.meizu.smarthome.iot.wifi.util.ThreadUtils;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.wifi.R;
import com.meizu.textinputlayout.TextInputLayout;

import flyme.support.v7.app.AlertDialog;

import java.util.concurrent.atomic.AtomicReference;

public class WifiKeyInputHelper {
    private static final String TAG = "WF_WifiKeyInputHelper";
    private static final AtomicReference<AlertDialog> mDialog = new AtomicReference<>();


    /**
     * Clears the reference only when the dialog is showing. Dismissing also fires the dismiss
     * listener, which clears it too.
     */
    public static void destroy() {
        Dialog dialog = mDialog.get();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            mDialog.set(null);
        }
    }


    public static void requestInputWifiKey(Activity activity, NetInfo net,
                                           OnWifiKeyInputListener listener) {
        if (activity == null) {
            LogUtil.d(TAG, "requestInputWifiKey, no foreground page found, break.");
            return;
        }
        Dialog dialog = mDialog.get();
        if (dialog != null && dialog.isShowing()) {
            LogUtil.d(TAG, "requestInputWifiKey skip");
            return;
        }
        LogUtil.d(TAG, "requestInputWifiKey..");
        // Dialogs must be created on the UI thread, so calls from background threads are posted
        // there through the activity.
        if (ThreadUtils.isOnMainThread()) {
            requestInputWifiKeyInternal(activity, net, listener);
        } else {
            activity.runOnUiThread(() -> requestInputWifiKeyInternal(activity, net, listener));
        }
    }

    private static void requestInputWifiKeyInternal(Activity activity, NetInfo net, OnWifiKeyInputListener
            listener) {
        // Checked again on the UI thread, where requests are serialized.
        Dialog dialog = mDialog.get();
        if (dialog != null && dialog.isShowing()) {
            LogUtil.d(TAG, "requestInputWifiKey skip");
            return;
        }
        requestInputWifiKeyInternal(activity, net.getName(), net.getKey(), listener);
    }

    public static AlertDialog requestInputWifiKeyInternal(Activity activity, final String name, String key,
                                                          final OnWifiKeyInputListener listener) {
        LogUtil.d(TAG, "requestInputWifiKey..");
        ViewGroup parent = (ViewGroup) View.inflate(activity, R.layout.dialog_network_pwd, null);
        PasswordEditor pwdEditor = parent.findViewById(R.id.v_pwd);
        final EditText pwdEditText = pwdEditor.findViewById(R.id.mc_input_text);
        TextInputLayout inputLayout = pwdEditor.findViewById(R.id.edit_layout);
        inputLayout.setLabelEnable(false);
        inputLayout.setError("");

        // Not cancelable, so the back key and outside touches cannot close the dialog; the user
        // must pick a button.
        AlertDialog dialog = new AlertDialog.Builder(activity, flyme.support.v7.appcompat.R.style.Theme_Flyme_AppCompat_Light_Dialog_Alert)
                .setTitle(name)
                .setView(parent)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (d, which) -> {
                    listener.onInputWifiKeyCancel();
                })
                .setPositiveButton(R.string.connecting, (d, which) -> {
                    // Cleared before the callback, so a new request made from the listener is not
                    // skipped while this dialog is still closing.
                    mDialog.set(null);
                    String pwd = pwdEditText.getText().toString();
                    NetInfo newNet = new NetInfo(name, pwd);
                    listener.onInputWifiKey(newNet);
                })
                .setOnDismissListener(d -> mDialog.set(null))
                .show();

        mDialog.set(dialog);

        // Buttons exist only after show(), so this lookup must follow it. Confirm stays disabled
        // until the text reaches 8 characters, the WPA passphrase minimum.
        Button positiveButton = mDialog.get().getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);
        pwdEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit clears the error that was set below for a stored key.
                inputLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int length = editable.length();
                positiveButton.setEnabled(length >= 8);
            }
        });
        pwdEditText.requestFocus();

        // Runs after the watcher is attached, so setText enables the button when the stored key
        // has 8 or more characters. The error is set after setText because onTextChanged would
        // clear it otherwise.
        if (!TextUtils.isEmpty(key)) {
            pwdEditText.setText(key);
            pwdEditText.setSelection(key.length());
            inputLayout.setError(activity.getString(R.string.error_password));
        }
        return dialog;
    }


    /**
     * Both methods default to no-ops, so a listener overrides only the outcome it needs.
     */
    public interface OnWifiKeyInputListener {
        default void onInputWifiKey(NetInfo net) {
        }

        default void onInputWifiKeyCancel() {
        }
    }
}
